// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (its natives load on no JVM here), no weights:
// run() fills each output float with the mean of one consecutive block of the input floats, then takes the
// overall mean away, so the same image gives the same vector and different images point elsewhere.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter {

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        ByteBuffer entrada = (ByteBuffer) input;
        float[] saida = ((float[][]) output)[0];
        int bloco = entrada.capacity() / 4 / saida.length;
        float media = 0f;
        for (int k = 0; k < saida.length; k++) {
            float soma = 0f;
            for (int j = 0; j < bloco; j++) {
                soma += entrada.getFloat((k * bloco + j) * 4);
            }
            saida[k] = soma / bloco;
            media += saida[k] / saida.length;
        }
        for (int k = 0; k < saida.length; k++) {
            saida[k] -= media;
        }
    }

    public void close() {
    }

    // Threads, XNNPACK, NNAPI and delegates change nothing in the stand-in.
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
