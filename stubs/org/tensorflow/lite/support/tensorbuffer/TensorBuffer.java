// Stand-in for TensorFlow Lite Support's org.tensorflow.lite.support.tensorbuffer.TensorBuffer: a shaped array of values.
package org.tensorflow.lite.support.tensorbuffer;

public abstract class TensorBuffer {
    protected final int[] shape;

    protected TensorBuffer(int[] shape) {
        this.shape = shape.clone();
    }

    public int[] getShape() {
        return shape.clone();
    }

    public abstract float[] getFloatArray();

    public abstract void loadArray(float[] src);
}
