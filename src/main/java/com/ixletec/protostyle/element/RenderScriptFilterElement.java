package com.ixletec.protostyle.element;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.view.View;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.util.PXDrawableUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Base for filter elements that render using RenderScript.
 *
 * Render buffers are kept per view in a WeakHashMap and released when the view is detached from
 * its window.
 */
public abstract class RenderScriptFilterElement extends FilterElement {

    /**
     * There are two output slots: one is rendered into while the result in the other may still be
     * shown as the view background.
     */
    private final int RENDER_BUFFER_SIZE = 2;

    private static String TAG = RenderScriptFilterElement.class.getSimpleName();


    private static final int RENDER_TIMEOUT_MS = 5;

    private AsyncTask<RenderBuffer, Integer, Integer> currentRenderTask;

    private View.OnAttachStateChangeListener viewDetachedListener;

    protected Map<View, RenderBuffer> renderBuffers;

    protected Object scriptLock = new Object();

    public RenderScriptFilterElement(String id, FilterType filterType) {
        super(id, filterType);

        viewDetachedListener = new View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View view) {
                // This runs once per view, because the listener removes itself. reset() is called
                // only after the last buffer is gone.
                RenderBuffer renderBuf = renderBuffers.remove(view);
                if(renderBuf != null) {
                    renderBuf.dispose();
                }

                if (renderBuffers.isEmpty()) {
                    reset();
                }

                view.removeOnAttachStateChangeListener(this);
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            }
        };

        renderBuffers = new WeakHashMap<View, RenderBuffer>();
    }

    @Override
    public void setFilterItem(View view, Bitmap bitmap) {
        super.setFilterItem(view, bitmap);
        if (view != null && bitmap != null) {
            // The allocations of the buffer created here are released by the detach listener.
            view.addOnAttachStateChangeListener(viewDetachedListener);
            renderBuffers.put(view, new RenderBuffer(bitmap));
        }
    }

    @Override
    public void removeFilterItem(View view) {
        super.removeFilterItem(view);
        renderBuffers.remove(view);
    }

    /**
     * Apply the filter asynchronously
     * @param view the view to apply the filter to
     * @param original the background pre filter
     */
    @Override
    public final void applyToView(View view, Bitmap original) {

        // if more than one filter item, wait briefly for the running task and then cancel it
        if (currentRenderTask != null) {
            // Only with several filter items is the previous task waited on, for at most
            // RENDER_TIMEOUT_MS. It is then cancelled without being interrupted.
            if (filterItems.size() > 1) {
                try {
                    currentRenderTask.get(RENDER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // This can be the Runtime, InterruptTimeout, ExecutionError or CancellationError.
                    // A.k.a we bail if the thread hasnt finished in RENDER_TIMEOUT_MS miliseconds.
                }
                currentRenderTask.cancel(false);
                currentRenderTask = null;
            }
        }

        RenderBuffer buf = renderBuffers.get(view);
        if (buf != null) {
            // The task sets the view background itself when it finishes, so the reference is not
            // kept.
            currentRenderTask = new RenderScriptTask(view);
            currentRenderTask.execute(buf);
            currentRenderTask = null;
        } else {
            ProtostyleLog.e(TAG, "Error applying the filter. Could not find a render buffer for a view");
        }
    }

    /**
     * Apply the filter synchronously. On the main application thread a render task is started and
     * waited for; on any other thread the render script is applied directly on the current thread.
     * @param view the view to apply the filter to
     * @param original the background before applying this filter
     * @return a bitmap with the filter applied
     */
    @Override
    public Bitmap applyToBitmap(View view, Bitmap original) {
        Bitmap filteredBitmap = null;
        RenderBuffer buf = renderBuffers.get(view);

        if (buf == null) {
            ProtostyleLog.e(TAG, "Error applying the filter. Could not find a render buffer for a view");
            filteredBitmap = original;
        } else {
            boolean applied  = false;
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                if (currentRenderTask != null) {
                    currentRenderTask.cancel(false);
                }

                // No view is passed, so finishing the task touches no background. This thread
                // blocks in get() for the result instead.
                currentRenderTask = new RenderScriptTask(null);
                currentRenderTask.execute(buf);

                try {
                    currentRenderTask.get();
                } catch (Exception e) {
                    ProtostyleLog.e(TAG, e, "Error applying the filter synchronously");
                } finally {
                    currentRenderTask = null;
                }


            } else {
                // Off the main thread the script runs here. A failed render returns original and
                // leaves the slot index unchanged.
                // The buffer is held while it is rendered into, so dispose waits for the render.
                synchronized (buf) {
                    final int index = buf.getIndex();
                    applied = applyRenderScript(buf.getInAllocation(), buf.getOutAllocations(index), buf.getOutBitmap(index));
                    if (!applied) {
                        return original;
                    }
                    buf.cycleIndex();
                }
            }

            // take the most recently rendered result, or the original when none has succeeded
            filteredBitmap = buf.getLastResult() != null ? buf.getLastResult() : original;
        }

        // If the main-thread render failed or threw, lastResult is unchanged: it is the previous
        // frame, or the original if no render has succeeded yet.
        return filteredBitmap;
    }

    protected abstract boolean applyRenderScript(Allocation in, Allocation out, Bitmap result);

    protected abstract void reset();

    private class RenderScriptTask extends AsyncTask<RenderBuffer, Integer, Integer> {
        Boolean issued = false;
        private WeakReference<View> viewRef;
        private RenderBuffer renderBuffer;

        public RenderScriptTask(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        protected Integer doInBackground(RenderBuffer... renderBuffers) {

            // Result codes: -1 means nothing was rendered and the view is left alone.
            // Integer.MIN_VALUE means the script failed and the unfiltered background is restored.
            // Any other value is the output slot just written.
            int resultIndex = -1; //Error by default
            if (!isCancelled() && renderBuffers != null && renderBuffers.length > 0) {
                // This marks that rendering was attempted, so a cancellation arriving after this
                // point still updates the view.
                issued = true;

                renderBuffer = renderBuffers[0];
                if (renderBuffer == null) {
                    return resultIndex;
                }

                // The buffer is held while it is rendered into, so a dispose on the main thread
                // (the view detached) waits for the render instead of freeing it midway.
                synchronized (renderBuffer) {
                    final int index = renderBuffer.getIndex();
                    boolean applied = applyRenderScript(renderBuffer.getInAllocation(), renderBuffer.getOutAllocations(index), renderBuffer.getOutBitmap(index));
                    if (applied) {
                        renderBuffer.cycleIndex();
                        // The index was captured before cycleIndex advanced it, so it names the
                        // bitmap just written.
                        resultIndex = index;
                    } else {
                        resultIndex = Integer.MIN_VALUE;
                    }
                }
            }

            return resultIndex;
        }

        void updateView(Integer result) {
            // Called from onPostExecute and onCancelled, which AsyncTask runs on the main thread.
            if (viewRef != null && result != -1 && renderBuffer != null) {
                View view = viewRef.get();
                if (view != null) {
                    if (result == Integer.MIN_VALUE) {
                        SoftReference<Bitmap> backgroundRef = filterItems.get(view);
                        if (backgroundRef != null && backgroundRef.get() != null) {
                            PXDrawableUtil.setBackground(view, backgroundRef.get(), true);
                        }
                    } else {
                        PXDrawableUtil.setBackground(view, renderBuffer.getOutBitmap(result), true);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            updateView(result);
        }

        @Override
        protected void onCancelled(final Integer result) {
            if (issued) {
                updateView(result);
            }
        }
    }

    protected class RenderBuffer {
        private int currentBitmapIndex;
        private Bitmap[] bitmapOutBuff = new Bitmap[RENDER_BUFFER_SIZE];
        private Allocation inAllocation;
        private Allocation[] outAllocations;

        private Bitmap lastResult;

        public RenderBuffer(Bitmap original) {
            for (int i = 0; i < RENDER_BUFFER_SIZE; i++) {
                // The output bitmaps match the original's size and config, and each one is backed
                // by its own allocation.
                bitmapOutBuff[i] = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
            }
            RenderScript rs = Protostyle.getInstance().getRenderScript();
            inAllocation = Allocation.createFromBitmap(rs, original);
            outAllocations = new Allocation[RENDER_BUFFER_SIZE];

            for (int i = 0; i < RENDER_BUFFER_SIZE; i++) {
                outAllocations[i] = Allocation.createFromBitmap(rs, bitmapOutBuff[i]);
            }
        }

        public synchronized void dispose() {
            // After dispose, the getters return null for allocations and bitmaps.
            bitmapOutBuff = null;
            lastResult = null;
            if(inAllocation != null) {
                inAllocation.destroy();
                inAllocation = null;
            }

            if(outAllocations != null) {
                for(Allocation outAlloc : outAllocations) {
                    if(outAlloc != null) {
                        outAlloc.destroy();
                    }
                }
                outAllocations = null;
            }
        }

        public Allocation getInAllocation() {
            return inAllocation;
        }

        public Allocation getOutAllocations(int index) {
            return outAllocations != null ? outAllocations[index] : null;
        }

        public Bitmap getOutBitmap(int index) {
            return bitmapOutBuff != null ? bitmapOutBuff[index] : null;
        }

        public void cycleIndex() {
            // This must follow a successful render into the current slot, because it records that
            // slot as lastResult and moves on. Example: slot 0 is written, then lastResult is slot
            // 0 and the index becomes 1.
            lastResult = bitmapOutBuff[currentBitmapIndex];
            currentBitmapIndex = (currentBitmapIndex + 1) % RENDER_BUFFER_SIZE;
        }

        public int getIndex() {
            return currentBitmapIndex;
        }

        public Bitmap getLastResult() {
            return lastResult;
        }
    }
}
