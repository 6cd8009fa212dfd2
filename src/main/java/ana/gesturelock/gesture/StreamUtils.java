/*
 * Copies one stream to another in 1024-byte chunks until read returns zero or less, closing both
 * streams even if copying fails.
 */
package ana.gesturelock.gesture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        try {
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            is.close();
            os.close();
        }
    }
}
