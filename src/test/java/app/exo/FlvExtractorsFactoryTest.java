/*
 * Checks that the extractor factory returns one FLV extractor whatever the URI, even for a local
 * .mp4 file. It also checks that the device listener callbacks accept null arguments without
 * throwing.
 */
package app.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class FlvExtractorsFactoryTest {
    @Test
    public void anyUriGetsOneFlvExtractorAndDeviceHooksDoNothing() {
        for (String uri : new String[]{"http://h.example/live.flv", "file:///sdcard/a.mp4"}) {
            // Neither scheme nor file extension changes the result; both calls yield exactly one
            // FlvExtractor.
            Extractor[] e = FlvExtractorsFactory.INSTANCE.createExtractors(Uri.parse(uri), Collections.emptyMap());
            assertEquals(1, e.length);
            assertTrue(e[0] instanceof FlvExtractor);
        }
        // Reaching the end of the test means the callbacks did not throw on null arguments.
        DeviceListenerHelper.onDeviceInfoChanged(null, null);
        DeviceListenerHelper.onDeviceVolumeChanged(null, 3, true);
    }
}
