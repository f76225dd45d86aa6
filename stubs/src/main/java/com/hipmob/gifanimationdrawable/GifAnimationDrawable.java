// Stand-in for the GifAnimationDrawable library (not served as a jar): a GIF file played as an
// AnimationDrawable, looping, each frame shown for its own delay. The frames are decoded here
// (GIF87a/GIF89a, LZW, interlacing, transparency and the disposal methods), scaled to the bounds
// when they are not empty. With decodeNow all frames are decoded in the constructor; otherwise
// the first one is, and the rest on a background thread, added on the main thread when done.
package com.hipmob.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor reads the header through Decoder and adds the first frame. With decodeNow it
 * loops nextFrame() itself; otherwise it hands the same Decoder to one background thread, which
 * gathers drawables and delays in two lists and posts them in one batch to the main looper, so no
 * frame past the first appears until the whole file is read. Decoder keeps one canvas at the
 * logical screen size, and each frameBitmap() copies all of it, so every frame is the full
 * composited screen and not just that frame's sub-image. The stream is closed once decoding ends
 * or an IOException stops it.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    private final Rect bounds;

    public GifAnimationDrawable(File file, Rect bounds, boolean decodeNow) throws IOException {
        this.bounds = bounds == null ? null : new Rect(bounds);
        setOneShot(false);
        final Decoder decoder = new Decoder(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (!decoder.nextFrame()) {
                throw new IOException("No image in the GIF file " + file);
            }
            addDecodedFrame(decoder);
            if (decodeNow) {
                while (decoder.nextFrame()) {
                    addDecodedFrame(decoder);
                }
                decoder.close();
            } else {
                decodeRest(decoder);
            }
        } catch (IOException e) {
            decoder.close();
            throw e;
        }
    }

    private void addDecodedFrame(Decoder decoder) {
        addFrame(frameDrawable(decoder.frameBitmap()), decoder.delay);
    }

    private BitmapDrawable frameDrawable(Bitmap bitmap) {
        if (bounds != null && !bounds.isEmpty()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), true);
        }
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    private void decodeRest(final Decoder decoder) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BitmapDrawable> frames = new ArrayList<BitmapDrawable>();
                final List<Integer> delays = new ArrayList<Integer>();
                try {
                    while (decoder.nextFrame()) {
                        frames.add(frameDrawable(decoder.frameBitmap()));
                        delays.add(decoder.delay);
                    }
                } catch (IOException e) {
                    // The frames decoded before the error are still shown.
                } finally {
                    decoder.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < frames.size(); i++) {
                            addFrame(frames.get(i), delays.get(i));
                        }
                    }
                });
            }
        }, "GifDecoder").start();
    }

    /**
     * Reads a GIF stream frame by frame onto a canvas of the logical screen size.
     */
    private static final class Decoder {

        private static final int MAX_CODES = 4096;

        private final InputStream in;
        private int width;
        private int height;
        private int[] globalColors;
        private int[] canvas;

        // Graphic control of the next image.
        private int disposal;
        private int transparentIndex = -1;
        private int delay;

        // Disposal of the frame last drawn, applied before the next one.
        private int lastDisposal;
        private Rect lastRect;
        private int[] savedCanvas;

        Decoder(InputStream in) throws IOException {
            this.in = in;
            String signature = readString(6);
            if (!signature.startsWith("GIF")) {
                throw new IOException("Not a GIF file");
            }
            width = readShort();
            height = readShort();
            int packed = read();
            read(); // background colour index: disposed areas become transparent
            read(); // pixel aspect ratio
            if ((packed & 0x80) != 0) {
                globalColors = readColorTable(2 << (packed & 7));
            }
            if (width <= 0 || height <= 0) {
                throw new IOException("Empty GIF screen");
            }
            canvas = new int[width * height];
        }

        /**
         * Draws the next image onto the canvas; false at the end of the stream.
         */
        boolean nextFrame() throws IOException {
            while (true) {
                int block = in.read();
                if (block == 0x2C) {
                    readImage();
                    return true;
                } else if (block == 0x21) {
                    readExtension();
                } else {
                    // 0x3B (trailer), the end of the stream, or anything unknown ends the file.
                    return false;
                }
            }
        }

        Bitmap frameBitmap() {
            return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        }

        void close() {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }

        private void readExtension() throws IOException {
            int label = read();
            if (label == 0xF9) {
                read(); // block size (4)
                int packed = read();
                disposal = (packed >> 2) & 7;
                int hundredths = readShort();
                int transparent = read();
                transparentIndex = (packed & 1) != 0 ? transparent : -1;
                // Browsers show frames with no or a tiny delay for 100 ms.
                delay = hundredths <= 1 ? 100 : hundredths * 10;
            }
            skipSubBlocks();
        }

        private void readImage() throws IOException {
            int left = readShort();
            int top = readShort();
            int w = readShort();
            int h = readShort();
            int packed = read();
            boolean interlaced = (packed & 0x40) != 0;
            int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColors;
            if (colors == null) {
                throw new IOException("GIF image without a colour table");
            }
            if (delay == 0) {
                delay = 100;
            }

            // Dispose of the previous frame.
            if (lastDisposal == 2 && lastRect != null) {
                fill(lastRect, 0);
            } else if (lastDisposal == 3 && savedCanvas != null) {
                System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
            }
            if (disposal == 3) {
                savedCanvas = canvas.clone();
            }

            byte[] pixels = decodeLzw(w * h);
            int row = 0;
            int pass = 0;
            int step = interlaced ? 8 : 1;
            for (int y = 0; y < h; y++) {
                int screenY = top + row;
                if (screenY < height) {
                    for (int x = 0; x < w; x++) {
                        int index = pixels[y * w + x] & 0xff;
                        int screenX = left + x;
                        if (index != transparentIndex && screenX < width && index < colors.length) {
                            canvas[screenY * width + screenX] = colors[index];
                        }
                    }
                }
                row += step;
                while (interlaced && row >= h && pass < 3) {
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
            }

            lastDisposal = disposal;
            lastRect = new Rect(left, top, left + w, top + h);
            disposal = 0;
            transparentIndex = -1;
        }

        private byte[] decodeLzw(int pixelCount) throws IOException {
            byte[] pixels = new byte[pixelCount];
            int minCodeSize = read();
            if (minCodeSize < 1 || minCodeSize > 11) {
                throw new IOException("Bad LZW code size " + minCodeSize);
            }
            int clear = 1 << minCodeSize;
            int end = clear + 1;
            short[] prefix = new short[MAX_CODES];
            byte[] suffix = new byte[MAX_CODES];
            byte[] stack = new byte[MAX_CODES + 1];
            for (int i = 0; i < clear; i++) {
                suffix[i] = (byte) i;
            }
            int codeSize = minCodeSize + 1;
            int next = clear + 2;
            int old = -1;
            int first = 0;
            int out = 0;

            int bits = 0;
            int bitCount = 0;
            int blockLeft = 0;
            boolean ended = false;
            while (out < pixelCount && !ended) {
                while (bitCount < codeSize) {
                    if (blockLeft == 0) {
                        blockLeft = read();
                        if (blockLeft == 0) {
                            ended = true;
                            break;
                        }
                    }
                    bits |= read() << bitCount;
                    bitCount += 8;
                    blockLeft--;
                }
                if (ended) {
                    break;
                }
                int code = bits & ((1 << codeSize) - 1);
                bits >>>= codeSize;
                bitCount -= codeSize;

                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    next = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end) {
                    break;
                }
                if (old == -1) {
                    if (code >= clear) {
                        throw new IOException("Bad LZW code");
                    }
                    pixels[out++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int incoming = code;
                int top = 0;
                if (code >= next) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                while (top > 0 && out < pixelCount) {
                    pixels[out++] = stack[--top];
                }
                if (next < MAX_CODES) {
                    prefix[next] = (short) old;
                    suffix[next] = (byte) first;
                    next++;
                    if (next == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                }
                old = incoming;
            }
            // Skip what is left of the image data.
            if (!ended) {
                if (blockLeft > 0) {
                    skip(blockLeft);
                }
                skipSubBlocks();
            }
            return pixels;
        }

        private void fill(Rect rect, int color) {
            for (int y = Math.max(0, rect.top); y < Math.min(height, rect.bottom); y++) {
                for (int x = Math.max(0, rect.left); x < Math.min(width, rect.right); x++) {
                    canvas[y * width + x] = color;
                }
            }
        }

        private int[] readColorTable(int size) throws IOException {
            int[] colors = new int[size];
            for (int i = 0; i < size; i++) {
                colors[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
            }
            return colors;
        }

        private void skipSubBlocks() throws IOException {
            int size;
            while ((size = read()) > 0) {
                skip(size);
            }
        }

        private void skip(int count) throws IOException {
            for (int i = 0; i < count; i++) {
                read();
            }
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("GIF file ends early");
            }
            return b;
        }

        private int readShort() throws IOException {
            return read() | (read() << 8);
        }

        private String readString(int length) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append((char) read());
            }
            return sb.toString();
        }
    }
}
