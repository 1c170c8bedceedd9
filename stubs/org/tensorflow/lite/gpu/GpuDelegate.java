// Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.GpuDelegate: there is no GPU here, so it cannot be made.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {

    public GpuDelegate(Options options) {
        throw new UnsupportedOperationException("GPU indisponível");
    }

    public void close() {
    }

    public static class Options {
    }
}
