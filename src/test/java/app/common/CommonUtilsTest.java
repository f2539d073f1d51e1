/*
 * Checks the span builders and resource-name lookup against the app's own resources. It also
 * checks that the shared prefs helper round-trips ints and booleans and falls back to defaults for
 * missing keys.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.lxx.xchen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class CommonUtilsTest {
    @Test
    @Config(qualifiers = "420dpi")
    public void spansAndResourcesComeFromTheAppContext() {
        // Starts {0,4,6} and ends {2,6} give exactly two spans, [0,2) and [4,6). The third start
        // has no end and adds no span.
        SpannableStringBuilder s = SpanUtil.colorSpans("游戏等级12级", R.color.red, new int[]{0, 4, 6}, new int[]{2, 6});
        ForegroundColorSpan[] c = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        assertEquals(2, c.length);
        assertEquals(0xFFF32626, c[1].getForegroundColor());
        assertEquals(4, s.getSpanStart(c[1]));
        assertEquals(6, s.getSpanEnd(c[1]));
        s = SpanUtil.sizeText("12.5元", 14, 0, 4);
        // At 420dpi the density is 2.625, so 14 × 2.625 = 36.75, which gives a 37 pixel span.
        assertEquals(37, s.getSpans(0, 4, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(R.color.red, ResUtil.getIdentifier("red", "color", "com.lxx.xchen"));
        // An unknown resource name yields 0 instead of an exception.
        assertEquals(0, ResUtil.getIdentifier("no_such", "color", "com.lxx.xchen"));
    }

    @Test
    public void outerIdPrefsKeepsIntsAndBooleans() {
        OuterIdPrefs p = OuterIdPrefs.getInstance();
        p.putInt("T_COUNT", 3);
        p.putBoolean("T_GUIDE", false);
        assertEquals(3, p.getInt("T_COUNT", 0));
        assertFalse(p.getBoolean("T_GUIDE", true));
        // A key never written returns the supplied default.
        assertTrue(p.getBoolean("T_NONE", true));
    }
}
