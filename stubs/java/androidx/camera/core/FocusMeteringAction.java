/* Stand-in for CameraX (not served): no camera device here; binds nothing real. */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;

    public static class Builder {
        /**
         * Unlike CameraX, this builder keeps no points, flags or auto-cancel duration.
         */
        public Builder(MeteringPoint point, int flags) {
        }

        public Builder addPoint(MeteringPoint point, int flags) {
            return this;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
