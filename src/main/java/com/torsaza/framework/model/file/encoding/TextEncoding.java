package com.torsaza.framework.model.file.encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Text encodings of the reader: the character tests of the layout code, the little-endian number
 * helpers of the book file formats, the default legacy ("ANSI") charset taken from the locale
 * (GBK for Chinese; the user can change it), and the detection of a text file's encoding (byte
 * order mark, UTF-8, UTF-16 without a mark, else the ANSI charset).
 */
public final class TextEncoding {
    public static final int TYPE_UTF16LE = 1;
    public static final int TYPE_UTF16BE = 2;
    public static final int TYPE_UTF8 = 3;
    public static final int TYPE_ANSI = 10;

    /** Charset of text files that carry no sign of another encoding. */
    public static String DefaultAnsiCharsetName = "GBK";

    private static final int DETECT_BYTES = 64 * 1024;
    /** Legacy decoders by charset name; their tables are built once. */
    private static final Map<String, ITextEncoding> ANSI_CACHE = new HashMap<String, ITextEncoding>();

    private TextEncoding() {
    }

    /** Picks the legacy charset that text files of the given locale usually use. */
    public static void init(Locale locale) {
        if (locale == null) {
            return;
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        String name;
        if ("zh".equals(lang)) {
            name = ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) ? "Big5" : "GBK";
        } else if ("ja".equals(lang)) {
            name = "Shift_JIS";
        } else if ("ko".equals(lang)) {
            name = "EUC-KR";
        } else if ("ru".equals(lang) || "uk".equals(lang) || "be".equals(lang) || "bg".equals(lang)
                || "sr".equals(lang) || "mk".equals(lang)) {
            name = "windows-1251";
        } else if ("pl".equals(lang) || "cs".equals(lang) || "sk".equals(lang) || "hu".equals(lang)
                || "sl".equals(lang) || "hr".equals(lang) || "ro".equals(lang)) {
            name = "windows-1250";
        } else if ("el".equals(lang)) {
            name = "windows-1253";
        } else if ("tr".equals(lang)) {
            name = "windows-1254";
        } else if ("he".equals(lang) || "iw".equals(lang)) {
            name = "windows-1255";
        } else if ("ar".equals(lang) || "fa".equals(lang)) {
            name = "windows-1256";
        } else if ("vi".equals(lang)) {
            name = "windows-1258";
        } else if ("th".equals(lang)) {
            name = "TIS-620";
        } else {
            name = "windows-1252";
        }
        if (Charset.isSupported(name)) {
            DefaultAnsiCharsetName = name;
        }
    }

    // ---- character tests ----

    public static char space() {
        return ' ';
    }

    public static boolean isNewLine(char c) {
        return c == '\n' || c == '\r';
    }

    /** Unicode line and paragraph separators (and NEL). */
    public static boolean isUnicodeNewLine(char c) {
        return c == '\u2028' || c == '\u2029' || c == '\u0085';
    }

    public static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\u00A0' || c == '\u000B' || c == '\f';
    }

    /** The full-width (ideographic) space. */
    public static boolean isChineseSpace(char c) {
        return c == '\u3000';
    }

    /** True when the first length chars of text are all spaces (or there are none). */
    public static boolean isBlank(char[] text, int length) {
        for (int i = 0; i < length; i++) {
            if (!isSpace(text[i]) && !isChineseSpace(text[i])) {
                return false;
            }
        }
        return true;
    }

    /** Digits: ASCII, full-width, and the Chinese numerals used in chapter numbers. */
    public static boolean isDigital(char c) {
        if ((c >= '0' && c <= '9') || (c >= '\uFF10' && c <= '\uFF19')) {
            return true;
        }
        return "零〇一二三四五六七八九十百千万两壹贰叁肆伍陆柒捌玖拾佰仟".indexOf(c) >= 0;
    }

    // ---- little-endian numbers ----

    public static int byte2int(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
    }

    /** Writes i into the first 4 bytes of out (low byte first) and returns out. */
    public static byte[] int2bytes(int i, byte[] out) {
        if (out == null || out.length < 4) {
            out = new byte[4];
        }
        out[0] = (byte) i;
        out[1] = (byte) (i >> 8);
        out[2] = (byte) (i >> 16);
        out[3] = (byte) (i >> 24);
        return out;
    }

    /** A UTF-16 unit from its low and high byte. */
    public static char byte2char(byte lo, byte hi) {
        return (char) ((lo & 0xFF) | ((hi & 0xFF) << 8));
    }

    // ---- encodings ----

    /** The decoder of a charset by name; the ANSI default for null or an unknown name. */
    public static ITextEncoding getEncoding(String charsetName) {
        if (charsetName != null) {
            String n = charsetName.toUpperCase(Locale.US);
            if (n.equals("UTF-8") || n.equals("UTF8")) {
                return new Utf8Encoding();
            } else if (n.equals("UTF-16LE") || n.equals("UNICODELITTLEUNMARKED")) {
                return new Utf16Encoding(false);
            } else if (n.equals("UTF-16BE") || n.equals("UTF-16") || n.equals("UNICODEBIGUNMARKED")) {
                return new Utf16Encoding(true);
            }
        }
        Charset cs = null;
        try {
            if (charsetName != null && Charset.isSupported(charsetName)) {
                cs = Charset.forName(charsetName);
            }
        } catch (Exception e) {
            cs = null;
        }
        if (cs == null) {
            try {
                cs = Charset.forName(DefaultAnsiCharsetName);
            } catch (Exception e) {
                cs = Charset.forName("ISO-8859-1");
            }
        }
        synchronized (ANSI_CACHE) {
            ITextEncoding enc = ANSI_CACHE.get(cs.name());
            if (enc == null) {
                enc = new AnsiEncoding(cs);
                ANSI_CACHE.put(cs.name(), enc);
            }
            return enc;
        }
    }

    /** The ANSI decoder for DefaultAnsiCharsetName as it is now. */
    public static ITextEncoding getAnsiEncoding() {
        return getEncoding(DefaultAnsiCharsetName);
    }

    /** Length of a byte order mark at the start of head (UTF-8: 3, UTF-16: 2), else 0. */
    public static int bomLength(byte[] head, int len) {
        if (len >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return 3;
        }
        if (len >= 2 && (((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE)
                || ((head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF))) {
            return 2;
        }
        return 0;
    }

    /**
     * The encoding of a text from its first bytes: a byte order mark decides; else UTF-16 when
     * every other byte is zero, UTF-8 when the bytes are valid UTF-8 with some non-ASCII
     * character, and otherwise the ANSI charset.
     */
    public static ITextEncoding detect(byte[] head, int len) {
        if (head == null || len <= 0) {
            return getAnsiEncoding();
        }
        len = Math.min(len, head.length);
        if (len >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return new Utf8Encoding();
        }
        if (len >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            return new Utf16Encoding(false);
        }
        if (len >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            return new Utf16Encoding(true);
        }
        int n = Math.min(len, DETECT_BYTES);
        int n16 = Math.min(n, 4096) & ~1;
        if (n16 >= 4) {
            int zeroEven = 0, zeroOdd = 0;
            for (int i = 0; i < n16; i += 2) {
                if (head[i] == 0) {
                    ++zeroEven;
                }
                if (head[i + 1] == 0) {
                    ++zeroOdd;
                }
            }
            int pairs = n16 / 2;
            if (zeroOdd * 10 >= pairs * 3 && zeroEven * 20 < pairs) {
                return new Utf16Encoding(false);
            }
            if (zeroEven * 10 >= pairs * 3 && zeroOdd * 20 < pairs) {
                return new Utf16Encoding(true);
            }
        }
        if (isUtf8(head, n, n < len)) {
            return new Utf8Encoding();
        }
        return getAnsiEncoding();
    }

    /** Valid UTF-8 with at least one multi-byte character (a cut last character is allowed). */
    private static boolean isUtf8(byte[] b, int n, boolean truncated) {
        int multi = 0;
        int i = 0;
        while (i < n) {
            int c = b[i] & 0xFF;
            int follow;
            if (c < 0x80) {
                ++i;
                continue;
            } else if (c >= 0xC2 && c <= 0xDF) {
                follow = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                follow = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            if (i + follow >= n) {
                return truncated || multi > 0;
            }
            for (int k = 1; k <= follow; k++) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            ++multi;
            i += follow + 1;
        }
        return multi > 0;
    }

    // ---- decoders ----

    /** UTF-16 in either byte order; two bytes per unit. */
    private static final class Utf16Encoding implements ITextEncoding {
        private final boolean bigEndian;

        Utf16Encoding(boolean bigEndian) {
            this.bigEndian = bigEndian;
        }

        @Override
        public int getType() {
            return bigEndian ? TYPE_UTF16BE : TYPE_UTF16LE;
        }

        @Override
        public String getCharsetName() {
            return bigEndian ? "UTF-16BE" : "UTF-16LE";
        }

        @Override
        public boolean isFixedBytes() {
            return true;
        }

        @Override
        public int getMaxByteCount() {
            return 2;
        }

        @Override
        public int decode(byte[] buf, int off, int end, char[] out) {
            if (end - off < 2) {
                return 0;
            }
            out[0] = bigEndian ? byte2char(buf[off + 1], buf[off]) : byte2char(buf[off], buf[off + 1]);
            return 2;
        }

        @Override
        public int decodePrev(byte[] buf, int begin, int end, char[] out) {
            if (end - begin < 2) {
                return 0;
            }
            return decode(buf, end - 2, end, out);
        }
    }

    /** UTF-8; characters outside the 16-bit range come out as U+FFFD. */
    private static final class Utf8Encoding implements ITextEncoding {
        @Override
        public int getType() {
            return TYPE_UTF8;
        }

        @Override
        public String getCharsetName() {
            return "UTF-8";
        }

        @Override
        public boolean isFixedBytes() {
            return false;
        }

        @Override
        public int getMaxByteCount() {
            return 4;
        }

        private static int seqLength(int c) {
            if (c < 0x80) {
                return 1;
            } else if (c >= 0xC2 && c <= 0xDF) {
                return 2;
            } else if (c >= 0xE0 && c <= 0xEF) {
                return 3;
            } else if (c >= 0xF0 && c <= 0xF4) {
                return 4;
            }
            return -1;
        }

        @Override
        public int decode(byte[] buf, int off, int end, char[] out) {
            if (off >= end) {
                return 0;
            }
            int c = buf[off] & 0xFF;
            int len = seqLength(c);
            if (len == 1) {
                out[0] = (char) c;
                return 1;
            }
            if (len < 0) {
                out[0] = '\uFFFD';
                return 1;
            }
            int avail = end - off;
            for (int k = 1; k < len; k++) {
                if (k >= avail) {
                    if (avail < 4) {
                        return 0;
                    }
                    out[0] = '\uFFFD';
                    return 1;
                }
                if ((buf[off + k] & 0xC0) != 0x80) {
                    out[0] = '\uFFFD';
                    return k;
                }
            }
            int cp;
            if (len == 2) {
                cp = ((c & 0x1F) << 6) | (buf[off + 1] & 0x3F);
            } else if (len == 3) {
                cp = ((c & 0x0F) << 12) | ((buf[off + 1] & 0x3F) << 6) | (buf[off + 2] & 0x3F);
            } else {
                cp = 0x10000;
            }
            out[0] = cp > 0xFFFF ? '\uFFFD' : (char) cp;
            return len;
        }

        @Override
        public int decodePrev(byte[] buf, int begin, int end, char[] out) {
            if (end <= begin) {
                return 0;
            }
            int start = end - 1;
            while (start > begin && end - start < 4 && (buf[start] & 0xC0) == 0x80) {
                --start;
            }
            int len = seqLength(buf[start] & 0xFF);
            if (len == end - start) {
                decode(buf, start, end, out);
                return len;
            }
            out[0] = (buf[end - 1] & 0x80) == 0 ? (char) buf[end - 1] : '\uFFFD';
            return 1;
        }
    }

    /**
     * A legacy charset. Single-byte charsets use a 256-entry table; double-byte ones (GBK, Big5,
     * Shift_JIS, EUC-KR) a lead-byte table with rows decoded on first use; others (GB18030, EUC-JP)
     * the charset decoder. Going backward, the scan restarts after the nearest byte below 0x30,
     * which in all these charsets is a character of its own.
     */
    private static final class AnsiEncoding implements ITextEncoding {
        private static final char INVALID = '?';
        private final Charset charset;
        private final int maxBytes;
        private final char[] single = new char[256];
        private final boolean[] lead = new boolean[256];
        private final char[][] rows = new char[256][];
        private final CharsetDecoder decoder;
        private final CharBuffer outBuf = CharBuffer.allocate(4);

        AnsiEncoding(Charset cs) {
            charset = cs;
            int max = (int) Math.ceil(cs.newEncoder().maxBytesPerChar());
            maxBytes = Math.max(1, max);
            decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            byte[] one = new byte[1];
            for (int b = 0; b < 256; b++) {
                one[0] = (byte) b;
                int r = decodeWithDecoder(one, 0, 1);
                if (r == 1) {
                    single[b] = outBuf.get(0);
                } else {
                    single[b] = INVALID;
                    lead[b] = r == 0 && maxBytes > 1;
                }
            }
        }

        /** Bytes used by the character at off, 0 when incomplete, -1 when invalid (outBuf holds it). */
        private int decodeWithDecoder(byte[] buf, int off, int avail) {
            for (int n = 1; n <= Math.min(maxBytes, avail); n++) {
                ByteBuffer in = ByteBuffer.wrap(buf, off, n);
                outBuf.clear();
                decoder.reset();
                CoderResult r = decoder.decode(in, outBuf, false);
                if (r.isError()) {
                    return -1;
                }
                if (outBuf.position() > 0 && !in.hasRemaining()) {
                    return n;
                }
            }
            return avail >= maxBytes ? -1 : 0;
        }

        private char[] row(int b) {
            char[] r = rows[b];
            if (r == null) {
                r = new char[256];
                byte[] two = new byte[2];
                two[0] = (byte) b;
                for (int t = 0; t < 256; t++) {
                    two[1] = (byte) t;
                    r[t] = decodeWithDecoder(two, 0, 2) == 2 ? outBuf.get(0) : '\uFFFF';
                }
                rows[b] = r;
            }
            return r;
        }

        @Override
        public int getType() {
            return TYPE_ANSI;
        }

        @Override
        public String getCharsetName() {
            return charset.name();
        }

        @Override
        public boolean isFixedBytes() {
            return maxBytes == 1;
        }

        @Override
        public int getMaxByteCount() {
            return maxBytes;
        }

        @Override
        public synchronized int decode(byte[] buf, int off, int end, char[] out) {
            if (off >= end) {
                return 0;
            }
            int b = buf[off] & 0xFF;
            if (!lead[b]) {
                out[0] = single[b];
                return 1;
            }
            if (maxBytes == 2) {
                if (end - off < 2) {
                    return 0;
                }
                char c = row(b)[buf[off + 1] & 0xFF];
                if (c == '\uFFFF') {
                    out[0] = INVALID;
                    return 1;
                }
                out[0] = c;
                return 2;
            }
            int r = decodeWithDecoder(buf, off, end - off);
            if (r == 0) {
                return 0;
            }
            if (r < 0) {
                out[0] = INVALID;
                return 1;
            }
            out[0] = outBuf.get(0);
            return r;
        }

        @Override
        public int decodePrev(byte[] buf, int begin, int end, char[] out) {
            if (end <= begin) {
                return 0;
            }
            if (maxBytes == 1) {
                out[0] = single[buf[end - 1] & 0xFF];
                return 1;
            }
            int start = end - 1;
            while (start > begin && (buf[start - 1] & 0xFF) >= 0x30) {
                --start;
            }
            int pos = start;
            int len = 1;
            while (pos < end) {
                len = decode(buf, pos, end, out);
                if (len <= 0) {
                    len = end - pos;
                    out[0] = INVALID;
                }
                if (pos + len >= end) {
                    break;
                }
                pos += len;
            }
            if (pos + len > end) {
                out[0] = INVALID;
                return end - pos;
            }
            return len;
        }
    }
}
