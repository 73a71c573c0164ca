package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

/**
 * Edit text that never uses the fullscreen extract keyboard and keeps its content description in
 * step with its hint.
 */
public class FMSEditText extends AppCompatEditText {
    public FMSEditText(Context context) {        super(context);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // OR-ing keeps any IME options set from XML attributes.
        int imeOptions = getImeOptions();
        // Keep the keyboard from switching to its fullscreen extract UI.
        imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI ;

        setImeOptions(imeOptions);

        // Set the hint again so the content description gets updated from it.
        CharSequence hint = getHint();
        setHint(hint,false);
    }

    /**
     * Sets the hint. The content description follows the hint when it is unset or matched the old hint.
     *
     * @param updateDescription currently not used.
     */
    public void setHint(@StringRes int resid, boolean updateDescription){
        setHint(getContext().getResources().getText(resid), updateDescription);
    }
    /**
     * Sets the hint. The content description follows the hint when it is unset or matched the old hint.
     *
     * @param updateDescription currently not used.
     */
    public void setHint(CharSequence hint, boolean updateDescription) {
        CharSequence currentHint = getHint();
        CharSequence contentDescription = getContentDescription();

        // if the content description is null, or is the same as the old hint, then update the content description
        // as well
        boolean updateContentDescriptionWithNewHint = contentDescription == null ||
                                                     (currentHint != null && contentDescription.toString().equals(currentHint.toString()));
        if (updateContentDescriptionWithNewHint){
            setContentDescription(hint);
        }

        // Done last, because getHint() above must still return the old hint for the comparison.
        super.setHint(hint);
    }
}
