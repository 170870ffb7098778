/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
