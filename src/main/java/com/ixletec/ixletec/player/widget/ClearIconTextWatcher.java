/*
 * A TextWatcher on a ClearableEditText that works out the clear icon's visibility again on every
 * text change. Deleting the last character hides the icon.
 */
package com.ixletec.ixletec.player.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the clear icon of a ClearableEditText while it has focus and text.
 */
public class ClearIconTextWatcher implements TextWatcher {

    private final ClearableEditText editText;

    public ClearIconTextWatcher(ClearableEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Focus is read at the moment of the change, because a focus change alone does not reach a
        // TextWatcher.
        editText.setClearIconVisible(editText.isFocused() && s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
