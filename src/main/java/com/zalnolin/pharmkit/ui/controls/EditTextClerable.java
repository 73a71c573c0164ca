/*
 * An EditText that shows a clear icon as its right compound drawable while it is focused and holds
 * text. A touch on that icon empties the field and notifies listenerRight, while a touch on the
 * left drawable hides the soft keyboard and notifies listenerLeft. Each constructor runs init,
 * which registers the view as its own touch and focus listener and adds a text watcher; the public
 * listener setters only store the caller's listener, which onTouch and onFocusChange forward to.
 */
package com.zalnolin.pharmkit.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextClerable extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {


    /**
     * Taken once in init from the right compound drawable, or a platform default; kept while
     * hidden so setClearIconVisible can put it back.
     */
    private Drawable clearIcon;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    private ListenerRightButtonClick listenerRight;
    private ListenerLeftButtonClick listenerLeft;


    public interface ListenerRightButtonClick {
        void didClearText();
    }


    public interface ListenerLeftButtonClick {
        void onClick(View v);
    }


    public void setListenerRight(ListenerRightButtonClick listener) {
        this.listenerRight = listener;
    }


    public void setListenerLeft(ListenerLeftButtonClick listener) {
        this.listenerLeft = listener;
    }


    public EditTextClerable(Context context) {
        super(context);
        init();
    }

    public EditTextClerable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextClerable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {

        // A custom clear icon can be set as the right compound drawable
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {

            // We use a default image
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so without this the icon
        // would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Starts hidden whatever the text; it appears only after focus or a text change.
        setClearIconVisible(false);


        // hijack the touch listener
        super.setOnTouchListener(this);


        // hijack the focus changed listener
        super.setOnFocusChangeListener(this);


        /**
         * The following method allows to detect when text is inserted in the editText field, what
         * allows to show the cancel button or hide it if no text is present
         */
        super.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only while focused, so text set on an unfocused field leaves the icon hidden,
                // matching onFocusChange.
                if (isFocused()) {
                    setClearIconVisible(isNotEmpty(getText()));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * The next method is not implemented because the text is already being tracking from
             * onTextChanged, so there is no need to duplicate the work here
             */
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * The real View registration stays this object, so the caller's listener only sees touches
     * outside both drawable zones.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }


    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.focusChangeListener = onFocusChangeListener;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The slot is null while the icon is hidden, so the right zone only exists when the icon
        // shows; e.g. width 400, right padding 10, icon 48 gives x > 342.
        if ((getCompoundDrawables()[2] != null) && ((event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())))) {

            // Every event in the zone returns true so the DOWN is consumed and the UP arrives, but
            // the text is cleared only on UP.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (listenerRight != null) {
                    listenerRight.didClearText();
                }

            }
            return true;

        } else if ((getCompoundDrawables()[0] != null) && ((event.getX() < (getCompoundDrawables()[0].getIntrinsicWidth())))) {

            // The left zone runs from x = 0 to the left drawable's intrinsic width, without the
            // left padding.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // First, make sure the keyboard does not stay displayed forever
                hideVirtualKeyboard(this.getContext(), this);

                if (listenerLeft != null) {
                    listenerLeft.onClick(this);
                }

            }
            return true;

        } else {

            // Returning false here lets EditText handle the touch itself, for example placing the
            // cursor.
            if (touchListener != null) {
                return touchListener.onTouch(v, event);
            } else {
                return false;
            }
        }

    }


    public static void hideVirtualKeyboard(Context c, View v) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {

            setClearIconVisible(isNotEmpty(getText()));

        } else {
            setClearIconVisible(false);
        }


        // The caller's focus listener runs after the icon state is updated.
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }

    }


    private boolean isNotEmpty(Editable text) {
        return text.length() > 0;
    }


    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        // Only the right slot changes; the left, top and bottom drawables are passed back as they
        // are.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

}
