package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSLog;

public class FMSTextView extends AppCompatTextView {

    public FMSTextView(Context context) {
        super(context);
    }

    public FMSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FMSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This method is final so subclasses keep the sync. The content description follows the text
     * unless it was set to something else. For example, with text "A" and description "A",
     * setText("B") makes both "B", while a description "Label" is kept.
     */
    @Override
    public final void setText(CharSequence text, BufferType type) {
        // Only update the content description if the bufferType is normal
        if (type == BufferType.NORMAL) {
            // Get the current values from the content description and text
            CharSequence contentDescription = getContentDescription();
            CharSequence currentText = getText();

            // Check if the content description matches the text
            boolean contentDescriptionMatchesText = contentDescription == null || // Having no content description is fine so return true
                    !(currentText == null || !contentDescription.toString().equals(currentText.toString()));

            // Only update the content description if we aren't custom setting it
            if (contentDescriptionMatchesText) {
                setContentDescription(text);
            }
        } else {
            // The content description can't be updated if the bufferType is not normal
            FMSLog.v("FMSTextView.setText : Didn't update the content description because bufferType was not normal");
        }
        // The check above compares against the old text, so it must run before super.setText
        // replaces it.
        super.setText(text, type);
    }
}
