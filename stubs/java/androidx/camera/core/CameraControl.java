/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class CameraControl {
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFuture(new FocusMeteringResult());
    }
}
