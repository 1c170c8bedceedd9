// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult: the faces found in an image.
package com.google.mediapipe.tasks.vision.facedetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public final class FaceDetectorResult {
    private final List<Detection> detections;

    FaceDetectorResult(List<Detection> detections) {
        this.detections = detections;
    }

    public List<Detection> detections() {
        return detections;
    }
}
