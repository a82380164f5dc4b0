/*
 * Lets the user pick a whole number with a seek bar in a dialog, and stores it as an int. The
 * constructor reads the message, the suffix, the default and the max from android-namespace
 * attributes. onCreateDialogView builds the message, value label and seek bar, and registers this
 * object as the bar's listener. onBindDialogView then loads the stored value into the bar.
 * onDialogClosed writes the bar's progress back only on OK, and only when the change listener
 * accepts it.
 */
package com.brineria.wallpaper.squirrelfamily.free;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference that picks a whole number with a seek bar and stores it as an int when the
 * dialog closes with OK.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Created in onCreateDialogView and used by the bind, close and progress callbacks, so those
     * must not run before the dialog view exists.
     */
    private SeekBar mSeekBar;
    private TextView mValueText;

    private Context mContext;

    /**
     * Appended to the shown number; when android:text is absent this is null and only the number
     * shows.
     */
    private String mSuffix;

    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private String mDialogMessage;

    private int mDefault;
    private int mMax;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Absent int attributes fall back to the given values, so without android:max the bar runs
        // from 0 to 100.
        mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
        mSuffix = attrs.getAttributeValue(androidns, "text"); // read android:text value
        mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
        mMax = attrs.getAttributeIntValue(androidns, "max", 100);
    }

    @Override
    protected View onCreateDialogView() {

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);

        TextView messageText = new TextView(mContext);
        messageText.setText(mDialogMessage);
        layout.addView(messageText);

        mValueText = new TextView(mContext);
        layout.addView(mValueText);

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar);

        return layout;
    }

    /**
     * Shows the stored value, or the default when none is stored yet.
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The max is set before the progress because setProgress clamps to the current max; a
        // stored 150 with max 200 would otherwise be cut to the default 100.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(getPersistedInt(mDefault));
        // setProgress may not notify the listener when the value is unchanged (a stored 0 on a
        // fresh bar), so the label is filled explicitly.
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A Cancel, or a veto from an OnPreferenceChangeListener, leaves the stored value
        // untouched.
        if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
            persistInt(mSeekBar.getProgress());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
        // With suffix "%" and value 40 the label reads "40%".
        mValueText.setText(mSuffix == null ? String.valueOf(value) : value + mSuffix);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
