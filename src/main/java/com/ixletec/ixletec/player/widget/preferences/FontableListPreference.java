package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@code FontableListPreference} is responsible for displaying the title and summary content
 * in the account settings screen using the app's own fonts.
 */
public class FontableListPreference extends ListPreference {

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontableListPreference(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    @TargetApi(21) public FontableListPreference(Context context, AttributeSet attrs, int
            defStyleAttr) {
        // The annotation only silences lint; this constructor is marked for API 21 and older
        // devices must not reach it.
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
    @TargetApi(21) public FontableListPreference(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        // Four-argument superclass constructor, available only from API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // Superclass binding must come first so the title and summary views exist with their text.
        super.onBindView(view);
        // Fonts are reapplied on every bind because row views can be reused.
        FontablePreference.applyFonts(view);
    }
}
