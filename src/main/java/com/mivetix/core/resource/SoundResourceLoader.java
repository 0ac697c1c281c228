package com.mivetix.core.resource;

/**
 * Loader for SOUND resources.
 * <p>
 * Validates common audio magic bytes:
 * <ul>
 *   <li>OGG (OggS)        - {@code 4F 67 67 53}</li>
 *   <li>WAV (RIFF/WAVE)   - {@code 52 49 46 46 ... 57 41 56 45}</li>
 *   <li>MP3 (frame sync)  - {@code FF FB/FA/...} or {@code ID3}</li>
 * </ul>
 */
public class SoundResourceLoader implements TypedResourceLoader {

    @Override
    public ResourceType type() {
        return ResourceType.SOUND;
    }

    @Override
    public String validate(byte[] data) {
        if (data == null || data.length == 0) {
            return "Empty sound data";
        }
        // Any one signature is accepted. The format is not matched against the file extension.
        if (!isOgg(data) && !isWav(data) && !isMp3(data)) {
            return "Unrecognized sound format (expected ogg/wav/mp3)";
        }
        return null;
    }

    /** Check the OGG signature. */
    static boolean isOgg(byte[] data) {
        // The length guard comes first so the indexed reads cannot go out of bounds.
        return data.length >= 4
                && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S';
    }

    /** Check the WAV/RIFF signature. */
    static boolean isWav(byte[] data) {
        if (data.length < 12) {
            return false;
        }
        boolean riff = data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
        // Bytes 4..7 hold the RIFF chunk size and are not checked. Bytes 8..11 tell WAVE apart
        // from other RIFF payloads such as WEBP.
        boolean wave = data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
        return riff && wave;
    }

    /** Check the MP3 signature (ID3 tag or raw frame sync). */
    static boolean isMp3(byte[] data) {
        if (data.length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            return true;
        }
        if (data.length >= 2) {
            // Java bytes are signed, so masking with 0xFF is needed to compare with 0xFF and 0xE0.
            int b0 = data[0] & 0xFF;
            int b1 = data[1] & 0xFF;
            // MPEG audio frame sync: 11 set bits.
            if (b0 == 0xFF && (b1 & 0xE0) == 0xE0) {
                return true;
            }
        }
        return false;
    }
}
