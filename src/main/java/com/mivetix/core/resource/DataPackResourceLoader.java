package com.mivetix.core.resource;

/**
 * Validates data pack payloads: a data pack is accepted when the payload is non-empty
 * and starts with a zip signature.
 */
public class DataPackResourceLoader implements TypedResourceLoader {

    @Override
    public ResourceType type() {
        return ResourceType.DATA_PACK;
    }

    @Override
    public String validate(byte[] data) {
        if (data == null || data.length == 0) {
            return "Empty data pack archive";
        }
        if (isZip(data)) {
            return null;
        }
        return "Not a zip/data-pack archive (expected PK zip magic)";
    }

    /** {@code true} when {@code data} carries the {@code PK} zip signature. */
    static boolean isZip(byte[] data) {
        // Four bytes are read below; shorter payloads fail here instead of indexing past the end.
        if (data.length < 4) {
            return false;
        }
        if ((data[0] & 0xFF) != 'P' || (data[1] & 0xFF) != 'K') {
            return false;
        }
        int b2 = data[2] & 0xFF;
        int b3 = data[3] & 0xFF;
        // Accepts the zip local-header, end-of-central-directory and spanning markers, so an empty
        // zip, which starts with the end record, passes too.
        return (b2 == 0x03 && b3 == 0x04)
                || (b2 == 0x05 && b3 == 0x06)
                || (b2 == 0x07 && b3 == 0x08);
    }
}
