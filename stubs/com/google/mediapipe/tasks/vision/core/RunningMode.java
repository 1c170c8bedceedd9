// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.core.RunningMode.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
