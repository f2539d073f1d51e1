// Stand-in for the ExoPlayer extractor type.
package com.google.android.exoplayer2.extractor;

public interface Extractor {
}
