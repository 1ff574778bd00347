import java.io.UnsupportedEncodingException;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text helpers: the mIRC palette, splitting and tokens, and the byte codecs ChatView uses.
 */
public final class StringUtil {

    /** The 16 mIRC colours, as 0xRRGGBB */
    private static final int[] COLOURS = {
        0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
        0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2
    };

    public static int colorOf(int index) {
        // The mask keeps any index in the table: 17 gives colour 1, and -1 gives colour 15.
        return COLOURS[index & 0x0F];
    }

    /** Splits at each separator, keeping empty pieces: "/c/dir/" gives "", "c", "dir", "". */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** @return the number, or 0 where the text is not one */
    public static int parseInt(String text) {
        try {
            // The text is trimmed, so " 12 " gives 12.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static String replaceToken(String text, String token, String replacement) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int at;
        // Matches do not overlap and the replacement is not searched again: "aaa" with "aa" and
        // "b" gives "ba".
        while ((at = text.indexOf(token, start)) >= 0) {
            result.append(text.substring(start, at)).append(replacement);
            start = at + token.length();
        }
        return result.append(text.substring(start)).toString();
    }

    public static String stripCodes(String text, String[] codes) {
        // Codes are removed in array order, so a code that forms only once an earlier one is gone
        // is still removed.
        for (int i = 0; i < codes.length; i++) text = replaceToken(text, codes[i], "");
        return text;
    }

    /** Puts the parameter in place of %s. */
    public static String format(String text, String param) {
        return replaceToken(text, "%s", param);
    }

    public static String mimeType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".mid") || name.endsWith(".midi")) return "audio/midi";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * This canvas is only asked about the device and is never shown, so it draws nothing.
     */
    private static Canvas probe() {
        return new Canvas() {
            protected void paint(Graphics g) {
            }
        };
    }

    /** Asks the device whether a full screen canvas is taller than a normal one. */
    public static boolean supportsFullScreen() {
        Canvas canvas = probe();
        int height = canvas.getHeight();
        // Height is measured before and after switching, on the same canvas.
        canvas.setFullScreenMode(true);
        return canvas.getHeight() > height;
    }

    /** Asks the device whether it has a touch screen. */
    public static boolean hasTouchScreen() {
        return probe().hasPointerEvents();
    }

    /** @return the text's bytes in the charset, one char per byte */
    public static String toCharset(String text, String charset) {
        byte[] bytes;
        try {
            bytes = text.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name falls back to the platform default.
            bytes = text.getBytes();
        }
        StringBuffer result = new StringBuffer(bytes.length);
        // The mask keeps bytes at or above 0x80 as chars 0x80–0xFF: byte -48 becomes 0xD0, not
        // 0xFFD0.
        for (int i = 0; i < bytes.length; i++) result.append((char) (bytes[i] & 0xFF));
        return result.toString();
    }

    /**
     * Reads bytes (one char per byte) as UTF-8. A cut or broken sequence throws, unless lenient:
     * then its first byte is kept as it is.
     */
    public static String decodeUtf(String bytes, boolean lenient) throws UTFDataFormatException {
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (i < bytes.length()) {
            int c = bytes.charAt(i) & 0xFF;
            // Number of continuation bytes. Stray continuation bytes (0x80–0xBF) and four-byte
            // leads (0xF0 and up) give -1 and count as broken.
            int extra = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : -1;
            int value = c & (extra == 1 ? 0x1F : 0x0F);
            // A sequence that would run past the end is not whole.
            boolean whole = extra >= 0 && i + extra < bytes.length();
            for (int k = 1; whole && k <= extra; k++) {
                int next = bytes.charAt(i + k) & 0xFF;
                whole = (next & 0xC0) == 0x80;
                // Worked example: D0 BF gives (0x10 << 6) | 0x3F = 0x43F.
                value = value << 6 | next & 0x3F;
            }
            if (!whole) {
                if (!lenient) throw new UTFDataFormatException();
                // Only the lead byte is used up, so the bytes after it are read again as new
                // starts.
                result.append(bytes.charAt(i++));
            } else {
                result.append(extra == 0 ? (char) c : (char) value);
                i += extra + 1;
            }
        }
        return result.toString();
    }

    /** Stored text for copying: read as UTF-8 where its bytes in the profile charset are UTF-8. */
    public static String decodeText(String stored) {
        try {
            // Text whose bytes are not valid UTF-8 comes back unchanged.
            return decodeUtf(toCharset(stored, SettingsStore.charset), false);
        } catch (UTFDataFormatException ex) {
            return stored;
        }
    }
}
