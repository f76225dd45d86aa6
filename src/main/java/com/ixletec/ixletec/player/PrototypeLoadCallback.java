/*
 * Handles the result of a markup load, from the first load and from polling alike, because the
 * constructor makes itself the connection's last callback. Results for a screen that is gone,
 * finishing or cancelled are dropped. An error either opens the passcode screen (401 or 403 on an
 * ad hoc session) or goes to the screen's onError. On success the ETag is recorded, and only new
 * content is parsed into the container, fitted to the display, made visible and handed to the
 * activity.
 */
package com.ixletec.ixletec.player;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.ixletec.ixletec.PrototypeRootLayout;
import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.account.AdHocPasswordActivity;
import com.ixletec.protostyle.LayoutProcessor;
import com.ixletec.protostyle.OnProtostyleLoadedHandler;
import com.ixletec.protostyle.ProtostyleLoader;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.LoadingResult;

import org.w3c.dom.Document;

import java.lang.ref.WeakReference;

/**
 * Shows loaded markup in the player: builds the layers into the container, starts their gestures
 * and animations, sizes (and, when asked, scales) the container to the prototype and hands it to
 * the screen. A protected share asks for its passcode; other errors go to the screen.
 */
public class PrototypeLoadCallback implements OnProtostyleLoadedHandler<Document> {

    /**
     * Request code given to startActivityForResult when the passcode screen is opened.
     */
    static final int PASSCODE_REQUEST = 33;

    private final StudioConnection studio;
    /**
     * Weak references, so a pending load or a polling cycle does not keep a closed screen or its
     * views alive.
     */
    private final WeakReference<ProtostyleActivity> activityRef;
    private final WeakReference<PrototypeRootLayout> containerRef;
    private final StudioConnection.LoadOptions options;

    public PrototypeLoadCallback(StudioConnection studio, WeakReference<ProtostyleActivity> activityRef,
            WeakReference<PrototypeRootLayout> containerRef, StudioConnection.LoadOptions options) {
        this.studio = studio;
        this.activityRef = activityRef;
        this.containerRef = containerRef;
        this.options = options;
        // StudioConnection's refresh task reads into lastCallback, so the newest load's callback
        // also receives every later poll result.
        studio.lastCallback = this;
    }

    @Override
    public void onLoaded(ProtostyleLoader loader, LoadingResult<Document> result) {
        ProtostyleActivity activity = this.activityRef.get();
        // A listener that is in the active set is never treated as cancelled, even after
        // cancelLoad.
        if (activity == null || activity.isFinishing() || this.studio.isCancelled(activity)) {
            return;
        }
        if (result.hasError()) {
            int code = result.getErrorCode();
            // Unauthorized or forbidden on an ad hoc session means the share needs a passcode; the
            // same codes on other sessions are reported as ordinary load errors.
            if ((code == 401 || code == 403) && SessionManager.getSession() instanceof AdHocSession) {
                activity.startActivityForResult(new Intent(activity, AdHocPasswordActivity.class)
                        .putExtra(AdHocPasswordActivity.urlExtraKey, this.studio.baseUrl), PASSCODE_REQUEST);
            } else {
                activity.onError(result.getError(), activity.getString(R.string.prototype_load_error));
            }
            return;
        }
        // Stored even when nothing changed, so the next poll sends the latest ETag.
        this.studio.lastETag = result.getETag();
        PrototypeRootLayout container = this.containerRef.get();
        // Without new content, for example when the ETag matched, the current prototype stays as
        // it is.
        if (!result.hasNewContent() || container == null) {
            return;
        }
        ProtostyleRootElement root;
        try {
            root = LayoutProcessor.processNode(result.getContent(), activity, container);
            AnimationManager.getInstance().connectAnimations(root);
        } catch (RuntimeException e) {
            activity.onError(e, activity.getString(R.string.prototype_load_error));
            return;
        }
        // A null root is reported with a null throwable.
        if (root == null) {
            activity.onError(null, activity.getString(R.string.prototype_load_error));
            return;
        }
        fit(activity, container, root);
        container.setVisibility(View.VISIBLE);
        // The last URI is remembered only for loads that were not started with a base node extra.
        if (this.studio.baseUrl != null && activity.getIntent().getStringExtra(ProtostyleActivity.baseNodeExtra) == null) {
            StudioConnection.setDefaultUri(activity, this.studio.baseUrl);
        }
        activity.showPrototype(container);
        activity.onPrototypeLoaded(root);
    }

    /**
     * Sizes the container to the prototype's declared size. A prototype larger than the display is
     * scaled down to fit when the scaling setting is on; otherwise it is marked as exceeding it.
     */
    private void fit(ProtostyleActivity activity, PrototypeRootLayout container, ProtostyleRootElement root) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Declared sizes are rounded up, so 320.2 becomes 321 and the container does not clip the
        // prototype.
        int width = (int) Math.ceil(root.getDeclaredWidth(0));
        int height = (int) Math.ceil(root.getDeclaredHeight(0));
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = width;
        params.height = height;
        container.setLayoutParams(params);
        boolean exceeds = width > dm.widthPixels || height > dm.heightPixels;
        float scale = 1f;
        if (exceeds && this.options.scaleToFit) {
            // The smaller ratio keeps both sides on screen at the same aspect ratio: a 1080x1920
            // display and a 2160x1920 prototype give min(0.5, 1.0) = 0.5.
            scale = Math.min((float) dm.widthPixels / width, (float) dm.heightPixels / height);
        }
        container.setScaleX(scale);
        container.setScaleY(scale);
        container.scaled = scale != 1f;
        // Set only when the prototype is too big and was not scaled, which happens when scaleToFit
        // is off.
        container.exceedsScreen = exceeds && !container.scaled;
    }
}
