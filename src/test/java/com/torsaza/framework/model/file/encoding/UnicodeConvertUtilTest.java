/*
 * Checks UnicodeConvertUtil's per-character conversion between simplified and traditional Chinese
 * in both directions, and that characters with no mapping, such as spaces and Latin letters, pass
 * through unchanged.
 */
package com.torsaza.framework.model.file.encoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnicodeConvertUtilTest {
    /**
     * Converts one char at a time, so these expectations hold only for characters that fit in a
     * single UTF-16 unit.
     */
    private static String convert(String s, boolean toTraditional) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(toTraditional ? UnicodeConvertUtil.chs2chr(c) : UnicodeConvertUtil.chr2chs(c));
        }
        return sb.toString();
    }

    @Test
    public void convertsBothWaysAndLeavesOtherTextAlone() {
        assertEquals("龍門書劍 ok", convert("龙门书剑 ok", true));
        assertEquals("龙门书剑 ok", convert("龍門書劍 ok", false));
    }

    @Test
    public void traditionalRowsOnlyMapTowardsSimplified() {
        // 後 and 苧 are traditional: each simplifies, and the simplified forms stay as they are
        assertEquals("后后苎苎", convert("後后苧苎", false));
    }
}
