// Stand-in for the RenderScript support library's ScriptIntrinsicBlur (not served as a jar): a
// Gaussian blur computed in Java, in two passes (rows, then columns) on premultiplied colours,
// with the edges clamped. As on a device, the radius is 0 < radius <= 25 and sigma is
// 0.4 * radius + 0.6.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is ignored here; the library's create throws RSIllegalArgumentException for an
     * element that is neither U8 nor U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // Throws plain IllegalArgumentException, where the library throws
        // RSIllegalArgumentException, a RuntimeException that is not an IllegalArgumentException.
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.getWidth();
        int height = input.getHeight();
        if (output.getWidth() != width || output.getHeight() != height) {
            throw new IllegalArgumentException("Input and output sizes differ.");
        }
        float[] kernel = kernel();
        int[] pixels = input.readPixels();

        // Premultiplied channels a, r, g, b.
        float[][] channels = new float[4][width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float a = (c >>> 24) / 255f;
            channels[0][i] = a;
            channels[1][i] = ((c >> 16) & 0xff) / 255f * a;
            channels[2][i] = ((c >> 8) & 0xff) / 255f * a;
            channels[3][i] = (c & 0xff) / 255f * a;
        }
        float[] line = new float[Math.max(width, height)];
        for (float[] channel : channels) {
            for (int y = 0; y < height; y++) {
                blurLine(channel, y * width, 1, width, kernel, line);
            }
            for (int x = 0; x < width; x++) {
                blurLine(channel, x, width, height, kernel, line);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            float a = channels[0][i];
            int alpha = clamp(a);
            if (alpha == 0) {
                pixels[i] = 0;
            } else {
                pixels[i] = (alpha << 24) | (clamp(channels[1][i] / a) << 16)
                        | (clamp(channels[2][i] / a) << 8) | clamp(channels[3][i] / a);
            }
        }
        output.writePixels(pixels);
    }

    public void destroy() {
        input = null;
    }

    private float[] kernel() {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    private static void blurLine(float[] data, int start, int step, int length, float[] kernel, float[] line) {
        int r = kernel.length / 2;
        for (int i = 0; i < length; i++) {
            line[i] = data[start + i * step];
        }
        for (int i = 0; i < length; i++) {
            float sum = 0;
            for (int k = -r; k <= r; k++) {
                int j = Math.min(length - 1, Math.max(0, i + k));
                sum += kernel[k + r] * line[j];
            }
            data[start + i * step] = sum;
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
