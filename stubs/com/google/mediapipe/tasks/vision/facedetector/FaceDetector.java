// Stand-in for MediaPipe's face detector (com.google.mediapipe.tasks.vision.facedetector.FaceDetector), no model:
// the face is the box of the pixels that differ clearly from the background (corner pixel) colour.
// There is no GPU here, so creating it with Delegate.GPU throws.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetector {
    private static final int DIFERENCA_MINIMA = 60;

    private FaceDetector() {
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        if (options.baseOptions.delegate() == Delegate.GPU) {
            throw new IllegalStateException("GPU indisponível");
        }
        return new FaceDetector();
    }

    public FaceDetectorResult detect(MPImage image) {
        Bitmap bitmap = BitmapExtractor.extract(image);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int fundo = pixels[0], minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cor = pixels[y * w + x], diferenca = 0;
                // Unlike MediaPipe's model, the score is the sum of the blue, green and red
                // differences from the top-left pixel, with alpha ignored: against white,
                // 230,230,230 scores 75 and counts as face, while 240,240,240 scores 45 and does
                // not.
                for (int s = 0; s <= 16; s += 8) {
                    diferenca += Math.abs(((cor >> s) & 0xFF) - ((fundo >> s) & 0xFF));
                }
                if (diferenca > DIFERENCA_MINIMA) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        List<Detection> detections = new ArrayList<>();
        // Gives at most one box, where MediaPipe's detector can report several faces.
        if (maxX >= 0) {
            detections.add(Detection.create(new RectF(minX, minY, maxX + 1, maxY + 1)));
        }
        return new FaceDetectorResult(detections);
    }

    public void close() {
    }

    public static final class FaceDetectorOptions {
        final BaseOptions baseOptions;

        private FaceDetectorOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            // Only single images are analysed (detect), whatever the mode.
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public FaceDetectorOptions build() {
                return new FaceDetectorOptions(baseOptions);
            }
        }
    }
}
