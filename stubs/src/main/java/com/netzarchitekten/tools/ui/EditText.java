/*
 * Stand-in for the edit text of the Netzarchitekten tools library (com.netzarchitekten.tools),
 * which can't be had: an EditText that can be made read only and editable again.
 */
package com.netzarchitekten.tools.ui;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

	private KeyListener mKeyListener;

	public EditText(Context context) {
		super(context);
	}

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			if (getKeyListener() != null) {
				mKeyListener = getKeyListener();
				setKeyListener(null);
			}
		} else if (getKeyListener() == null && mKeyListener != null) {
			setKeyListener(mKeyListener);
		}
		setFocusable(!readOnly);
		setFocusableInTouchMode(!readOnly);
	}
}
