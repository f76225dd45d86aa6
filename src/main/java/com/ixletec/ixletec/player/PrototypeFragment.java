package com.ixletec.ixletec.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Shows the prototype's view, centred in a FrameLayout that fills the fragment container. Unlike a
 * RelativeLayout it keeps a prototype larger than the screen at its size, for scaling to fit.
 */
public class PrototypeFragment extends Fragment {

    public WeakReference<View> prototypeViewRef;
    public WeakReference<ViewGroup> containerRef;

    public PrototypeFragment() {
    }

    public PrototypeFragment(WeakReference<View> prototypeViewRef) {
        this.prototypeViewRef = prototypeViewRef;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FrameLayout container = new FrameLayout(inflater.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.containerRef = new WeakReference<ViewGroup>(container);
        View view = this.prototypeViewRef != null ? this.prototypeViewRef.get() : null;
        if (view != null) {
            replacePrototypeView(container, view);
        }
        return container;
    }

    /**
     * Moves the view from its old parent into the container, in place of what the container held.
     */
    public static void replacePrototypeView(ViewGroup container, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        container.addView(view, new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER));
    }
}
