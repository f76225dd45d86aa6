/*
 * Keeps one process-wide registry of a prototype's layers, gestures, filters, media elements and
 * key elements, and wires animation and events from it. Callers register elements with the add
 * methods first; connectAnimations then binds each gesture to its layer's view through one
 * composite touch listener per layer id, hooks media elements onto media layers, and fires the
 * load event on the root's direct on-elements. Animators made by createAnimator are recorded with
 * their layer and property, so endConflictingAnimators can stop others that drive the same
 * property or axis, and runAnimation hands them to the loop on the main thread. reset ends the
 * recorded animators and empties every registry. The lifecycle callbacks forward activity events
 * to layer elements that implement them, but only for PrototypeActivity.
 */
package com.ixletec.protostyle.animation;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixletec.protostyle.PrototypeActivity;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.KeyElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.MediaElement;
import com.ixletec.protostyle.element.MediaLayerElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.util.CollectionUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.PXUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnimationManager {

    public static final String TAG = AnimationManager.class.getSimpleName();

    public static final String MOVE_EVENT = "move";
    public static final String LOAD_EVENT = "load";
    public static final String END_EVENT = "end";
    public static final String START_EVENT = "begin";
    public static final String RELEASE_EVENT = "release";

    /**
     * Property names that move a layer horizontally. CENTER and BOUNDS appear in both this list
     * and the vertical one, so an animator on either of them conflicts with animators on both
     * axes.
     */
    private static final List<String> X_POSITIONAL_PROPERTIES = new ArrayList<String>() {
        {
            add(LayerElement.LayerProperty.X.getPropertyName());
            add(LayerElement.LayerProperty.CX.getPropertyName());
            add(LayerElement.LayerProperty.CENTER.getPropertyName());
            add(LayerElement.LayerProperty.LEFT.getPropertyName());
            add(LayerElement.LayerProperty.RIGHT.getPropertyName());
            add(LayerElement.LayerProperty.BOUNDS.getPropertyName());
        }
    };

    private static final List<String> Y_POSITIONAL_PROPERTIES = new ArrayList<String>() {
        {
            add(LayerElement.LayerProperty.Y.getPropertyName());
            add(LayerElement.LayerProperty.CY.getPropertyName());
            add(LayerElement.LayerProperty.CENTER.getPropertyName());
            add(LayerElement.LayerProperty.TOP.getPropertyName());
            add(LayerElement.LayerProperty.BOTTOM.getPropertyName());
            add(LayerElement.LayerProperty.BOUNDS.getPropertyName());
        }
    };

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static AnimationManager instance;

    // Handler to run commands on the UI thread.
    Handler uiHandler = new Handler(Looper.getMainLooper());

    // Animation storage
    private Set<GestureElement> allGestures;
    /**
     * Keyed by the layer id that addLayer also stores in the view's layer_id_tag. Views are held
     * weakly, so a lookup yields null once the view has been collected.
     */
    private Map<String, WeakReference<View>> layerViews;
    private Map<String, LayerElement> layerElements;
    /**
     * Layer elements that also implement ActivityLifecycleCallbacks. PrototypeLifecycleCallbacks
     * forwards activity events to them in insertion order.
     */
    private Set<Application.ActivityLifecycleCallbacks> lifecycleLayerElements;
    /**
     * Keyed by filter id, so a second filter with the same id replaces the first.
     */
    private Map<String, FilterElement> filters;

    // Media storage
    private Set<MediaElement> mediaElements;

    // Key watching storage
    private Set<KeyElement> keyElements;

    // Reference to the animation loop implementation.
    private PXAnimatorLoop animatorLoop;

    // Animator storage
    private Map<PXAnimator, AnimatorRecord> animators;

    /**
     * One composite listener per layer id. Entries appear only in connectAnimations, so hasGesture
     * is false for every layer until that has run.
     */
    private Map<String, CompositeOnTouchListener> onTouchListeners;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * The null check and the creation both run under the class lock, so two threads cannot each
     * build an instance.
     */
    public static AnimationManager getInstance() {
        synchronized (AnimationManager.class) {
            if (instance == null) {
                instance = new AnimationManager();
            }
        }
        return instance;
    }

    private AnimationManager() {
        allGestures = new LinkedHashSet<GestureElement>();
        layerViews = new HashMap<String, WeakReference<View>>();
        layerElements = new HashMap<String, LayerElement>();
        lifecycleLayerElements = new LinkedHashSet<Application.ActivityLifecycleCallbacks>();
        filters = new HashMap<String, FilterElement>();
        mediaElements = new LinkedHashSet<MediaElement>();
        keyElements = new LinkedHashSet<KeyElement>();
        // The factory supplies the time-based loop implementation.
        animatorLoop = PXAnimatorLoopFactory.create();
        animators = new HashMap<PXAnimator, AnimatorRecord>();
        onTouchListeners = new HashMap<String, CompositeOnTouchListener>();

        lifecycleCallbacks = new PrototypeLifecycleCallbacks();
    }

    public Application.ActivityLifecycleCallbacks getPrototypeLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public void addGesture(GestureElement gesture) {
        if (gesture != null) {
            allGestures.add(gesture);
        }
    }

    /**
     * The view must be non-null, since it is tagged with its id so that getOppositeSide and
     * isBackSide can map a view back to its element. A null element registers only the view.
     * Adding the same id again replaces the stored view and element.
     */
    public void addLayer(String id, LayerElement element, View view) {
        layerViews.put(id, new WeakReference<View>(view));
        view.setTag(R.id.layer_id_tag, id);
        if (element != null) {
            layerElements.put(id, element);
            if (element instanceof Application.ActivityLifecycleCallbacks) {
                lifecycleLayerElements.add((Application.ActivityLifecycleCallbacks) element);
            }
        }
    }

    public void addFilter(FilterElement filter) {
        if (filter != null) {
            filters.put(filter.getId(), filter);
        }
    }

    public void addMediaElement(MediaElement mediaElement) {
        if (mediaElement != null) {
            mediaElements.add(mediaElement);
        }
    }

    public void addKeyElement(KeyElement element) {
        if (element != null) {
            keyElements.add(element);
        }
    }

    public View getLayer(String id) {
        WeakReference<View> viewRef = layerViews.get(id);
        return viewRef != null
                ? viewRef.get()
                : null;
    }

    public LayerElement getLayerElement(String id) {
        return layerElements.get(id);
    }

    /**
     * The order follows HashMap key order, not registration order. An entry is null when that id's
     * view has been collected, because each weak reference is resolved as is.
     */
    public List<View> getLayers() {
        List<View> views = new ArrayList<View>();
        Set<String> ids = layerViews.keySet();
        for (String id : ids) {
            views.add(getLayer(id));
        }
        return views;
    }

    /**
     * Reads the view's layer id tag, finds the registered element, and returns the view registered
     * under that element's opposite layer id. The result is null when the view has no element, the
     * element has no opposite id, or the opposite view is missing or collected.
     */
    public View getOppositeSide(View view) {
        View retVal = null;
        String layerId = (String) view.getTag(R.id.layer_id_tag);
        LayerElement element = layerElements.get(layerId);
        if (element != null) {
            String backId = element.getOppositeLayerId();
            if (backId != null) {
                retVal = getLayer(backId);
            }
        }
        return retVal;
    }

    /**
     * Returns the first match in registration order. A gesture with a null layer never matches
     * here, although connectAnimations binds such gestures to the screen layer.
     */
    public GestureElement getGesture(GestureElement.GestureType gestureType, String layerId) {
        if (gestureType == null || layerId == null) {
            return null;
        }

        for (GestureElement element : allGestures) {
            if (element.getType() == gestureType && layerId.equals(element.getLayer())) {
                return element;
            }
        }
        return null;
    }

    public FilterElement getFilter(String id) {
        return filters.get(id);
    }

    /**
     * A view with no registered element counts as a front side.
     */
    public boolean isBackSide(View view) {
        String layerId = (String) view.getTag(R.id.layer_id_tag);
        LayerElement element = layerElements.get(layerId);
        return element != null
                ? element.isBackSide()
                : false;
    }

    public boolean hasGesture(String layerId) {
        return layerId != null
                ? onTouchListeners.containsKey(layerId)
                : false;
    }

    /**
     * Call this after every layer and gesture has been added, because gestures whose layer view is
     * unregistered or already collected are skipped and stay unbound. A gesture with no layer
     * attaches to the screen layer. Several gestures on one layer share a single composite
     * listener, which the gesture receives through setView.
     */
    public void connectAnimations(ProtostyleRootElement root) {
        for (GestureElement gesture : allGestures) {
            String layerId = gesture.getLayer();
            if (layerId == null) {
                layerId = ProtostyleRootElement.SCREEN_ID;
            }

            WeakReference<View> viewRef = layerViews.get(layerId);
            if (viewRef != null) {
                View view = viewRef.get();
                if (view != null) {
                    // Create a new touch listener (or reuse the existing one)
                    // and add the gesture.
                    CompositeOnTouchListener listener = onTouchListeners.get(layerId);
                    if (listener == null) {
                        listener = new CompositeOnTouchListener();
                        onTouchListeners.put(layerId, listener);
                    }
                    listener.add(gesture);
                    gesture.setView(view, listener);
                }
            }
        }

        // Add the media elements as listeners.
        for (MediaElement mediaElement : mediaElements) {
            // A media element whose referenced layer is missing, or is not a media layer, stays
            // unconnected.
            LayerElement layer = getLayerElement(mediaElement.getMediaLayerRef());
            if (layer instanceof MediaLayerElement) {
                ((MediaLayerElement) layer).addMediaListener(mediaElement);
            }
        }

        // Start executing any 'load' handlers.
        if (root != null) {
            // The task collects the root's direct OnElement children on a background thread and
            // fires the load event on the UI thread in onPostExecute. A null root fires nothing.
            new RunLoadEventsTask().execute(root);
        }
    }

    /**
     * The animation is always added to the loop on the main thread: directly when the caller is
     * already on it, and otherwise posted to the main looper, so the add happens later.
     */
    public void runAnimation(final PXAnimator anim) {
        if (PXUtil.isUiThread()) {
            animatorLoop.addAnimation(anim);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    animatorLoop.addAnimation(anim);
                }
            });
        }
    }

    /**
     * The loop drops each commit once it has run, so this must be called again for every frame
     * that needs a commit.
     */
    public void registerForFrameCommits(PXFrameCommit commit) {
        animatorLoop.addFrameCommit(commit);
    }

    /**
     * The animator is recorded with its layer and property so conflicts can be found later. It is
     * not started here; pass it to runAnimation.
     */
    public PXAnimator createAnimator(long durationMs, long delayMs, String layerRef,
                                     String animatedProperty) {

        PXAnimator animator = new PXAnimator(durationMs, delayMs);

        registerAnimator(animator, layerRef, animatedProperty);

        return animator;
    }

    /**
     * Only animators on the same layer that are about to start or started, and not ended, are
     * checked. Example: a prioritized animator on X ends a started animator on LEFT for the same
     * layer, because both names are in the X list, but not one on Y. An animator on CENTER
     * conflicts with either. A conflicting animator that is only about to start is left running.
     */
    public void endConflictingAnimators(PXAnimator prioritizedAnimator, String layerRef,
                                        String animatedProperty) {
        List<AnimatorRecord> activeAnimators = activeAnimatorsForLayer(layerRef);
        if (!CollectionUtil.isEmpty(activeAnimators)) {
            for (AnimatorRecord anim : activeAnimators) {
                if (anim.animator != null) {
                    /*
                     * End the animator IF it's not the one that will be responsible
                     * for setting the property on the target's layer AND the target
                     * animated property is the same as the anim's, or both are
                     * positional properties on the same axis.
                     */
                    boolean doEnd = !ObjectUtil.areEqual(prioritizedAnimator, anim.animator)
                            && (ObjectUtil.areEqual(animatedProperty, anim.animatedProperty)
                            || (X_POSITIONAL_PROPERTIES.contains(animatedProperty)
                            && X_POSITIONAL_PROPERTIES.contains(anim.animatedProperty))
                            || (Y_POSITIONAL_PROPERTIES.contains(animatedProperty)
                            && Y_POSITIONAL_PROPERTIES.contains(anim.animatedProperty)));
                    if (doEnd) {
                        if (anim.animator.isStarted()) {
                            anim.animator.end();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when some running gesture on that layer reports that the property matches. Null
     * arguments give false without scanning.
     */
    public boolean hasGestureRunning(String layerId, String animatedProperty) {
        if (layerId == null || animatedProperty == null) {
            return false;
        }

        for (GestureElement gesture : allGestures) {
            if (gesture.isRunning() && layerId.equals(gesture.getLayer())
                    && gesture.isPropertyMatching(animatedProperty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each recorded animator that has not ended gets end() first, which fires its end event, and
     * only then has its listeners removed, so those listeners still see the end. Composite
     * listeners are emptied before the map is cleared, so views still holding them stop
     * dispatching to the old gestures.
     */
    public synchronized void reset() {
        // End any active animators.
        for (PXAnimator animator : animators.keySet()) {
            if (!animator.isEnded()) {
                animator.end();
            }
            animator.removeAllListeners();
        }

        animators.clear();

        if (allGestures != null) {
            allGestures.clear();
        }
        if (layerViews != null) {
            layerViews.clear();
        }
        if (layerElements != null) {
            layerElements.clear();
        }
        if (mediaElements != null) {
            mediaElements.clear();
        }
        if (keyElements != null) {
            keyElements.clear();
        }
        if (filters != null) {
            filters.clear();
        }
        if (lifecycleLayerElements != null) {
            lifecycleLayerElements.clear();
        }
        for (CompositeOnTouchListener listener : onTouchListeners.values()) {
            listener.clear();
        }
        onTouchListeners.clear();
    }

    /**
     * Every key element receives the event, even after one has handled it. The result is true if
     * any of them handled it; onKey below works the same way.
     */
    public boolean onGenericMotion(MotionEvent event) {
        boolean handled = false;
        for (KeyElement element : keyElements) {
            if (element.onGenericMotion(event)) {
                handled = true;
            }
        }
        return handled;
    }

    public boolean onKey(KeyEvent event) {
        boolean handled = false;
        for (KeyElement element : keyElements) {
            if (element.onKey(event)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Keyed by the animator itself, so registering the same animator twice keeps only the latest
     * layer and property. Records are removed only by reset.
     */
    private void registerAnimator(PXAnimator animator, String layerRef, String animatedProperty) {
        animators.put(animator, new AnimatorRecord(animator, layerRef, animatedProperty));
    }

    /**
     * Holds the animators map's lock while scanning. Returns the records on the given layer whose
     * animator isActive, meaning about to start or started and not yet ended.
     */
    private List<AnimatorRecord> activeAnimatorsForLayer(String layerRef) {
        List<AnimatorRecord> layerAnimators = new ArrayList<AnimatorRecord>();
        synchronized (animators) {
            for (AnimatorRecord rec : animators.values()) {
                if (ObjectUtil.areEqual(rec.layerRef, layerRef)) {
                    PXAnimator anim = rec.animator;
                    if (anim != null && anim.isActive()) {
                        layerAnimators.add(rec);
                    }
                }
            }
        }

        return layerAnimators;
    }

    /**
     * Links an animator to the layer and property it drives, for the conflict checks.
     */
    private static class AnimatorRecord {
        public PXAnimator animator;
        public String layerRef;
        public String animatedProperty;

        public AnimatorRecord(PXAnimator animator, String layerRef, String animatedProperty) {
            this.animator = animator;
            this.layerRef = layerRef;
            this.animatedProperty = animatedProperty;
        }
    }

    /**
     * Forwards resumed, paused, stopped, save-state and destroyed events to the lifecycle layer
     * elements, but only for PrototypeActivity instances. Created and started events are ignored
     * for every activity.
     */
    private class PrototypeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Ignore.
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Ignore.
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof PrototypeActivity) {
                for (Application.ActivityLifecycleCallbacks element : lifecycleLayerElements) {
                    element.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof PrototypeActivity) {
                for (Application.ActivityLifecycleCallbacks element : lifecycleLayerElements) {
                    element.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof PrototypeActivity) {
                for (Application.ActivityLifecycleCallbacks element : lifecycleLayerElements) {
                    element.onActivityStopped(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (activity instanceof PrototypeActivity) {
                for (Application.ActivityLifecycleCallbacks element : lifecycleLayerElements) {
                    element.onActivitySaveInstanceState(activity, outState);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof PrototypeActivity) {
                for (Application.ActivityLifecycleCallbacks element : lifecycleLayerElements) {
                    element.onActivityDestroyed(activity);
                }
            }
        }
    }

    private class RunLoadEventsTask extends AsyncTask<ProtostyleRootElement, Void, List<OnElement>> {

        @Override
        protected List<OnElement> doInBackground(ProtostyleRootElement... params) {
            List<OnElement> loadEvents;
            // With no parameters the result is an empty list, so onPostExecute fires nothing.
            if (params != null && params.length != 0) {
                loadEvents = new ArrayList<OnElement>();
                List<ProtostyleElement> children = params[0].getChildren();
                for (ProtostyleElement child : children) {
                    if (child instanceof OnElement) {
                        loadEvents.add((OnElement) child);
                    }
                }
            } else {
                loadEvents = Collections.emptyList();
            }
            return loadEvents;
        }

        @Override
        protected void onPostExecute(List<OnElement> result) {
            // Runs on the UI thread, in the children's order.
            for (OnElement element : result) {
                element.onEvent(LOAD_EVENT, null);
            }
        }
    }

    /**
     * Lets several gestures share the single touch listener slot on one view.
     */
    private class CompositeOnTouchListener implements View.OnTouchListener {

        private Set<View.OnTouchListener> listeners = new LinkedHashSet<View.OnTouchListener>();

        public CompositeOnTouchListener() {
        }

        public void add(View.OnTouchListener listener) {
            listeners.add(listener);
        }

        public void clear() {
            listeners.clear();
        }

        /**
         * Every added listener is called in insertion order. Because |= does not short-circuit,
         * later listeners still receive the event after one returns true. The touch counts as
         * consumed if any listener consumed it.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            for (View.OnTouchListener listener : listeners) {
                result |= listener.onTouch(v, event);
            }
            return result;
        }
    }
}
