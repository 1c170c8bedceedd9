// Stand-in for MediaPipe's face landmarker (com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker), no model:
// 478 points at fixed proportions of the box the FaceDetector stand-in finds, every face frontal and level
// (eyes 23/33 and 249/263, nose tip 1, mouth corners 61 and 291); the other points at the box centre.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector;

import java.util.ArrayList;
import java.util.List;

public final class FaceLandmarker {
    private static final int TOTAL_PONTOS = 478;
    private final FaceDetector detector;

    private FaceLandmarker(FaceDetector detector) {
        this.detector = detector;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(FaceDetector.createFromOptions(context,
                FaceDetector.FaceDetectorOptions.builder().setBaseOptions(options.baseOptions).build()));
    }

    public FaceLandmarkerResult detect(MPImage image) {
        Bitmap bitmap = BitmapExtractor.extract(image);
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        for (Detection detection : detector.detect(image).detections()) {
            RectF box = detection.boundingBox();
            List<NormalizedLandmark> pontos = new ArrayList<>(TOTAL_PONTOS);
            for (int i = 0; i < TOTAL_PONTOS; i++) {
                float px = 0.5f, py = 0.5f;
                if (i == 23 || i == 33) {
                    px = 0.35f;
                    py = 0.4f;
                } else if (i == 249 || i == 263) {
                    px = 0.65f;
                    py = 0.4f;
                } else if (i == 1) {
                    py = 0.55f;
                } else if (i == 61 || i == 291) {
                    px = i == 61 ? 0.4f : 0.6f;
                    py = 0.75f;
                }
                // Unlike MediaPipe's predicted points, these are box pixels divided by the bitmap
                // size: with a box at left 20 and 100 wide in a 200-pixel-wide image, point 33
                // gets x = (20 + 0.35 × 100) / 200 = 0.275.
                pontos.add(NormalizedLandmark.create((box.left + px * box.width()) / bitmap.getWidth(),
                        (box.top + py * box.height()) / bitmap.getHeight()));
            }
            faces.add(pontos);
        }
        return new FaceLandmarkerResult(faces);
    }

    public void close() {
    }

    public static final class FaceLandmarkerOptions {
        final BaseOptions baseOptions;

        private FaceLandmarkerOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        // Blendshapes, matrixes and the face count change nothing: the stand-in gives landmarks of one face.
        public static final class Builder {
            private BaseOptions baseOptions;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setOutputFaceBlendshapes(boolean outputFaceBlendshapes) {
                return this;
            }

            public Builder setOutputFacialTransformationMatrixes(boolean outputFacialTransformationMatrixes) {
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(baseOptions);
            }
        }
    }
}
