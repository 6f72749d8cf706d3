/*
 * Stand-in for the TakePhoto library (not served): how far a picture is compressed.
 */
package com.jph.takephoto.compress;

public class CompressConfig {
    /**
     * Both limits start at 0 here; the library defaults to 100 KB and 1200 pixels.
     */
    private int maxSize;
    private int maxPixel;

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
