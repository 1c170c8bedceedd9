// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.NormalizedLandmark: a point in 0..1 image coordinates.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedLandmark {
    private final float x;
    private final float y;

    private NormalizedLandmark(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Only x and y; MediaPipe's NormalizedLandmark also has z.
     */
    public static NormalizedLandmark create(float x, float y) {
        return new NormalizedLandmark(x, y);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
