/*
 * onCreateDialogView builds the dialog and reads the persisted value. It then sets the seek bar's
 * range and position. Moving the bar only changes the large value text. Only the OK handler copies
 * the progress into value and stores it. So cancelling leaves value unchanged, and onDialogClosed
 * shows that value in the summary. This class never assigns maxValue, unit or message, so they
 * come from a subclass.
 */
package com.ixletec.ixletec.player.widget.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that picks a whole number on a seek bar in a dialog. The dialog shows a message,
 * the value with its unit and the seek bar; the summary shows the stored value with its unit.
 * The OK button comes to {@link #onClick(View)}, where a subclass stores the value and closes the
 * dialog.
 */
public class BaseSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    protected Context context;
    protected int defaultValue, maxValue, value;
    protected String unit, message;
    protected SeekBar seekBar;
    private TextView valueText;

    public BaseSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        TextView messageText = new TextView(context);
        messageText.setPadding(30, 10, 30, 10);
        messageText.setText(message);
        layout.addView(messageText);

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        valueText.setTextSize(32f);
        layout.addView(valueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // When persistence is off, the dialog opens at the value already held in the field.
        if (shouldPersist()) {
            value = getPersistedInt(defaultValue);
        }
        // setMax and setProgress use seekBar, so they must run after it is created above. The
        // explicit setText below covers the case where progress does not change, for example value
        // 0 on a new bar at 0, which fires no onProgressChanged.
        setMax(maxValue);
        setProgress(value);
        valueText.setText(value + " " + unit);
        return layout;
    }

    /**
     * Reads the android:defaultValue attribute as an int, falling back to the defaultValue field.
     */
    @Override protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultValue);
    }

    /**
     * With restore true the stored int is used, or 0 when persistence is off. Otherwise the
     * default from onGetDefaultValue is unboxed.
     */
    @Override protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            value = (Integer) defaultValue;
        }
        setSummary(value + " " + unit);
    }

    /**
     * The positive button exists only once the dialog is shown. Replacing its listener sends the
     * OK tap to onClick and stops the dialog from closing on its own.
     */
    @Override protected void showDialog(Bundle state) {
        super.showDialog(state);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        setSummary(value + " " + unit);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        valueText.setText(progress + " " + unit);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * When persistence is off the tap only closes the dialog, and nothing is stored.
     */
    @Override public void onClick(View v) {
        if (shouldPersist()) {
            value = seekBar.getProgress();
            persistInt(value);
            // The listener is told after the value is already stored, and its result is ignored.
            callChangeListener(value);
        }
        // Dismissing leads to onDialogClosed, which refreshes the summary from value.
        getDialog().dismiss();
    }
}
