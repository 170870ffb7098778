/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

public class SurfaceOrientedMeteringPointFactory {
    public SurfaceOrientedMeteringPointFactory(float width, float height) {
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
