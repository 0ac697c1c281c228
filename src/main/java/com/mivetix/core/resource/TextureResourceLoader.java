package com.mivetix.core.resource;

/**
 * Loader for TEXTURE resources.
 * <p>
 * Validates that the payload has a recognised image signature:
 * <ul>
 *   <li>PNG  - {@code 89 50 4E 47 0D 0A 1A 0A}</li>
 *   <li>JPEG - {@code FF D8 FF}</li>
 *   <li>WEBP - {@code RIFF....WEBP}</li>
 *   <li>BMP  - {@code 42 4D ("BM")}</li>
 *   <li>TGA  - no magic; accepted on a light header check</li>
 * </ul>
 */
public class TextureResourceLoader implements TypedResourceLoader {

    @Override
    public ResourceType type() {
        return ResourceType.TEXTURE;
    }

    @Override
    public String validate(byte[] data) {
        if (data == null || data.length == 0) {
            return "Empty texture data";
        }
        // isTga is the loosest check. Any payload of 18+ bytes whose byte 2 has a low nibble of
        // 0..3 passes. For example, 0x12 gives 2 and passes, while 0x0A gives 10 and fails.
        if (!isPng(data) && !isJpeg(data) && !isWebp(data) && !isBmp(data) && !isTga(data)) {
            return "Unrecognized texture format (expected png/jpg/webp/bmp/tga)";
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Magic-byte detection
    // ------------------------------------------------------------------

    static boolean isPng(byte[] data) {
        // Byte 0 is masked because 0x89 is negative as a signed Java byte.
        return data.length >= 8
                && (data[0] & 0xFF) == 0x89
                && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A;
    }

    static boolean isJpeg(byte[] data) {
        // All three bytes exceed 127, so each is masked before comparison.
        return data.length >= 3
                && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xD8
                && (data[2] & 0xFF) == 0xFF;
    }

    static boolean isWebp(byte[] data) {
        // RIFF <4-byte size> WEBP
        if (data.length < 12) {
            return false;
        }
        boolean riff = data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
        // The size in bytes 4..7 is ignored. Only the RIFF prefix and the WEBP tag at 8..11 are
        // required.
        boolean webp = data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
        return riff && webp;
    }

    static boolean isBmp(byte[] data) {
        // Only the two-byte "BM" prefix is checked.
        return data.length >= 2 && data[0] == 'B' && data[1] == 'M';
    }

    static boolean isTga(byte[] data) {
        // TGA has no magic header: require a full 18-byte header and a low
        // nibble of the image type (byte 2) in 0..3.
        if (data.length < 18) {
            return false;
        }
        // Only the low nibble of byte 2 is used, so high-bit flags in that byte do not affect
        // acceptance.
        int imageType = data[2] & 0x0F;
        return imageType <= 3;
    }
}
