/*
 * Relays scroll events from a PrototypeScrollView to this element's handlers. setView subscribes
 * to the view's begin, move, end and release events. onEvent then passes each event to the direct
 * <On> children, registers the view's property handler for a frame commit, and on "end" resets
 * every ChooseElement below this element. Touches go straight to the view's own onTouchEvent, so
 * the view does the scrolling itself.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.ChooseElement;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.view.PrototypeScrollView;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import java.util.List;

public class ScrollGestureElement extends GestureElement implements EventListener {
    
    // === Class Members === //
    
    public final static String ELEMENT_NAME = GestureType.SCROLL.elementName();

    // === Methods === //
    
    public ScrollGestureElement(Context context, String id, String refId, String bounds) {
        // No gestureDetector is created; events come from the scroll view's listeners instead.
        super(context, id, refId, bounds, GestureType.SCROLL);
    }
    
    @Override
    public void onEvent(String event, Object source) {
        // Call any nested <On> elements
        List<ProtostyleElement> children = getChildren();

        // Only direct children are notified, each with a null source.
        for(ProtostyleElement child : children) {
            if(child instanceof OnElement) {
                ((OnElement) child).onEvent(event, null);
            }
        }

        // Register with the animation manager for a frame commit for this view
        View view = getView();

        if(view != null) {
            // Registration happens after the handlers run, on every event, not only on "end".
            AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView(view));
        }

        // The search covers all descendants, not just direct children.
        if("end".equals(event)) {
            // Reset choose elements on the end event.
            List<ProtostyleElement> chooseElements = ElementUtil.getDescendantsOfType(this, ChooseElement.class);
            
            for (ProtostyleElement element : chooseElements) {
                ((ChooseElement) element).reset();
            }
        }
    }
    
    // === OnTouchListener === //

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // No gesture detector is consulted; the view's own handling decides whether the touch is
        // consumed.
        return v.onTouchEvent(event);
    }
    
    @Override
    public void setView(View view, View.OnTouchListener listener) {
        super.setView(view, listener);
        
        // Views of any other type get no listeners, so this element is not subscribed to their
        // events.
        if(view instanceof PrototypeScrollView) {
            PrototypeScrollView scrollView = (PrototypeScrollView) view;
            
            scrollView.addEventListener(this, "begin");
            scrollView.addEventListener(this, "move");
            scrollView.addEventListener(this, "end");
            scrollView.addEventListener(this, "release");
        }
    }

    // === Save/Load === //

    public static ScrollGestureElement loadData(Context context, DataMap data) {

        // Get the id
        String id = data.getString(ID);

        // Get the references
        String ref = data.getString(REF);

        // Create the bounds expression
        String bounds = data.getString(BOUNDS);

        // Create the scroll element
        return new ScrollGestureElement(context, id, ref, bounds);
    }
}
