// Stand-in for ExoPlayer's default per-URI answer of an extractors factory: its createExtractors().
package com.google.android.exoplayer2.extractor;

import android.net.Uri;

import java.util.Map;

public final class c_2 {
    public static Extractor[] a(ExtractorsFactory factory, Uri uri, Map responseHeaders) {
        return factory.createExtractors();
    }
}
