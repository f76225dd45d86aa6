package com.ixletec.ixletec.player.widget;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;

/**
 * Keeps the domain suffix at the end of a ServiceHostEditText, stores the part before it as the
 * field's host and shows that part in the field's font. An empty host leaves the field empty.
 */
public class HostTextWatcher implements TextWatcher {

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
        String host;
        if (index >= 0) {
            host = text.substring(0, index) + text.substring(index + suffix.length());
        } else {
            // Part of the suffix was deleted: drop what is left of it
            host = text;
            for (int i = suffix.length() - 1; i > 0; i--) {
                if (host.endsWith(suffix.substring(0, i))) {
                    host = host.substring(0, host.length() - i);
                    break;
                }
            }
        }
        ServiceHostEditText.setHost(editText, host);

        updating = true;
        try {
            String wanted = host.length() == 0 ? "" : host + suffix;
            if (!text.equals(wanted)) {
                s.replace(0, s.length(), wanted);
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
