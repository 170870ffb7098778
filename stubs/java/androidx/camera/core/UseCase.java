/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

public abstract class UseCase {
}
