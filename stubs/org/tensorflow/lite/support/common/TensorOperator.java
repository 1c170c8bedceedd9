// Stand-in for TensorFlow Lite Support's org.tensorflow.lite.support.common.TensorOperator.
package org.tensorflow.lite.support.common;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public interface TensorOperator {
    TensorBuffer apply(TensorBuffer input);
}
