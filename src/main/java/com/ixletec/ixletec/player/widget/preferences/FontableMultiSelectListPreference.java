package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@code FontableMultiSelectListPreference} is responsible for displaying the title and summary
 * content in the account settings screen using the app's own fonts.
 */
public class FontableMultiSelectListPreference extends MultiSelectListPreference {

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontableMultiSelectListPreference(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontableMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    @TargetApi(21) public FontableMultiSelectListPreference(Context context, AttributeSet
            attrs, int defStyleAttr) {
        // The annotation only silences lint; callers must keep this constructor to API 21 and up.
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     * @param defStyleRes  The style resource defined in XML
     */
    @TargetApi(21) public FontableMultiSelectListPreference(Context context, AttributeSet
            attrs, int defStyleAttr, int defStyleRes) {
        // The four-argument superclass constructor exists only from API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // Fonts are applied only after the superclass has bound the title and summary views.
        super.onBindView(view);
        // Runs on every bind, so a reused row never keeps another typeface.
        FontablePreference.applyFonts(view);
    }
}
