// Stand-in for TensorFlow Lite Support's org.tensorflow.lite.support.common.FileUtil: reads an asset into a direct buffer.
package org.tensorflow.lite.support.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FileUtil {
    private FileUtil() {
    }

    public static ByteBuffer loadMappedFile(Context context, String filePath) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the asset through a stream, whereas the library memory-maps the asset's file
        // descriptor.
        try (InputStream in = context.getAssets().open(filePath)) {
            byte[] parte = new byte[8192];
            for (int n; (n = in.read(parte)) > 0; ) {
                bytes.write(parte, 0, n);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        buffer.put(bytes.toByteArray()).rewind();
        return buffer;
    }
}
