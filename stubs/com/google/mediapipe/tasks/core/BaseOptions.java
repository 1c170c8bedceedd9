// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.BaseOptions: the delegate a task runs on
// (the stand-in tasks read no model, so the asset path is not kept).
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private final Delegate delegate;

    private BaseOptions(Delegate delegate) {
        this.delegate = delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Delegate delegate() {
        return delegate;
    }

    public static final class Builder {
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String modelAssetPath) {
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(delegate);
        }
    }
}
