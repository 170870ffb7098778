/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * takePicture writes a placeholder photo, one solid colour, a shade bluer each shot so that photos
 * tell apart, off the main thread as a camera does, on AsyncTask's pool.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    private static int shots;

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * Unlike CameraX, nothing is read from a camera: the JPEG is always 640 by 480 at quality 90,
     * and the blue channel cycles through twelve values, 160, 168 up to 248, then back to 160.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(40, 90, 160 + 8 * (shots++ % 12)));
            try (OutputStream out = new FileOutputStream(options.file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException("Cannot save photo", e)));
            }
        });
    }

    public static final class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
