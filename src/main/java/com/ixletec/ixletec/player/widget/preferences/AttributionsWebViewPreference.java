package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * A {@link android.preference.Preference} class responsible for rendering the app's attributions
 * portal web-page content.
 */
public class AttributionsWebViewPreference extends Preference {

    //===========================================================================================//
    //  Statics
    //===========================================================================================//

    private static String attributionsUrl = "http://attributions.example/attribution/android/";

    //===========================================================================================//
    //  Members
    //===========================================================================================//

    protected WebView webView;

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public AttributionsWebViewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this layout, onCreateView would not inflate a view holding R.id.webview, and the
        // field set there would stay null.
        this.setLayoutResource(R.layout.webview_preference);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public AttributionsWebViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutResource(R.layout.webview_preference);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public AttributionsWebViewPreference(Context context) {
        super(context);
        this.setLayoutResource(R.layout.webview_preference);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);

        // Kept as a field because onBindView loads the page into it, so this assignment must
        // happen before any bind.
        webView = (WebView) v.findViewById(R.id.webview);
        // load the content to allow overview mode to display properly:
        WebSettings webSettings = webView.getSettings();
        // Together with the wide viewport below, overview mode scales the page out to fit the
        // row's width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // This colors the whole parent list container, not just this row.
        parent.setBackgroundColor(getContext().getResources().getColor(R.color
                .attributions_background));

        return v;
    }

    @Override protected void onBindView(View view) {
        super.onBindView(view);
        try {
            // Runs on every bind, so the page is fetched again each time the row is rebound.
            webView.loadUrl(attributionsUrl);
        } catch (Exception ex) {
            // Load failures are only logged so the settings screen keeps working without the page.
            ProtostyleLog.e(this.getClass().getSimpleName(), ex, "Error " +
                    "loading attributions web-page content.");
        }
    }
}
