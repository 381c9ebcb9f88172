// Stand-in for Mobile Vision's Frame: one camera image (data, size, format) for a detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    ByteBuffer imageData;
    int width;
    int height;
    int format;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
