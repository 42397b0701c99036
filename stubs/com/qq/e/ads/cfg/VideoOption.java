// Stand-in for the GDT ad SDK's video options (ad services are not rebuilt): it only holds them.
package com.qq.e.ads.cfg;

public class VideoOption {
    public static class AutoPlayPolicy {
        public static final int WIFI = 0;
    }

    public static class Builder {
        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setEnableDetailPage(boolean enable) {
            return this;
        }

        /**
         * Options are dropped here; the SDK's VideoOption carries them.
         */
        public VideoOption build() {
            return new VideoOption();
        }
    }
}
