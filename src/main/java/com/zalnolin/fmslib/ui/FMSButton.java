/*
 * Button whose accessibility content description follows its text unless a different description
 * was set.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSLog;

public class FMSButton extends AppCompatButton
{
	public FMSButton(Context context)
	{
		super(context);
	}

	public FMSButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FMSButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public final void setText(CharSequence text, TextView.BufferType type)
	{
		// For example, when text and description are both "OK", setText("Save") updates both; when
		// the description is "Confirm", only the text changes. Other buffer types leave the
		// description untouched.
		if(type == TextView.BufferType.NORMAL)
		{
			CharSequence oldText = getText();
			CharSequence oldContentDescription = getContentDescription();

			// Only follow the text if the content description was unset or mirrored the old text
			boolean shouldUpdate = oldContentDescription == null || (oldText != null && oldContentDescription.toString().equals(oldText.toString()));
			if(shouldUpdate)
			{
				setContentDescription(text);
			}
		}
		else
		{
			FMSLog.v("FMSTextView.setText : Didn't update the content description because bufferType was not normal");
		}

		// The description is decided before this call, so getText above still returns the old text
		// for the comparison.
		super.setText(text, type);
	}

}
