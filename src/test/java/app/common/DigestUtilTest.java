/*
 * Pins the digest helper's upper-case hex output, its salt order and its fallbacks.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {
    @Test
    public void md5IsUpperHexOfTheMessage() {
        // The well-known MD5 of "abc", in upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DigestUtil.md5("abc"));
    }

    @Test
    public void saltGoesBeforeTheMessage() {
        assertEquals(DigestUtil.md5("saltabc"), DigestUtil.md5Salted("abc", "salt"));
        // An empty salt leaves the digest unchanged.
        assertEquals(DigestUtil.md5("abc"), DigestUtil.md5Salted("abc", ""));
    }

    @Test
    public void hexHasTwoDigitsAByteAndUnknownAlgorithmGivesEmpty() {
        // Byte 10 becomes 0A and -1 becomes FF, so each byte keeps two digits. An unknown
        // algorithm yields "" rather than throwing.
        assertEquals("000AFF", DigestUtil.toHex(new byte[]{0, 10, -1}));
        assertEquals("", DigestUtil.digestHex("NO-SUCH-ALGO", "abc", null));
    }
}
