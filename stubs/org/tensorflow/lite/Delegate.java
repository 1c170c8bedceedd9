// Stand-in for TensorFlow Lite's org.tensorflow.lite.Delegate: what Interpreter.Options.addDelegate takes.
package org.tensorflow.lite;

public interface Delegate {
}
