/*
 * STAND-IN, not part of the app: the phone's screen under Robolectric. There the projection's
 * virtual display draws nothing, so this shadow of ImageReader (named in robolectric.properties)
 * makes acquireLatestImage() hand back the frame that a test or the start command put on the
 * "screen" with show(): one RGBA_8888 plane whose rows are padded beyond the width, as devices
 * give. With nothing shown it answers null, as a reader with no new frame does.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowScreen extends ShadowImageReader {
    private static final int ROW_PADDING_PIXELS = 16;
    private static volatile Bitmap screen;

    /** Puts a frame on the screen; null takes it off. */
    public static void show(Bitmap frame) {
        screen = frame;
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap frame = screen;
        if (frame == null) return null;
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap padded = Bitmap.createBitmap(width + ROW_PADDING_PIXELS, height, Bitmap.Config.ARGB_8888);
        padded.setPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(padded.getRowBytes() * height);
        padded.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return new Frame(width, height, padded.getRowBytes(), buffer);
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, int rowStride, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            planes = new Plane[]{new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
