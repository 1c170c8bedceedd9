// Stand-in for TensorFlow Lite's org.tensorflow.lite.gpu.CompatibilityList: there is no GPU here.
package org.tensorflow.lite.gpu;

public class CompatibilityList {

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }
}
