// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.Detection: one detected face box.
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

public final class Detection {
    private final RectF boundingBox;

    private Detection(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    /**
     * Box only; MediaPipe's also takes categories and keypoints.
     */
    public static Detection create(RectF boundingBox) {
        return new Detection(boundingBox);
    }

    public RectF boundingBox() {
        return boundingBox;
    }
}
