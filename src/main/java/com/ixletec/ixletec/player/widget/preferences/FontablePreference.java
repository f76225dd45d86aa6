package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixletec.ixletec.player.widget.BlingFonts;
import com.ixletec.ixletec.player.widget.FontType;

/**
 * A {@code FontablePreference} is responsible for displaying the title and summary content
 * in the account settings screen using the app's own fonts.
 */
public class FontablePreference extends Preference {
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
    @TargetApi(21) public FontablePreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        // This four-argument superclass constructor exists only from API 21; the annotation does
        // not guard older devices.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public FontablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontablePreference(Context context) {
        super(context);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // The superclass binds first; fonts set before it could be lost when the row is rebound.
        super.onBindView(view);
        // This same helper is shared by the checkbox, list, multi-select and switch subclasses, so
        // a change here affects them all.
        FontablePreference.applyFonts(view);
    }

    //===========================================================================================//
    //  Static
    //===========================================================================================//

    /**
     * A static convenience method for defining the fonts of the {@link android.preference.Preference}
     * implementations
     * @param view The {@link View} that represents this particular preference item
     */
    public static void applyFonts(View view) {
        // Title text:
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        // Layouts without a title view are skipped, so any row view can be passed.
        if (textView != null) {
            textView.setTypeface(BlingFonts.getTypeface(FontType.TITLE));
        }

        // Summary text:
        textView = (TextView) view.findViewById(android.R.id.summary);
        // Rows without a summary view are skipped the same way.
        if (textView != null) {
            textView.setTypeface(BlingFonts.getTypeface(FontType.BODY));
        }
    }
}
