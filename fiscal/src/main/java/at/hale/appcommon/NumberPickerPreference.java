/*
 * Lets the user pick an int in a dialog and keeps it as an int preference. The constructor reads
 * range, labels and wrapping from XML; onSetInitialValue fills mValue from storage or the default,
 * each opened dialog gets a new picker set to mValue, and a positive close reads it back and saves
 * it if the change listener accepts.
 */
package at.hale.appcommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Preference that picks an int between the attributes min and max in a dialog and stores it as
 * int. The optional string array values labels the numbers from min on; wrap lets the wheel wrap.
 */
public class NumberPickerPreference extends DialogPreference {
    private final int mMin;
    private final int mMax;
    private final CharSequence[] mValues;
    private final boolean mWrap;

    private NumberPicker mPicker;
    private int mValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        // Without these attributes the range is 0 to 100.
        mMin = a.getInt(R.styleable.NumberPickerPreference_min, 0);
        mMax = a.getInt(R.styleable.NumberPickerPreference_max, 100);
        mValues = a.getTextArray(R.styleable.NumberPickerPreference_values);
        mWrap = a.getBoolean(R.styleable.NumberPickerPreference_wrap, true);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new NumberPicker(getContext());
        mPicker.setMinValue(mMin);
        mPicker.setMaxValue(mMax);

        // NumberPicker needs at least max - min + 1 labels: with min 1 and max 3 the first three
        // labels show for 1, 2 and 3.
        if (mValues != null) {
            String[] labels = new String[mValues.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = mValues[i].toString();
            }
            mPicker.setDisplayedValues(labels);
        }

        mPicker.setWrapSelectorWheel(mWrap);
        mPicker.setValue(mValue);

        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus makes the picker take a number still being typed into its field
            // before getValue reads it.
            mPicker.clearFocus();
            int value = mPicker.getValue();

            // If the listener refuses, mValue and the stored int stay as they were.
            if (callChangeListener(value)) {
                mValue = value;
                persistInt(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mValue = restorePersistedValue ? getPersistedInt(mMin) : (Integer) defaultValue;

        // A default is written at once, so storage holds it before any dialog is confirmed.
        if (!restorePersistedValue) {
            persistInt(mValue);
        }
    }
}
