/*
 * Supplies ExoPlayer with an extractor factory that parses only FLV, through one shared instance.
 */
package app.exo;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;

import java.util.Map;

public final class FlvExtractorsFactory implements ExtractorsFactory {

    public static final FlvExtractorsFactory INSTANCE = new FlvExtractorsFactory();
    private FlvExtractorsFactory() {}

    @Override
    public final Extractor[] createExtractors() { return new Extractor[]{new FlvExtractor()}; }

    @Override
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) { return ExtractorsFactory.super.createExtractors(uri, responseHeaders); }

}
