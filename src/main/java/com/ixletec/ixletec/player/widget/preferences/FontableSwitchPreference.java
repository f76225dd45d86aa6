package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@code FontableSwitchPreference} is responsible for displaying the title and summary content
 * in the account settings screen using the app's own fonts.
 */
public class FontableSwitchPreference extends SwitchPreference {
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
    @TargetApi(21) public FontableSwitchPreference(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        // The four-argument superclass constructor exists only from API 21; callers must guard
        // older devices themselves.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public FontableSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontableSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontableSwitchPreference(Context context) {
        super(context);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // The superclass binds the title, summary and switch first, and the fonts are then set on
        // those bound views.
        super.onBindView(view);
        // Applied on every bind so recycled rows keep the app's fonts.
        FontablePreference.applyFonts(view);
    }
}
