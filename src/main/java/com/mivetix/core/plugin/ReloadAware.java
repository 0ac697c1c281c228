package com.mivetix.core.plugin;

import java.util.Map;

/**
 * 热重载感知接口。
 *
 * <p>实现本接口的 extension 表明其具备"状态感知"的重载能力:
 * 热重载前可通过 {@link #captureState()} 提供自身运行时状态,重载完成后
 * 通过 {@link #restoreState(Map)} 注入,实现状态保持。
 *
 * <p>未实现本接口的 extension 在热重载时仍然执行 stop → init → start 流程,
 * 但**不**捕获/恢复状态(等价于冷重启)。
 *
 * <p>调用时机:
 * <ul>
 *   <li>{@link #captureState()} 在 stop 前调用。</li>
 *   <li>{@link #restoreState(Map)} 在重载完成后调用,且仅当快照非空时调用。</li>
 * </ul>
 */
public interface ReloadAware {

    /**
     * 在热重载 stop 之前捕获扩展运行时状态。
     *
     * <p>扩展应返回能够反映当前内部状态的快照;框架将其作为 opaque 数据传递,
     * 不解析其内容。
     *
     * @return 状态快照(不可为 null,可为空 Map)
     */
    default Map<String, Object> captureState() {
        // An empty map makes ExtensionManager.reload skip restoreState. Returning null would break
        // reload, because it calls isEmpty on the result.
        return Map.of();
    }

    /**
     * 在热重载完成后恢复扩展运行时状态。
     *
     * <p>默认实现忽略状态。
     *
     * @param state 之前由 {@link #captureState()} 捕获的快照
     */
    default void restoreState(Map<String, Object> state) {
        // 默认不恢复状态(冷重启语义)
    }
}
