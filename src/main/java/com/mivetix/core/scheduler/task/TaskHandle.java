/*
 * Wraps a CompletableFuture together with an id and a separate cancel-request flag. The factories
 * create handles that are pending, already completed, failed or cancelled, or filled by an action
 * run on a caller-supplied Executor. Each chaining method builds a new future from future.handle
 * and returns a new handle whose id gets a suffix, so a chain is a series of handles. result and
 * error inspect only futures that are already done, and error strips CompletionException and
 * ExecutionException layers to report the underlying cause.
 */
package com.mivetix.core.scheduler.task;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Async result wrapper for client-internal operations.
 *
 * <p>Thread-safety:</p>
 * <ul>
 *   <li>The internal {@link CompletableFuture} is thread-safe per JDK contracts.</li>
 *   <li>This handle supports explicit completion or cancellation.</li>
 *   <li>The supplied {@link Executor} decides where submitted actions run.</li>
 * </ul>
 *
 * @param <T> type of the async result
 */
public class TaskHandle<T> {

    private final String id;
    private final CompletableFuture<T> future;
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    private TaskHandle(String id, CompletableFuture<T> future) {
        this.id = id;
        this.future = future;
    }

    public static <T> TaskHandle<T> submit(String id, Callable<T> action, Executor executor) {
        CompletableFuture<T> future = new CompletableFuture<>();
        TaskHandle<T> handle = new TaskHandle<>(id, future);
        executor.execute(() -> {
            // The check happens when the executor starts the job, so a cancel issued before then
            // skips the action.
            if (handle.cancelRequested.get() || future.isCancelled()) {
                future.completeExceptionally(new CancellationException("Task cancelled: " + id));
                return;
            }
            try {
                // Whatever call() returns or throws settles the future. Checked exceptions become
                // an exceptional completion instead of escaping the executor.
                future.complete(action.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return handle;
    }

    public static <T> TaskHandle<T> completed(String id, T value) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.complete(value);
        return new TaskHandle<>(id, future);
    }

    public static <T> TaskHandle<T> failed(String id, Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return new TaskHandle<>(id, future);
    }

    public static <T> TaskHandle<T> cancelled(String id) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The handle starts done and cancelled, and its cancelRequested flag stays false.
        future.cancel(true);
        return new TaskHandle<>(id, future);
    }

    public static <T> TaskHandle<T> pending(String id) {
        return new TaskHandle<>(id, new CompletableFuture<>());
    }

    public String id() { return id; }

    public <U> TaskHandle<U> then(Function<? super T, ? extends U> mapper) {
        CompletableFuture<U> next = future.handle((value, error) -> {
            // The mapper is skipped on failure and the error passes down the chain. Wrapping an
            // error that may already be wrapped can nest layers, which unwrap later strips.
            if (error != null) throw new CompletionException(error);
            return mapper.apply(value);
        });
        return new TaskHandle<>(id + "-then", next);
    }

    public TaskHandle<T> thenRun(Runnable action) {
        CompletableFuture<T> next = future.handle((value, error) -> {
            if (error != null) throw new CompletionException(error);
            action.run();
            return value;
        });
        return new TaskHandle<>(id + "-thenRun", next);
    }

    /**
     * The handler runs on both paths and receives the raw throwable, which may still be wrapped,
     * unlike in exceptionally.
     */
    public <U> TaskHandle<U> handle(BiFunction<? super T, Throwable, ? extends U> handler) {
        return new TaskHandle<>(id + "-handle", future.handle(handler));
    }

    public TaskHandle<T> exceptionally(Function<Throwable, T> handler) {
        CompletableFuture<T> next = future.handle((value, error) -> {
            if (error == null) return value;
            // The handler sees the underlying cause: a CompletionException wrapping an IOException
            // reaches it as the IOException.
            Throwable cause = unwrap(error);
            return handler.apply(cause);
        });
        return new TaskHandle<>(id + "-recover", next);
    }

    public boolean cancel() {
        cancelRequested.set(true);
        // On a CompletableFuture the interrupt argument has no effect. An action already running
        // continues, and its later complete call is ignored.
        return future.cancel(true);
    }

    /**
     * This reports true once cancel() was called, even when the future had already completed and
     * the cancel itself returned false.
     */
    public boolean isCancelled() { return future.isCancelled() || cancelRequested.get(); }

    public boolean isDone() { return future.isDone(); }

    /** Returns the completed result if successful, otherwise empty. */
    public Optional<T> result() {
        // A null result also yields empty, so empty does not by itself mean failure.
        if (future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled()) {
            return Optional.ofNullable(future.join());
        }
        return Optional.empty();
    }

    /** Returns the completion cause if the task completed exceptionally. */
    public Optional<Throwable> error() {
        if (future.isDone() && future.isCompletedExceptionally()) {
            try {
                // join on an exceptional future throws, and the catch turns that into the reported
                // cause. For a cancelled future this is the CancellationException itself.
                future.join();
                return Optional.empty();
            } catch (Throwable t) {
                return Optional.of(unwrap(t));
            }
        }
        return Optional.empty();
    }

    /**
     * This blocks until the future is done and rethrows failures as unchecked exceptions.
     */
    public T join() { return future.join(); }

    public CompletableFuture<T> future() { return future; }

    /**
     * If the future is already done, this has no effect.
     */
    public void complete(T value) { future.complete(value); }

    public void completeExceptionally(Throwable error) { future.completeExceptionally(error); }

    private static Throwable unwrap(Throwable t) {
        Throwable current = t;
        // The loop peels wrapper layers until it reaches a non-wrapper or a wrapper without a
        // cause. CompletionException(ExecutionException(IOException)) yields the IOException.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
