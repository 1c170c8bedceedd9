// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult: landmarks per face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/**
 * Landmarks only; MediaPipe's result also gives blendshapes and matrixes.
 */
public final class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }
}
