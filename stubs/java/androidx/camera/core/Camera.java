/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

public class Camera {
    private final CameraControl cameraControl = new CameraControl();

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
