/*
 * Encodes bytes as Base64 text, turning each group of three input bytes into four characters.
 */
package unnamed;

/**
 * Base64 encoding (RFC 4648): standard alphabet, '=' padding, no line breaks.
 */
public final class Base64 {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // Four characters per started group of three bytes: 4 bytes give (4 + 2) / 3 * 4 = 8.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);

        for (int i = 0; i < data.length; i += 3) {
            int remaining = data.length - i;
            int bits = (data[i] & 0xff) << 16;

            if (remaining > 1) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (remaining > 2) {
                bits |= data[i + 2] & 0xff;
            }

            // bits holds 24 bits, so >>> 18 is already below 64 and needs no mask.
            sb.append(ALPHABET.charAt(bits >>> 18));
            sb.append(ALPHABET.charAt((bits >>> 12) & 63));
            // A short final group pads missing bytes with zero bits and writes '=' for them; one
            // leftover byte yields two characters plus "==".
            sb.append((remaining > 1) ? ALPHABET.charAt((bits >>> 6) & 63) : '=');
            sb.append((remaining > 2) ? ALPHABET.charAt(bits & 63) : '=');
        }

        return sb.toString();
    }
}
