package com.ixletec.ixletec.player.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixletec.ixletec.PrototypeRootLayout;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the prototype's view to an MP4 video: each frame is the view drawn into a bitmap (with
 * the current touch points when the settings ask for them), encoded to H.264 by the platform's
 * MediaCodec and written by MediaMuxer. A RecordingThread feeds the frames; the badge in
 * controlView counts the time down.
 */
public class ScreenRecorder {

    public static String TAG = ScreenRecorder.class.getSimpleName();

    static final String MIME_TYPE = "video/avc";
    static final int FRAME_RATE = 15;
    private static final long TIMEOUT_US = 10000L;
    private static final float TOUCH_RADIUS_DP = 20f;

    public final AtomicBoolean recording = new AtomicBoolean();
    public final List<RecorderListener> listeners = new CopyOnWriteArrayList<RecorderListener>();
    public Paint touchPaint;
    public PrototypeRootLayout targetView;
    public File outputFile;
    public String title;
    public RecordingSettings settings;
    public WeakReference<Context> contextRef;
    public View controlView;
    public Timer timer;

    /** Frames are taken while set; cleared when the recording stops or is aborted. */
    final AtomicBoolean capturing = new AtomicBoolean();
    /** The muxer's video track, once the encoder has told its format, and the frames written to it. */
    int track = -1, samples;
    private boolean finished;
    private boolean aborted;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean semiPlanar;
    private int width, height;
    private long lastTimeUs;
    private Bitmap frame;
    private int[] pixels;
    private byte[] yuv;

    public ScreenRecorder(Activity context, RelativeLayout targetView) {
        this.contextRef = new WeakReference<Context>(context);
        this.targetView = targetView instanceof PrototypeRootLayout ? (PrototypeRootLayout) targetView : null;
    }

    /**
     * Sets up the output file and the encoder; false when recording cannot start.
     */
    public boolean prepare() {
        Context context = this.contextRef.get();
        if (context == null || this.targetView == null || this.targetView.getWidth() == 0
                || this.targetView.getHeight() == 0) {
            return false;
        }
        // Encoders fed with byte buffers take sizes in whole 16-pixel blocks.
        this.width = Math.max(16, Math.round(this.targetView.getWidth() * this.settings.quality) & ~15);
        this.height = Math.max(16, Math.round(this.targetView.getHeight() * this.settings.quality) & ~15);
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        String name = this.title == null ? "" : this.title.replaceAll("[^A-Za-z0-9_-]+", "_");
        this.outputFile = new File(dir, name + "-" + System.currentTimeMillis() + ".mp4");
        try {
            int colorFormat = findColorFormat();
            this.semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * FRAME_RATE / 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            this.encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.encoder.start();
            this.muxer = new MediaMuxer(this.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Cannot set up the video encoder");
            release();
            this.outputFile.delete();
            this.outputFile = null;
            return false;
        }
        this.frame = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        this.pixels = new int[this.width * this.height];
        this.yuv = new byte[this.width * this.height * 3 / 2];
        this.capturing.set(true);
        return true;
    }

    /** The first YUV 4:2:0 input format that an H.264 encoder of the device takes. */
    @SuppressWarnings("deprecation")
    private static int findColorFormat() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (!codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    for (int format : codec.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            return format;
                        }
                    }
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Draws the target view, and the touch points while touchPaint is set, into the next frame.
     * Runs on the UI thread.
     */
    void drawFrame() {
        PrototypeRootLayout view = this.targetView;
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Canvas canvas = new Canvas(this.frame);
        canvas.drawColor(Color.BLACK);
        canvas.scale((float) this.width / view.getWidth(), (float) this.height / view.getHeight());
        view.draw(canvas);
        Paint paint = this.touchPaint;
        if (paint != null) {
            float radius = TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
            for (PointF point : view.getTouchPoints()) {
                canvas.drawCircle(point.x, point.y, radius, paint);
            }
        }
        this.frame.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
    }

    /**
     * Hands the last drawn frame to the encoder and writes what it has encoded.
     */
    synchronized void encodeFrame(long timeUs) {
        if (this.encoder == null || this.finished) {
            return;
        }
        toYuv();
        int index = this.encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            @SuppressWarnings("deprecation")
            ByteBuffer buffer = this.encoder.getInputBuffers()[index];
            buffer.clear();
            buffer.put(this.yuv);
            this.encoder.queueInputBuffer(index, 0, this.yuv.length, timeUs, 0);
            this.lastTimeUs = timeUs;
        }
        drain(false);
    }

    /** Converts the ARGB pixels to YUV 4:2:0 (BT.601), planar or with interleaved U and V. */
    private void toYuv() {
        int chroma = this.width * this.height;
        int quarter = chroma / 4;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int argb = this.pixels[y * this.width + x];
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                this.yuv[y * this.width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int i = (y / 2) * (this.width / 2) + x / 2;
                    if (this.semiPlanar) {
                        this.yuv[chroma + 2 * i] = u;
                        this.yuv[chroma + 2 * i + 1] = v;
                    } else {
                        this.yuv[chroma + i] = u;
                        this.yuv[chroma + quarter + i] = v;
                    }
                }
            }
        }
    }

    /**
     * Writes the encoded output to the muxer; to the end of the stream when endOfStream is set.
     */
    @SuppressWarnings("deprecation")
    private void drain(boolean endOfStream) {
        int tries = 0;
        while (true) {
            int index = this.encoder.dequeueOutputBuffer(this.info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, wait up to a second for the encoder's last output.
                if (!endOfStream || ++tries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.track = this.muxer.addTrack(this.encoder.getOutputFormat());
                this.muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = this.encoder.getOutputBuffers()[index];
                if ((this.info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The muxer has the codec config from the output format.
                    this.info.size = 0;
                }
                if (this.info.size > 0 && this.track >= 0) {
                    data.position(this.info.offset);
                    data.limit(this.info.offset + this.info.size);
                    this.muxer.writeSampleData(this.track, data, this.info);
                    this.samples++;
                }
                this.encoder.releaseOutputBuffer(index, false);
                if ((this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public void stopCapture() {
        this.capturing.set(false);
        if (this.targetView != null) {
            this.targetView.setRecordTouchPoints(false);
        }
    }

    /**
     * Ends the recording: the RecordingThread writes the rest of the video and then tells the
     * listeners on the UI thread.
     */
    public void stop() {
        stopCapture();
        removeControls();
    }

    /**
     * Ends the encoder's stream and closes the video file. With abort the stream is cut where it
     * is, and the caller deletes the file.
     */
    public synchronized void finish(boolean abort) throws Exception {
        this.capturing.set(false);
        this.aborted |= abort;
        if (this.encoder == null || this.finished) {
            return;
        }
        this.finished = true;
        if (!abort) {
            int index = this.encoder.dequeueInputBuffer(TIMEOUT_US * 100);
            if (index >= 0) {
                this.encoder.queueInputBuffer(index, 0, 0, this.lastTimeUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        }
        this.encoder.stop();
        if (this.track >= 0) {
            this.muxer.stop();
        }
    }

    public synchronized void release() {
        if (this.encoder != null) {
            this.encoder.release();
            this.encoder = null;
        }
        if (this.muxer != null) {
            this.muxer.release();
            this.muxer = null;
        }
    }

    /**
     * On the UI thread, once the RecordingThread is done: unless the recording was aborted, the
     * listeners get the video, or the file goes when it was not written.
     */
    void onThreadDone(boolean written) {
        if (!this.recording.getAndSet(false) || this.aborted) {
            return;
        }
        if (written && this.samples > 0 && this.outputFile != null) {
            for (RecorderListener listener : this.listeners) {
                listener.onRecordingFinished(this, this.outputFile);
            }
        } else {
            removeControls();
            if (this.outputFile != null) {
                this.outputFile.delete();
                this.outputFile = null;
            }
        }
    }

    public void removeControls() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.controlView != null && this.controlView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.controlView.getParent()).removeView(this.controlView);
        }
        this.controlView = null;
    }
}
