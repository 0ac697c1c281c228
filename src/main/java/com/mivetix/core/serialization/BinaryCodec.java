/*
 * Converts a string-keyed payload map to CBOR bytes and back using one reused Jackson mapper,
 * wrapping its checked I/O errors in UncheckedIOException.
 */
package com.mivetix.core.serialization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Encodes payload maps (nested maps, lists, strings, numbers, booleans, null) as CBOR.
 */
public class BinaryCodec {

    private final CBORMapper mapper = new CBORMapper();

    public byte[] encode(Map<String, Object> payload) {
        try {
            return mapper.writeValueAsBytes(payload);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to encode payload", e);
        }
    }

    public Map<String, Object> decode(byte[] data) {
        try {
            // The type reference asks Jackson for a map. Nested values come back as the generic
            // maps, lists and boxed numbers Jackson picks, which need not be the exact classes
            // that were encoded, such as Integer versus Long.
            return mapper.readValue(data, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to decode payload", e);
        }
    }
}
