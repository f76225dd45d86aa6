package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An edit text field to enter custom service hostnames.
 */
public class ServiceHostEditText extends ClearableEditText {
    private String host;
    private static String fontFileName = "Effra_W_Bd.ttf";
    private static String domainSuffix = ".player.example";

    public static String getHost(ServiceHostEditText text) {
        return text.host;
    }

    /**
     * Returns the value it stores, so the call can be used inline.
     */
    public static String setHost(ServiceHostEditText text, String host) {
        text.host = host;
        return host;
    }

    public static String getFontFileName() {
        return fontFileName;
    }

    public static String getDomainSuffix() {
        return domainSuffix;
    }

    public ServiceHostEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ServiceHostEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServiceHostEditText(Context context) {
        super(context);
    }

	/**
    * Adds the host text change listener on top of the clear icon setup
    */
   @Override
   protected final void init() {
       // Called from the superclass constructor, before this class's fields are set, and this
       // watcher is added after the clear-icon one.
       super.init();
       this.addTextChangedListener(new HostTextWatcher(this));
   }

   /**
    * Prevents the user from setting the cursor past domainSuffix
    * in the text field
    *
    * @param selStart
    *          The start
    * @param selEnd
    *          The end
    */
   @Override
   protected void onSelectionChanged(int selStart, int selEnd) {
       super.onSelectionChanged(selStart, selEnd);

       String text = this.getText().toString();
       int indexOf = text.indexOf(domainSuffix);

       // Selections wholly before the suffix are kept, and any other selection collapses to the
       // start of the suffix. In "demo.player.example" a tap at 10 moves the cursor to 4.
       if ((indexOf < 0) || (selStart < indexOf && selEnd < indexOf)) {
           super.setSelection(selStart, selEnd);
       } else {
           super.setSelection(indexOf, indexOf);
       }
   }
}
