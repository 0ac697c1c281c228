/*
 * The wire formats that a serializer entry can name.
 */
package com.mivetix.core.serialization;

public enum SerializationFormat {
    JSON,
    CBOR,
    MESSAGEPACK,
    BINARY_HERO
}
