package valbevia;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;

import java.util.Map;

public final class ValbeViaFactory implements ExtractorsFactory {

    /**
     * Single shared instance; the private constructor keeps callers from creating other instances.
     */
    public static final ValbeViaFactory INSTANCE = new ValbeViaFactory();
    private ValbeViaFactory() {}

    /**
     * Same extractors whatever the URI, since this overload ignores its arguments.
     */
    @Override
    public final Extractor[] createExtractors() { return FlvExtractor.a(); }

    @Override
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) { return c_2.a(this, uri, responseHeaders); }

}
