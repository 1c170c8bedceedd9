// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage: holds the bitmap it was built from.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
