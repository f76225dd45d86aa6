/*
 * Collects pending visual property changes for one Android view and applies them together when
 * commit runs on the UI thread. Each setter called off the UI thread posts itself as a message to
 * the main looper and runs again there. On the UI thread a setter stores the value and raises that
 * property's flag. Commit applies every flagged property in a fixed order. When AnimationManager
 * pairs the view with an opposite side, commit copies position, rotation, scale and anchor onto
 * that side and swaps which side is visible when a 3D rotation turns the front away. It then
 * records the view's position in a four-slot ring that the speed and velocity getters read, and
 * clears all flags.
 */
package com.ixletec.protostyle.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixletec.protostyle.R;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXFrameCommit;
import com.ixletec.protostyle.util.ColorUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ViewUtil;

import java.util.List;

/**
 * Works both as the Handler that carries off-thread calls to the main thread and as the per-frame
 * commit target; commit(long) is the PXFrameCommit entry point.
 */
public class ViewPropertyHandler extends Handler implements PXFrameCommit {

    /**
     * The view this handler drives; each setter reads it and commit writes it, and both do so only
     * on the UI thread.
     */
    private View view;

    // multithreading update data
    private float x;
    /**
     * Pending values, written only on the UI thread because off-thread calls arrive as messages.
     * They are not reset by commit, so width and height keep their last set value and the
     * image-matrix step in commit can read them after their flags are cleared.
     */
    private float y;
    private float opacity;
    private float rotation;
    private float rotationX;
    private float rotationY;
    private float scaleX;
    private float scaleY;
    private float anchorX;
    private float anchorY;
    private int width;
    private int height;
    private int contentX;
    private int contentY;
    private float hue;
    private float saturation;
    private float brightness;
    private int color;
    private int contentWidth;
    private int contentHeight;
    private String backgroundFill;
    private float backgroundAlignX;
    private float backgroundAlignY;

    /**
     * One flag per pending value. A setter raises it, commit applies only flagged properties, and
     * the end of commit clears every flag at once.
     */
    private boolean opacityNeedsUpdate;
    private boolean xNeedsUpdate;
    private boolean yNeedsUpdate;
    private boolean contentXNeedsUpdate;
    private boolean contentYNeedsUpdate;
    private boolean rotationNeedsUpdate;
    private boolean rotationXNeedsUpdate;
    private boolean rotationYNeedsUpdate;
    private boolean scaleXNeedsUpdate;
    private boolean scaleYNeedsUpdate;
    private boolean heightNeedsUpdate;
    private boolean widthNeedsUpdate;
    private boolean colorNeedsUpdate;
    private boolean brightnessNeedsUpdate;
    private boolean hueNeedsUpdate;
    private boolean saturationNeedsUpdate;
    private boolean contentHeightNeedsUpdate;
    private boolean contentWidthNeedsUpdate;
    private boolean backgroundFillNeedsUpdate;
    private boolean backgroundAlignXNeedsUpdate;
    private boolean backgroundAlignYNeedsUpdate;
    private boolean anchorXNeedsUpdate;
    private boolean anchorYNeedsUpdate;

    /**
     * Position sample taken after a commit. It is an inner class because fill reads the enclosing
     * handler's view.
     */
    public class ViewPropertyHistoryEntry {
        public long timestamp;
        public float x;
        public float y;

        /**
         * Captures the view's position as it stands after the commit that calls updateHistory.
         */
        public void fill(long timestamp) {
            this.timestamp = timestamp;
            this.x = view.getX();
            this.y = view.getY();
        }
    }

    /**
     * Slot of the newest entry in the ring. updateHistory advances it before filling, so after
     * initHistory slot 0 holds only the never-filled defaults.
     */
    private int historyIndex;
    private ViewPropertyHistoryEntry[] history;
    private static final int HISTORY_SIZE = 4;
    /**
     * The velocity getters compare the newest entry with the one two slots back, skipping the
     * entry in between.
     */
    private static final int VELOCITY_HISTORY_INDEX = -2;

    /**
     * Message codes for handleMessage. Float and String values travel boxed in msg.obj, and int
     * values travel in msg.arg1.
     */
    static final int SET_ROTATION = 2;
    static final int SET_SCALE = 3;
    static final int SET_X = 4;
    static final int SET_Y = 5;
    static final int SET_WIDTH = 6;
    static final int SET_HEIGHT = 7;
    static final int SET_OPACITY = 8;
    static final int SET_HUE = 10;
    static final int SET_SATURATION = 11;
    static final int SET_BRIGHTNESS = 12;
    static final int SET_COLOR = 13;
    static final int SET_SCALE_X = 14;
    static final int SET_SCALE_Y = 15;
    static final int SET_ROTATION_X = 16;
    static final int SET_ROTATION_Y = 17;
    static final int SET_CONTENT_X = 18;
    static final int SET_CONTENT_Y = 19;
    static final int SET_CONTENT_WIDTH = 20;
    static final int SET_CONTENT_HEIGHT = 21;
    static final int SET_BACKGROUND_FILL = 22;
    static final int SET_BACKGROUND_ALIGN_X = 23;
    static final int SET_BACKGROUND_ALIGN_Y = 24;
    static final int SET_ANCHOR_X = 25;
    static final int SET_ANCHOR_Y = 26;

    /**
     * The commit code carries its timestamp as a Long in msg.obj.
     */
    static final int COMMIT = 27;

    private static final double FPS = 60f;
    // Frames per millisecond
    private static final double FPMS = FPS/1000d;
    /**
     * Number of frames after the last sample within which calcVelocity still reports motion.
     */
    private static final double MAX_INACTIVE_FRAMES = 3d;

    /**
     * Returns the one handler cached in the view's tag, so repeated calls for the same view share
     * pending state and history. A null view gives null.
     */
    public static ViewPropertyHandler ofView(View view) {
        if (view == null) {
            return null;
        }
        // Any tag value that is not a ViewPropertyHandler is replaced by a new handler.
        Object handlerObj = view.getTag(R.id.view_updater_tag);
        if (handlerObj instanceof ViewPropertyHandler) {
            return (ViewPropertyHandler)handlerObj;
        }
        else {
            ViewPropertyHandler handler = new ViewPropertyHandler(view);
            view.setTag(R.id.view_updater_tag, handler);
            return handler;
        }
    }

    public ViewPropertyHandler(View view) {
        // Bound to the main looper, so every message posted by the off-thread branches is handled
        // on the UI thread, where the same setter then takes its UI-thread branch.
        super(Looper.getMainLooper());
        this.view = view;
        initHistory();
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the main looper and turns each posted code back into the matching setter or
        // commit call. Because posted messages are handled in order, a commit posted after some
        // setters applies their values.
        switch (msg.what) {
            // setter cases
            case SET_ROTATION:
                setRotation((Float)msg.obj);
                break;
            case SET_SCALE:
                setScale((Float)msg.obj);
                break;
            case SET_X:
                setX((Float)msg.obj);
                break;
            case SET_Y:
                setY((Float)msg.obj);
                break;
            case SET_OPACITY:
                setOpacity((Float)msg.obj);
                break;
            case SET_WIDTH:
                setWidth(msg.arg1);
                break;
            case SET_HEIGHT:
                setHeight(msg.arg1);
                break;
            case SET_CONTENT_WIDTH:
                setContentWidth(msg.arg1);
                break;
            case SET_CONTENT_HEIGHT:
                setContentHeight(msg.arg1);
                break;
            case SET_HUE:
                setHue((Float)msg.obj);
                break;
            case SET_SATURATION:
                setSaturation((Float)msg.obj);
                break;
            case SET_BRIGHTNESS:
                setBrightness((Float)msg.obj);
                break;
            case SET_COLOR:
                setColor(msg.arg1);
                break;
            case SET_BACKGROUND_FILL:
                setBackgroundFill((String)msg.obj);
                break;
            case SET_BACKGROUND_ALIGN_X:
                setBackgroundAlignX((Float)msg.obj);
                break;
            case SET_BACKGROUND_ALIGN_Y:
                setBackgroundAlignY((Float)msg.obj);
                break;
            case SET_SCALE_X:
                setScaleX((Float)msg.obj);
                break;
            case SET_SCALE_Y:
                setScaleY((Float)msg.obj);
                break;
            case SET_ROTATION_X:
                setRotationX((Float)msg.obj);
                break;
            case SET_ROTATION_Y:
                setRotationY((Float)msg.obj);
                break;
            case SET_CONTENT_X:
                setContentX(msg.arg1);
                break;
            case SET_CONTENT_Y:
                setContentY(msg.arg1);
                break;
            case SET_ANCHOR_X:
                setAnchorX((Float)msg.obj);
                break;
            case SET_ANCHOR_Y:
                setAnchorY((Float)msg.obj);
                break;
            // commit(long) always posts a Long, so the null branch only serves COMMIT messages
            // sent without a timestamp, which then use the time of handling.
            case COMMIT:
                if(msg.obj != null) {
                    commit((Long)msg.obj);
                }
                else {
                    commit();
                }
                break;
            // Unknown codes go to the base Handler.
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Pattern shared by every setter: on the UI thread, store the value and raise the flag;
     * otherwise post the value and return without waiting.
     */
    public void setRotation(float rotation) {
        if(PXUtil.isUiThread()){
            // Compared with the view's current rotation, not the pending one. A call that matches
            // the view therefore changes nothing and leaves any earlier pending value and its flag
            // in place.
            if(rotation != view.getRotation()){
                this.rotation = rotation;
                this.rotationNeedsUpdate = true;
            }
        }
        else{
            // The float is boxed into msg.obj and unboxed by the SET_ROTATION case.
            sendMessage(obtainMessage(SET_ROTATION, Float.valueOf(rotation)));
        }
    }

    public void setRotationX(float rotation) {
        if(PXUtil.isUiThread()) {
            if(rotation != view.getRotationX()){
                this.rotationX = rotation;
                this.rotationXNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_ROTATION_X, Float.valueOf(rotation)));
        }
    }

    public void setRotationY(float rotation) {
        if(PXUtil.isUiThread()) {
            if(rotation != view.getRotationY()){
                this.rotationY = rotation;
                this.rotationYNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_ROTATION_Y, Float.valueOf(rotation)));
        }
    }

    /**
     * Sets both axes to one factor, checking each axis against the view on its own. For example,
     * with a view at scaleX 1 and scaleY 2, a call with 1 flags only Y.
     */
    public void setScale(float scale) {
        if(PXUtil.isUiThread()) {
            if(scale != view.getScaleX()){
                this.scaleX = scale;
                this.scaleXNeedsUpdate = true;
            }
            if(scale != view.getScaleY()){
                this.scaleY = scale;
                this.scaleYNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_SCALE, Float.valueOf(scale)));
        }
    }

    public void setScaleX(float scale) {
        if(PXUtil.isUiThread()) {
            if(scale != view.getScaleX()){
                this.scaleX = scale;
                this.scaleXNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_SCALE_X, Float.valueOf(scale)));
        }
    }

    public void setScaleY(float scale) {
        if(PXUtil.isUiThread()) {
            if(scale != view.getScaleY()){
                this.scaleY = scale;
                this.scaleYNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_SCALE_Y, Float.valueOf(scale)));
        }
    }

    public void setOpacity(float opacity) {
        if(PXUtil.isUiThread()) {
            if(opacity != view.getAlpha()){
                this.opacity = opacity;
                this.opacityNeedsUpdate = true;
            }
        }
        else {
            sendMessage(obtainMessage(SET_OPACITY, Float.valueOf(opacity)));
        }
    }

    /**
     * Unlike the other setters, this also moves the view right away. The flag remains set, so
     * commit later repositions the front side and aligns the back side to it.
     */
    public void setX(float x) {
        if(PXUtil.isUiThread()){
            if(view.getX() != x) {
                this.x = x;
                this.xNeedsUpdate = true;
                view.setX(this.x);
            }
        }
        else{
            sendMessage(obtainMessage(SET_X, Float.valueOf(x)));
        }
    }

    public void setY(float y) {
        if(PXUtil.isUiThread()){
            if(view.getY() != y) {
                this.y = y;
                this.yNeedsUpdate = true;
                view.setY(this.y);
            }
        }
        else{
            sendMessage(obtainMessage(SET_Y, Float.valueOf(y)));
        }
    }

    /**
     * Has no equality check, so every call flags the scroll offset. Commit casts the view to
     * TwoDScrollView when this flag is set, so it is meant only for views of that type.
     */
    public void setContentX(int x) {
        if(PXUtil.isUiThread()){
            this.contentX = x;
            this.contentXNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_CONTENT_X, x, 0));
        }
    }

    public void setContentY(int y) {
        if(PXUtil.isUiThread()){
            this.contentY = y;
            this.contentYNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_CONTENT_Y, y, 0));
        }
    }

    /**
     * Stored as a layout-params width and applied with requestLayout at commit. A value of 0 also
     * makes the image-matrix step fall back to the view's measured width.
     */
    public void setWidth(int width) {
        if(PXUtil.isUiThread()){
            this.width = width;
            this.widthNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_WIDTH, width, 0));
        }
    }

    public void setHeight(int height) {
        if(PXUtil.isUiThread()){
            this.height = height;
            this.heightNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_HEIGHT, height, 0));
        }
    }

    public void setContentWidth(int width) {
        if(PXUtil.isUiThread()){
            this.contentWidth = width;
            this.contentWidthNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_CONTENT_WIDTH, width, 0));
        }
    }

    public void setContentHeight(int height) {
        if(PXUtil.isUiThread()){
            this.contentHeight = height;
            this.contentHeightNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_CONTENT_HEIGHT, height, 0));
        }
    }

    public void setHue(float hue) {
        if(PXUtil.isUiThread()){
            this.hue = hue;
            this.hueNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_HUE, Float.valueOf(hue)));
        }
    }

    public void setSaturation(float saturation) {
        if(PXUtil.isUiThread()){
            this.saturation = saturation;
            this.saturationNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_SATURATION, Float.valueOf(saturation)));
        }
    }

    public void setBrightness(float brightness) {
        if(PXUtil.isUiThread()){
            this.brightness = brightness;
            this.brightnessNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_BRIGHTNESS, Float.valueOf(brightness)));
        }
    }

    /**
     * The int color travels in msg.arg1 when posted.
     */
    public void setColor(int color) {
        if(PXUtil.isUiThread()){
            this.color = color;
            this.colorNeedsUpdate = true;
        }
        else{
            sendMessage(obtainMessage(SET_COLOR, color, 0));
        }
    }

    /**
     * Read only when the view is a ProtostyleImageView, where ImageFillMode.getMode maps the
     * string to the fill mode of its background image.
     */
    public void setBackgroundFill(String backgroundFill) {
        if(PXUtil.isUiThread()) {
            this.backgroundFill = backgroundFill;
            this.backgroundFillNeedsUpdate = true;
        }
        else {
            sendMessage(obtainMessage(SET_BACKGROUND_FILL, backgroundFill));
        }
    }

    public void setBackgroundAlignX(float backgroundAlignX) {
        if(PXUtil.isUiThread()) {
            this.backgroundAlignX = backgroundAlignX;
            this.backgroundAlignXNeedsUpdate = true;
        }
        else {
            sendMessage(obtainMessage(SET_BACKGROUND_ALIGN_X, Float.valueOf(backgroundAlignX)));
        }
    }

    public void setBackgroundAlignY(float backgroundAlignY) {
        if(PXUtil.isUiThread()) {
            this.backgroundAlignY = backgroundAlignY;
            this.backgroundAlignYNeedsUpdate = true;
        }
        else {
            sendMessage(obtainMessage(SET_BACKGROUND_ALIGN_Y, Float.valueOf(backgroundAlignY)));
        }
    }

    /**
     * A fraction of the width. Commit multiplies it by the side's width to get the pivot.
     */
    public void setAnchorX(float anchorX) {
        if(PXUtil.isUiThread()) {
            this.anchorX = anchorX;
            this.anchorXNeedsUpdate = true;
        }
        else {
            sendMessage(obtainMessage(SET_ANCHOR_X, Float.valueOf(anchorX)));
        }
    }

    public void setAnchorY(float anchorY) {
        if(PXUtil.isUiThread()) {
            this.anchorY = anchorY;
            this.anchorYNeedsUpdate = true;
        }
        else {
            sendMessage(obtainMessage(SET_ANCHOR_Y, Float.valueOf(anchorY)));
        }
    }

    @Override
    public void commit(long atTimestamp) {
        if(PXUtil.isUiThread()) {
            boolean requestLayout = false;
            boolean invalidate = false;
            boolean needsSynchronization = false;
            // May be null when the view has no paired side; every use of the back side is guarded
            // for that case.
            View oppositeSide = AnimationManager.getInstance().getOppositeSide(view);
            View frontSideView, backSideView;

            // frontSideView and backSideView are named by role, so the code below works the same
            // whether this handler belongs to the front or to the back.
            if (AnimationManager.getInstance().isBackSide(view)) {
                frontSideView = oppositeSide;
                backSideView = view;
            } else {
                frontSideView = view;
                backSideView = oppositeSide;
            }

            if(xNeedsUpdate) {
                frontSideView.setX(this.x);
                if (backSideView != null) {
                    // Places the back side so its pivot lands on the same parent point as the
                    // front's pivot. For example, front x 100 with pivot 50 and back pivot 30
                    // gives back x 120, and both pivots sit at 150.
                    backSideView.setX(frontSideView.getX() + frontSideView.getPivotX() - backSideView.getPivotX());
                }
                needsSynchronization = true;
            }
            if(yNeedsUpdate) {
                frontSideView.setY(this.y);
                if (backSideView != null) {
                    backSideView.setY(frontSideView.getY() + frontSideView.getPivotY() - backSideView.getPivotY());
                }
                needsSynchronization = true;
            }

            // Skipped while the user is scrolling. The flag is still cleared at the end, so that
            // offset is dropped rather than kept for a later commit.
            if (contentXNeedsUpdate && !((TwoDScrollView) view).isScrolling()) {
                view.setScrollX(contentX);
                needsSynchronization = true;
            }

            if (contentYNeedsUpdate && !((TwoDScrollView) view).isScrolling()) {
                view.setScrollY(contentY);
                needsSynchronization = true;
            }

            if(rotationNeedsUpdate) {
                view.setRotation(rotation);
                if (oppositeSide != null) {
                    oppositeSide.setRotation(rotation);
                }
                needsSynchronization = true;
            }

            // Rotation values go into tags on both sides before the reversal check, so
            // getRotationXValue and getRotationYValue below already see this commit's angles.
            if(rotationXNeedsUpdate) {
                view.setTag(R.id.rotation_x_tag, rotationX);
                if (oppositeSide != null) {
                    oppositeSide.setTag(R.id.rotation_x_tag, rotationX);
                }
            }

            if(rotationYNeedsUpdate) {
                view.setTag(R.id.rotation_y_tag, rotationY);
                if (oppositeSide != null) {
                    oppositeSide.setTag(R.id.rotation_y_tag, rotationY);
                }
            }

            // Check whether the front side has been rotated into the 90..270 degree range,
            // in which case its back faces the viewer
            boolean isRotationXReversed = false;
            boolean isRotationYReversed = false;
            if (backSideView != null) {
                // The remainder keeps the sign of the angle, and abs folds it. For example, -120
                // gives 120 and counts as reversed; 300 and -300 both give 300 and do not.
                float rotationXAbs = Math.abs(getRotationXValue(frontSideView) % 360);
                float rotationYAbs = Math.abs(getRotationYValue(frontSideView) % 360);

                isRotationXReversed = (rotationXAbs >= 90 && rotationXAbs < 270);
                isRotationYReversed = (rotationYAbs >= 90 && rotationYAbs < 270);
            }

            if(rotationXNeedsUpdate || rotationYNeedsUpdate) {
                if (rotationXNeedsUpdate) {
                    // Also re-applies the Y angle from the view's tag, or 0 when that tag was
                    // never set, so both axes always come from the tags.
                    view.setRotationX(rotationX);
                    view.setRotationY(getRotationYValue(view));

                    needsSynchronization = true;
                }

                if (rotationYNeedsUpdate) {
                    view.setRotationX(getRotationXValue(view));

                    view.setRotationY(rotationY);
                    needsSynchronization = true;
                }

                if (backSideView != null) {
                    if (rotationXNeedsUpdate) {
                        // When X is reversed the back side turns half a turn further. For example,
                        // 120 becomes 300, and 270 becomes 90.
                        float rotationXBack = isRotationXReversed? (rotationX + 180) % 360 : rotationX;
                        oppositeSide.setRotationX(rotationXBack);
                    }

                    if (rotationYNeedsUpdate) {
                        // A reversed Y turns the back side half a turn; otherwise the Y angle is
                        // negated only when X alone is reversed.
                        if (isRotationYReversed) {
                            oppositeSide.setRotationY((rotationY + 180) % 360);
                        } else {
                            float rotationYBack = isRotationXReversed ? -rotationY : rotationY;
                            oppositeSide.setRotationY(rotationYBack);
                        }
                    }

                    // Two reversals cancel, so the front faces the viewer when both flags match.
                    // The swap runs only when the side that should be shown is still transparent,
                    // which keeps it from repeating on every commit.
                    if (isRotationXReversed == isRotationYReversed) {
                        // switching sides back to frontSideView
                        if (frontSideView.getAlpha() == 0f) {
                            // make sure the front side is active and back side is inactive
                            frontSideView.setAlpha(backSideView.getAlpha());
                            // The shown side becomes clickable only if its layer has a gesture;
                            // the hidden side takes the front's alpha, is set transparent and
                            // loses clicks.
                            frontSideView.setClickable(AnimationManager.getInstance().hasGesture((String) frontSideView.getTag(R.id.layer_id_tag)));

                            backSideView.setAlpha(0f);
                            backSideView.setClickable(false);

                            frontSideView.setTag(R.id.view_flipped_tag, false);
                        }
                    } else {
                        // switching sides to backSideView
                        if (frontSideView.getAlpha() != 0f) {
                            // The anchor the front turns about, read from its pivot.
                            float frontAnchorX = frontSideView.getPivotX() / ViewUtil.getWidth(frontSideView);
                            float frontAnchorY = frontSideView.getPivotY() / ViewUtil.getHeight(frontSideView);
                            // opposite anchor if the back is reversed horizontally or front is reversed vertically.
                            float anchorXBack = (isRotationYReversed && !isRotationXReversed ? 1 - frontAnchorX : frontAnchorX);
                            // Mirrors the anchor when only Y is reversed. For example, a front
                            // anchor of 0.25 becomes 0.75, and a back width of 200 gives a pivot
                            // of 150.
                            backSideView.setPivotX(anchorXBack * ViewUtil.getWidth(backSideView));

                            float anchorYBack = (isRotationXReversed && !isRotationYReversed ? 1 - frontAnchorY : frontAnchorY);
                            backSideView.setPivotY(anchorYBack * ViewUtil.getHeight(backSideView));

                            // Realigns the back side after its pivot moves, so the flip turns
                            // about the same parent point.
                            backSideView.setX(frontSideView.getX() + frontSideView.getPivotX() - backSideView.getPivotX());
                            backSideView.setY(frontSideView.getY() + frontSideView.getPivotY() - backSideView.getPivotY());

                            backSideView.setAlpha(frontSideView.getAlpha());
                            backSideView.setClickable(AnimationManager.getInstance().hasGesture((String) backSideView.getTag(R.id.layer_id_tag)));

                            frontSideView.setAlpha(0f);
                            frontSideView.setClickable(false);

                            // Marks the pair as flipped; the opacity step reads this tag to choose
                            // which side gets the new alpha.
                            frontSideView.setTag(R.id.view_flipped_tag, true);
                        }
                    }
                }
            }

            // Read once for this view and reused by the scale and opacity steps, which need the
            // layer's gesture to decide clicks.
            boolean hasGesture = AnimationManager.getInstance().hasGesture((String)view.getTag(R.id.layer_id_tag));

            // A view is clickable only with a gesture, nonzero alpha and both scales above 0. The
            // opposite side gets the same factor but is judged by its own gesture and alpha.
            if(scaleXNeedsUpdate) {
                view.setScaleX(scaleX);
                view.setClickable(hasGesture && view.getAlpha() > 0f && scaleX > 0 && view.getScaleY() > 0);
                if (oppositeSide != null) {
                    oppositeSide.setScaleX(scaleX);

                    boolean hasGestureOnBack = AnimationManager.getInstance().hasGesture((String)oppositeSide.getTag(R.id.layer_id_tag));
                    oppositeSide.setClickable(hasGestureOnBack && oppositeSide.getAlpha() > 0f && scaleX > 0 && oppositeSide.getScaleY() > 0);
                }
                needsSynchronization = true;
            }

            if(scaleYNeedsUpdate) {
                view.setScaleY(scaleY);
                view.setClickable(hasGesture && view.getAlpha() > 0f && scaleY > 0 && view.getScaleX() > 0);
                if (oppositeSide != null) {
                    oppositeSide.setScaleY(scaleY);

                    boolean hasGestureOnBack = AnimationManager.getInstance().hasGesture((String)oppositeSide.getTag(R.id.layer_id_tag));
                    oppositeSide.setClickable(hasGestureOnBack && oppositeSide.getAlpha() > 0f && scaleY > 0 && oppositeSide.getScaleX() > 0);
                }
                needsSynchronization = true;
            }

            // Color changes go through ColorUtil and need a redraw rather than a layout pass.
            if (brightnessNeedsUpdate) {
                ColorUtil.setBrightness(view, brightness);
                needsSynchronization = true;
                invalidate = true;
            }
            if (hueNeedsUpdate) {
                ColorUtil.setHue(view, hue);
                needsSynchronization = true;
                invalidate = true;
            }
            if (saturationNeedsUpdate) {
                ColorUtil.setSaturation(view, saturation);
                needsSynchronization = true;
                invalidate = true;
            }
            if (colorNeedsUpdate) {
                ColorUtil.setColor(view, color);
                needsSynchronization = true;
                invalidate = true;
            }

            // Writes the layout params in place; requestLayout at the end makes the new size take
            // effect.
            if (heightNeedsUpdate) {
                view.getLayoutParams().height = this.height;
                requestLayout = true;
                needsSynchronization = true;
            }

            if (widthNeedsUpdate) {
                view.getLayoutParams().width = this.width;
                requestLayout = true;
                needsSynchronization = true;
            }
            // Background fill and alignment apply to the image view inside a ProtostyleImageView;
            // for other views these flags are simply cleared.
            if(view instanceof  ProtostyleImageView) {
                PXImageView imageView = ((ProtostyleImageView) view).getBackgroundImageView();
                if (backgroundFillNeedsUpdate) {
                    imageView.setFillMode(ImageFillMode.getMode(backgroundFill));
                    needsSynchronization = true;
                }
                if (backgroundAlignXNeedsUpdate) {
                    imageView.setBackgroundAlignX(backgroundAlignX);
                    needsSynchronization = true;
                }
                if (backgroundAlignYNeedsUpdate) {
                    imageView.setBackgroundAlignY(backgroundAlignY);
                    needsSynchronization = true;
                }
                if (imageView.getScaleType() == ImageView.ScaleType.MATRIX && (heightNeedsUpdate || widthNeedsUpdate)) {
                    // A stored size of 0 means never set, so the view's current size is used. For
                    // example, with only height set to 300, the matrix uses view.getWidth() by
                    // 300.
                    int newWidth = width != 0 ? width : view.getWidth();
                    int newHeight = height != 0 ? height : view.getHeight();
                    imageView.updateImageMatrix(newWidth, newHeight, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
                }
            }

            // Content size applies only to a PrototypeScrollView; for any other view the flag is
            // dropped.
            if (contentHeightNeedsUpdate && view instanceof PrototypeScrollView) {
                ((PrototypeScrollView)view).getContentLayoutParams().height = contentHeight;
                requestLayout = true;
                needsSynchronization = true;
            }
            if (contentWidthNeedsUpdate && view instanceof PrototypeScrollView) {
                ((PrototypeScrollView)view).getContentLayoutParams().width = contentWidth;
                requestLayout = true;
                needsSynchronization = true;
            }

            // Runs after the scale step, so the clickability check uses this commit's scale.
            if (opacityNeedsUpdate) {
                View currentSideView = frontSideView;

                // When the pair is flipped the back side takes the alpha; a flipped view with no
                // back side falls back to the view itself.
                if (!this.isViewFlipped(currentSideView)) {
                    currentSideView = frontSideView;
                } else if (backSideView != null) {
                    currentSideView = backSideView;
                } else {
                    currentSideView = view;
                }

                currentSideView.setAlpha(opacity);
                // As with scale, a view scaled to zero on an axis stays unclickable.
                currentSideView.setClickable(hasGesture && opacity > 0f && currentSideView.getScaleX() > 0 && currentSideView.getScaleY() > 0);

                needsSynchronization = true;
                invalidate = true;
            }

            // Runs after the flip step, so a flip in this same commit still used the previous
            // pivots.
            if (anchorXNeedsUpdate || anchorYNeedsUpdate) {
                if (anchorXNeedsUpdate) {
                    // The anchor is a fraction of the side's width. For example, anchor 0.5 and
                    // width 200 give pivot 100.
                    frontSideView.setPivotX(anchorX * ViewUtil.getWidth(frontSideView));
                    needsSynchronization = true;
                }

                if (anchorYNeedsUpdate) {
                    frontSideView.setPivotY(anchorY * ViewUtil.getHeight(frontSideView));
                    needsSynchronization = true;
                }

                if (backSideView != null) {
                    if (anchorXNeedsUpdate) {
                        // opposite anchor if the back is reversed horizontally or front is reversed vertically.
                        float anchorXBack = (isRotationYReversed && !isRotationXReversed ? 1 - anchorX : anchorX);
                        backSideView.setPivotX(anchorXBack * ViewUtil.getWidth(backSideView));
                        // Moving a pivot shifts where the back side turns, so its position is
                        // realigned to the front's pivot just as in the position step.
                        backSideView.setX(frontSideView.getX() + frontSideView.getPivotX() - backSideView.getPivotX());
                    }

                    if (anchorYNeedsUpdate) {
                        float anchorYBack = (isRotationXReversed && !isRotationYReversed ? 1 - anchorY : anchorY);
                        backSideView.setPivotY(anchorYBack * ViewUtil.getHeight(backSideView));
                        backSideView.setY(frontSideView.getY() + frontSideView.getPivotY() - backSideView.getPivotY());
                    }
                }
            }

            // Every step that sets invalidate or requestLayout also sets needsSynchronization, so
            // this guard skips only commits where neither was needed.
            if (needsSynchronization) {
                if (invalidate) {
                    view.invalidate();
                }
                if (requestLayout) {
                    view.requestLayout();
                }
            }

            // The grandparent is checked, so this applies to views placed one container below a
            // PrototypeScrollView.
            ViewParent viewParent = (view.getParent() != null) ? view.getParent().getParent() : null;

            boolean isScrollChildWithUpdatablePosition = (
                (viewParent instanceof PrototypeScrollView && ((PrototypeScrollView)viewParent).getContentSizeMode() == PrototypeScrollView.ContentSizeMode.AUTO) &&
                (xNeedsUpdate || yNeedsUpdate || scaleXNeedsUpdate || scaleYNeedsUpdate || heightNeedsUpdate || widthNeedsUpdate)
            );

            // Only auto-sized scroll views grow, and only when position, scale or size changed in
            // this commit.
            if (isScrollChildWithUpdatablePosition) {
                updateScrollContentBounds((PrototypeScrollView)viewParent);
            }

            // Recorded on every commit, even one with no flags, using the view's position after
            // this commit's changes.
            updateHistory(atTimestamp);

            // Flags are cleared whether or not a step applied, but the stored values remain for
            // later reads.
            xNeedsUpdate = false;
            yNeedsUpdate = false;
            contentXNeedsUpdate = false;
            contentYNeedsUpdate = false;
            rotationNeedsUpdate = false;
            rotationXNeedsUpdate = false;
            rotationYNeedsUpdate = false;
            scaleXNeedsUpdate = false;
            scaleYNeedsUpdate = false;
            opacityNeedsUpdate = false;
            hueNeedsUpdate = false;
            saturationNeedsUpdate = false;
            brightnessNeedsUpdate = false;
            colorNeedsUpdate = false;
            heightNeedsUpdate = false;
            widthNeedsUpdate = false;
            contentHeightNeedsUpdate = false;
            contentWidthNeedsUpdate = false;
            backgroundFillNeedsUpdate = false;
            backgroundAlignXNeedsUpdate = false;
            backgroundAlignYNeedsUpdate = false;
            anchorXNeedsUpdate = false;
            anchorYNeedsUpdate = false;
        }
        else{
            // The timestamp is taken now and carried as a Long, so the history entry gets the
            // caller's time rather than the time of handling.
            sendMessage(obtainMessage(COMMIT, Long.valueOf(atTimestamp)));
        }
    }

    /**
     * Uses the animation clock; off the UI thread this still posts with the time of this call.
     */
    public void commit(){
        commit(AnimationUtils.currentAnimationTimeMillis());
    }

    /**
     * Gets the flat speed, computed from the two most recent history entries.
     *
     * @return the magnitude of the combined x and y velocity
     */
    public double getSpeed() {
        long timeStamp = AnimationUtils.currentAnimationTimeMillis();
        ViewPropertyHistoryEntry lastLastEntry = this.getHistoryAtOffset(VELOCITY_HISTORY_INDEX);
        // The newest sample, compared with the one two slots back. For example, velocities of 300
        // and 400 give a speed of 500.
        ViewPropertyHistoryEntry lastEntry = this.history[this.historyIndex];

        double xSpeed = this.getVelocityX(timeStamp, lastLastEntry, lastEntry);
        double ySpeed = this.getVelocityY(timeStamp, lastLastEntry, lastEntry);

        // Return hypotenuse of the two speeds to determine flat speed
        return Math.sqrt((xSpeed * xSpeed) + (ySpeed * ySpeed));
    }

    /**
     * Compares the newest history entry with the one two slots back, measured at the current
     * animation time.
     */
    public double getVelocityX() {
        long timeStamp = AnimationUtils.currentAnimationTimeMillis();
        ViewPropertyHistoryEntry lastLastEntry = this.getHistoryAtOffset(VELOCITY_HISTORY_INDEX);
        ViewPropertyHistoryEntry lastEntry = this.history[this.historyIndex];

        return this.getVelocityX(timeStamp, lastLastEntry, lastEntry);
    }

    /**
     * Slots never filled have timestamp 0, so the time gap fails the under-100 ms bound and the
     * velocity stays 0 until real samples fill both slots.
     */
    public double getVelocityX(long timeStamp, ViewPropertyHistoryEntry lastLastEntry, ViewPropertyHistoryEntry lastEntry) {

        // X delta
        double delta = lastEntry.x - lastLastEntry.x;
        // X velocity per second
        double vX = calcVelocity(lastLastEntry.timestamp, lastEntry.timestamp, timeStamp, delta);

        // Convert units
        if (vX != 0) {
            // A zero velocity skips conversion; any other value goes through PXUtil.convertUnits
            // with arguments 0 and 1, after the float cast.
            vX = PXUtil.convertUnits((float)vX, 0, 1);
        }

        return vX;
    }

    public double getVelocityY() {
        long timeStamp = AnimationUtils.currentAnimationTimeMillis();
        ViewPropertyHistoryEntry lastLastEntry = this.getHistoryAtOffset(VELOCITY_HISTORY_INDEX);
        ViewPropertyHistoryEntry lastEntry = this.history[this.historyIndex];

        return getVelocityY(timeStamp, lastLastEntry, lastEntry);
    }

    /**
     * Same calculation as getVelocityX, applied to y.
     */
    public double getVelocityY(long timeStamp, ViewPropertyHistoryEntry lastLastEntry, ViewPropertyHistoryEntry lastEntry) {
        // Y delta
        double delta = lastEntry.y - lastLastEntry.y;
        // Y velocity per second
        double vY = calcVelocity(lastLastEntry.timestamp, lastEntry.timestamp, timeStamp, delta);

        // Convert units
        if (vY != 0) {
            vY = PXUtil.convertUnits((float)vY, 0, 1);
        }

        return vY;
    }

    private double calcVelocity(long startTime, long endTime, long timestamp, double delta) {
        double diffT = endTime - startTime;
        double velocity = 0;

        // Only report a velocity if the last move happened within the last 50ms and the
        // two entries are less than 100ms apart.
        boolean isRecent = timestamp - endTime < MAX_INACTIVE_FRAMES * 1000 / FPS;
        // The recency bound, MAX_INACTIVE_FRAMES (3) frames at 60 fps, is 50 ms. Requiring diffT above
        // 0 also guards the division.
        boolean isTimeConsistent = (diffT > 0 && diffT < 100);
        if (isRecent && isTimeConsistent) {
            // For example, samples at 1000 ms (x 10) and 1032 ms (x 42), read at 1040, give 32 /
            // 32 = 1 per ms, or 1000 per second. Read at 1100, the 68 ms gap fails the recency
            // bound and the result is 0.
            double vT = delta / diffT;
            // Get velocity in per second
            velocity = vT * 1000;
        }

        return velocity;
    }

    /**
     * Makes the content area of an auto-sized scroll view large enough to hold every child as
     * transformed, never smaller than the scroll view itself.
     */
    private void updateScrollContentBounds(PrototypeScrollView scrollView) {
        // Starting from the scroll view's own size keeps the content at least viewport-sized even
        // when children shrink.
        Rect contentRect = new Rect(0, 0, scrollView.getWidth(), scrollView.getHeight());
        List<View> scrollViewChildren = scrollView.getChildren();

        for (View v : scrollViewChildren) {
            // Maps each child's local bounds through its transformation matrix, so scale and
            // rotation widen or narrow its box before the union.
            Matrix scrollChildMatrix = v.getMatrix();
            int vWidth = ViewUtil.getWidth(v);
            int vHeight = ViewUtil.getHeight(v);

            RectF scrollChildRect = new RectF(0, 0, vWidth, vHeight);
            scrollChildMatrix.mapRect(scrollChildRect);

            contentRect.union((int)scrollChildRect.left, (int)scrollChildRect.top, (int)scrollChildRect.right, (int)scrollChildRect.bottom);
        }

        // For example, a 300 by 400 start and a child box from (-20, 50) to (250, 600) give left
        // -20, top 0, width 320 and height 600.
        scrollView.setContentLayoutParams(contentRect.left, contentRect.top, contentRect.width(), contentRect.height());
    }

    /**
     * Fills every slot up front, so the getters never meet a null entry.
     */
    private void initHistory() {
        historyIndex = 0;
        history = new ViewPropertyHistoryEntry[HISTORY_SIZE];
        for (int i = 0; i < history.length; i++) {
            history[i] = new ViewPropertyHistoryEntry();
        }
    }

    private ViewPropertyHistoryEntry getHistoryAtOffset(int offset) {
        // Adding HISTORY_SIZE keeps the dividend non-negative, since Java's % keeps the sign. For
        // example, index 1 with offset -2 gives (1 + 4 - 2) % 4 = 3.
        int historyEntryIndex = (this.historyIndex + HISTORY_SIZE + offset) % HISTORY_SIZE;
        return this.history[historyEntryIndex];
    }

    private void updateHistory(long atTimestamp) {
        // Advances first and then overwrites the oldest slot, so historyIndex always names the
        // newest sample.
        this.historyIndex = (this.historyIndex + 1) % HISTORY_SIZE;
        history[this.historyIndex].fill(atTimestamp);
    }

    /**
     * Reads the angle commit stored in the tag, with 0 when unset. The cast unboxes the Float that
     * commit autoboxed.
     */
    public static float getRotationXValue(View v) {
        final Object rotationXValue = v.getTag(R.id.rotation_x_tag);
        return (rotationXValue != null) ? (float) rotationXValue : 0.0f;
    }

    public static float getRotationYValue(View v) {
        final Object rotationYValue = v.getTag(R.id.rotation_y_tag);
        return (rotationYValue != null) ? (float) rotationYValue : 0.0f;
    }

    /**
     * An unset tag counts as not flipped; commit writes true when showing the back side and false
     * when returning to the front.
     */
    private static boolean isViewFlipped(View v) {
        Object isFlipped = v.getTag(R.id.view_flipped_tag);
        return (isFlipped != null) ? (boolean) isFlipped : false;
    }
}
