// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.Delegate: where a task would run.
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
