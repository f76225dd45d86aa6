package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@code FontableCheckBoxPreference} is responsible for displaying the title and summary content
 * in the account settings screen using the app's own fonts.
 */
public class FontableCheckBoxPreference extends CheckBoxPreference {

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     * @param defStyleRes  The style resource defined in XML
     */
    @TargetApi(21) public FontableCheckBoxPreference(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        // This four-argument superclass constructor exists only from API 21; the annotation only
        // silences lint, so callers must guard the API level themselves.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public FontableCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontableCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontableCheckBoxPreference(Context context) {
        super(context);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // The superclass binds the title and summary views first; fonts are set afterwards so they
        // apply to the bound views.
        super.onBindView(view);
        // Called on every bind, so a reused row view always ends up with the app's fonts.
        FontablePreference.applyFonts(view);
    }
}
