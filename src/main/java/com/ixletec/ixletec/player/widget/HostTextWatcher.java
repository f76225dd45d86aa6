package com.ixletec.ixletec.player.widget;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;

import java.util.regex.Pattern;

/**
 * Completes a bare server name in a ServiceHostEditText with the domain suffix and keeps the
 * suffix at the end; a full host name (with a dot or a port) stays as typed. The part before the
 * suffix is stored as the field's host and shown in the field's font.
 */
public class HostTextWatcher implements TextWatcher {

    private static final Pattern BARE_NAME = Pattern.compile("[A-Za-z0-9-]+");

    private final ServiceHostEditText editText;

    /** Set while this watcher changes the text itself. */
    private boolean updating;

    public HostTextWatcher(ServiceHostEditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating) {
            return;
        }
        String suffix = ServiceHostEditText.getDomainSuffix();
        String text = s.toString();
        int index = text.indexOf(suffix);
        String host = index < 0 ? text
                : text.substring(0, index) + text.substring(index + suffix.length());
        ServiceHostEditText.setHost(editText, host);
        int cursor = Selection.getSelectionEnd(s);

        updating = true;
        try {
            String wanted = BARE_NAME.matcher(host).matches() ? host + suffix : host;
            if (!text.equals(wanted)) {
                s.replace(0, s.length(), wanted);
                // The cursor stays where the user was typing, in the host
                if (cursor >= 0) {
                    Selection.setSelection(s, Math.min(cursor, host.length()));
                }
            }
            for (HostSpan span : s.getSpans(0, s.length(), HostSpan.class)) {
                s.removeSpan(span);
            }
            Typeface typeface = FontHelper.getTypeface(editText.getContext(),
                    ServiceHostEditText.getFontFileName());
            if (typeface != null && host.length() > 0) {
                s.setSpan(new HostSpan(typeface), 0, host.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } finally {
            updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private static class HostSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        HostSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
