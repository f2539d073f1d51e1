/*
 * Builds a SpannableStringBuilder over the text and applies either foreground-color spans or
 * absolute-size spans at index ranges. Each single-range method wraps its bounds into one-element
 * arrays and delegates to the array form. The color helper resolves colors through ResUtil, and
 * the size helper converts sp sizes through ResUtil.
 */
package app.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;

public class SpanUtil {
    public static SpannableStringBuilder colorText(String text, @ColorRes int color, int start, int end) {
        return colorSpans(text, color, new int[]{start}, new int[]{end});
    }

    public static SpannableStringBuilder colorSpans(String text, @ColorRes int color, int[] start, int[] end) {
        // With EXCLUSIVE_EXCLUSIVE, text later inserted at either boundary of a range is not
        // styled.
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Start and end are paired by index, and extra entries in the longer array are ignored,
        // for example starts {0,5} with ends {3} give one span over 0..3.
        int min = Math.min(start.length, end.length);
        for (int i = 0; i < min; i++) {
            // Each range needs its own span instance, because adding the same object again would
            // move it rather than add a second span.
            style.setSpan(new ForegroundColorSpan(ResUtil.getColor(color)), start[i], end[i], flags);
        }
        return style;
    }

    public static SpannableStringBuilder sizeText(String text, int size, int start, int end) {
        return sizeSpans(text, size, new int[]{start}, new int[]{end});
    }

    public static SpannableStringBuilder sizeSpans(String text, int size, int[] start, int[] end) {
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        int min = Math.min(start.length, end.length);
        for (int i = 0; i < min; i++) {
            // Size arrives in sp and is converted to pixels, because AbsoluteSizeSpan's int
            // constructor reads its value as pixels.
            style.setSpan(new AbsoluteSizeSpan(ResUtil.spToPx(size)), start[i], end[i], flags);
        }
        return style;
    }
}
