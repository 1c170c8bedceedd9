// Stand-in for TensorFlow Lite's org.tensorflow.lite.DataType.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32
}
