// Stand-in for MediaPipe's com.google.mediapipe.framework.image.BitmapExtractor: gives back the MPImage's bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {
    }

    public static Bitmap extract(MPImage image) {
        return image.bitmap;
    }
}
