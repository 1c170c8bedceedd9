// Stand-in for TensorFlow Lite Support's org.tensorflow.lite.support.tensorbuffer.TensorBufferFloat: float values of a fixed shape.
package org.tensorflow.lite.support.tensorbuffer;

import org.tensorflow.lite.DataType;

public final class TensorBufferFloat extends TensorBuffer {
    private final float[] valores;

    private TensorBufferFloat(int[] shape) {
        super(shape);
        int total = 1;
        for (int d : shape) {
            total *= d;
        }
        valores = new float[total];
    }

    public static TensorBufferFloat createFixedSize(int[] shape, DataType dataType) {
        return new TensorBufferFloat(shape);
    }

    @Override
    public float[] getFloatArray() {
        return valores.clone();
    }

    @Override
    public void loadArray(float[] src) {
        // Unlike the library, this does not check src's length against the shape, so a shorter
        // array leaves the later values unchanged.
        System.arraycopy(src, 0, valores, 0, src.length);
    }
}
