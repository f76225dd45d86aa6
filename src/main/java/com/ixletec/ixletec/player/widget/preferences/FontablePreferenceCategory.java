package com.ixletec.ixletec.player.widget.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixletec.ixletec.player.widget.BlingFonts;
import com.ixletec.ixletec.player.widget.FontType;

/**
 * A {@code FontablePreferenceCategory} is responsible for displaying the category title
 * in the account settings screen using the app's own fonts.
 */
public class FontablePreferenceCategory extends PreferenceCategory {

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     */
    public FontablePreferenceCategory(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public FontablePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public FontablePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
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
    @TargetApi(21) public FontablePreferenceCategory(Context context, AttributeSet attrs, int
            defStyleAttr, int defStyleRes) {
        // This four-argument superclass constructor exists only from API 21, and the annotation
        // only silences lint.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onBindView(View view) {
        // The superclass binds the title first, so the typeface set below is applied to the bound
        // view.
        super.onBindView(view);

        // Title text:
        final TextView textView = (TextView) view.findViewById(android.R.id.title);
        // Only the title is styled here, because the shared applyFonts would give it TITLE instead
        // of CATEGORY; a layout with no title view is skipped.
        if (textView != null) {
            // Category titles get their own font:
            textView.setTypeface(BlingFonts.getTypeface(FontType.CATEGORY));
        }
    }
}
