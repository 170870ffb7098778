/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    void close();
}
