package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

/**
 * This class represents an EditText which has a "X" button appearing at the right side,
 * allowing the user to quickly clear the text of the EditText.
 * If a drawable is already defined in XML at the right side, it is used as the clear button.
 * Tapping the left drawable hides the virtual keyboard and notifies the left listener.
 */
public class FMSClearableEditText extends FMSEditText implements View.OnTouchListener, View.OnFocusChangeListener
{

	private Drawable clearDrawable;
	private ListenerRightButtonClick listenerRight;
	private ListenerLeftButtonClick listenerLeft;

	public void setListenerRight(ListenerRightButtonClick listenerRight)
	{
		this.listenerRight = listenerRight;
	}

	public void setListenerLeft(ListenerLeftButtonClick listenerLeft)
	{
		this.listenerLeft = listenerLeft;
	}

	public FMSClearableEditText(final Context context)
	{
		super(context);
		init();
	}

	public FMSClearableEditText(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FMSClearableEditText(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Notified after the right (clear) drawable has cleared the text.
	 */
	public interface ListenerRightButtonClick
	{
		public void didClearText();
	}

	/**
	 * Notified when the left drawable is tapped.
	 */
	public interface ListenerLeftButtonClick
	{
		public void onClick(View v);
	}

	private void init()
	{
		// Image on the right.
		// Loads either the default image from the resources or the image specified
		// in XML.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(R.drawable.ic_cancel_black_24dp);
		}
		// setCompoundDrawables draws using the drawable's bounds, so without these bounds the icon
		// would have no size.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		// The icon starts hidden and appears only while focused with non-empty text.
		setClearIconVisible(false);
		// Registers through super because the overrides below only store the caller's listeners.
		// These handlers then pass events on to them.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		super.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only while focused, so setting text on an unfocused field never shows the icon.
				if (isFocused()) {
					setClearIconVisible(isNotEmpty(getText()));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
	}

	/**
	 * The caller's listener. It sees a touch only when the touch is not on a drawable.
	 */
	private OnTouchListener onTouchListener;
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener)
	{
		this.onTouchListener = onTouchListener;
	}

	private OnFocusChangeListener onFocusChangeListener;
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener)
	{
		this.onFocusChangeListener = onFocusChangeListener;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		//RIGHT //
		if (getCompoundDrawables()[2] != null)
		{
			//x (event) lies within the right drawable, left of the right padding
			boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth());
			// The right check only applies while the icon is shown. Example: width 400, right
			// padding 16, icon 48 gives a hit for x > 336.
			if (tappedX) {
				// The whole gesture is consumed so the cursor does not move. The text is cleared
				// only on release.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// This fires the TextWatcher, which hides the icon while focused.
					setText("");
					if(listenerRight != null)
						listenerRight.didClearText();
				}
				return true;
			}
		}
		//LEFT //
		if (getCompoundDrawables()[0] != null)
		{
			//x (event) < left drawable width
			boolean leftX = event.getX() < getCompoundDrawables()[0].getIntrinsicWidth();
			// Left padding is ignored. An icon 48 wide hits for any x < 48.
			if (leftX) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					FMSDevice.hideVirtualKeyboard(this);

					if(listenerLeft != null)
						listenerLeft.onClick(this);

				}
				return true;
			}
		}


		// Returning false lets the default EditText touch handling run.
		if (onTouchListener != null) {
			return onTouchListener.onTouch(v, event);
		} else
			return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus) {
			setClearIconVisible(isNotEmpty(getText()));
		} else {
			setClearIconVisible(false);
		}
		if (onFocusChangeListener != null) onFocusChangeListener.onFocusChange(v, hasFocus);
	}

	/**
	 * Is the EditText field not empty
	 * @param s Editable field
	 * @return true if the EditText field is not empty false otherwise.
     */
	private boolean isNotEmpty(final Editable s)
	{
		// s must not be null.
		return s.length() > 0;
	}

	/**
	 * Shows or hides the clear button at the right hand side of the {@link FMSClearableEditText}.
	 */
	protected void setClearIconVisible(boolean visible)
	{
		// Null removes the right drawable, and the other three are passed back unchanged.
		Drawable clearDrawable = visible ? FMSClearableEditText.this.clearDrawable : null;
		setCompoundDrawables(
				getCompoundDrawables()[0],
				getCompoundDrawables()[1],
				clearDrawable,
				getCompoundDrawables()[3]
		);
	}

}
