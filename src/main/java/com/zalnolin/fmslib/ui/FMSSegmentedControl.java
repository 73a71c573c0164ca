package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * The FMSSegmentedControl is functionally equivalent to UISegmentedControl on iOS.
 *
 * You can add these to your layout specifying the following items in the style tag:
 *
 * item0, item1, item2, item3, item4 (string labels for the options, no value by default)
 * selectedSegmentIndex (defaults to -1, no segment)
 * isMomentary (defaults to false)
 */
public class FMSSegmentedControl extends LinearLayout {

    /*
     * Static constants
     */
    public static final int FMSSegmentedControlNoSegment = -1;

    /*
     * The handler called when the control value changes
     */
    public interface OnValueChangedListener {
        void valueChanged(FMSSegmentedControl segmentedControl);
    }

    /*
     * The items shown in the segmented control
     */
    protected ArrayList<String> items;

    /*
     * The buttons for each segment
     */
    protected ArrayList<FMSTextView> buttons;

    /*
     * Listener to listen for click events and cause the value to change
     */
    private View.OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Segments are matched by identity against buttons, not by tag. A view that is not in
            // the list clears the selection without notifying the listener.
            boolean found = false;
            for (int i = 0; i < buttons.size(); i++){
                FMSTextView textView = buttons.get(i);
                if (textView == view){
                    // The index is applied before the listener runs, so getSelectedSegmentIndex()
                    // inside valueChanged returns the clicked segment.
                    setSelectedSegmentIndex(i);
                    found = true;
                    break;
                }
            }

            if (!found){
                setSelectedSegmentIndex(FMSSegmentedControlNoSegment);
            }
            else {
                if (onValueChangedListener != null){
                    onValueChangedListener.valueChanged(FMSSegmentedControl.this);
                }
            }

            // If momentary, reset to -1 after a short delay
            if (isMomentary){
                // The Handler binds to the looper of the click thread, the UI thread. The reset
                // calls setSelectedSegmentIndex directly, so the listener is not told about the
                // return to no segment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setSelectedSegmentIndex(FMSSegmentedControlNoSegment);
                    }
                }, 100);
            }
        }
    };

    /*
     * Current state
     */
    private int selectedSegmentIndex = FMSSegmentedControlNoSegment;
    private boolean isMomentary = false;
    private OnValueChangedListener onValueChangedListener;

    // -------------------------------------------------------------------------------------------
    // Public Properties
    // -------------------------------------------------------------------------------------------

    /**
     * Get the number of segments.
     * @return The number of segments.
     */
    public int numberOfSegments(){
        return items.size();
    }

    /**
     * Get the selected segment index.
     * @deprecated Use getSelectedSegmentIndex()
     * @return The selected segment index.
     */
    @Deprecated
    public int selectedSegmentIndex(){
        return selectedSegmentIndex;
    }

    /**
     * Get the selected segment index.
     * @return The selected segment index.
     */
    public int getSelectedSegmentIndex(){
        return selectedSegmentIndex;
    }

    /**
     * Set the selected segment index.
     * @param selectedSegmentIndex The index to select; out of range values select no segment.
     */
    public void setSelectedSegmentIndex(int selectedSegmentIndex){
        // Anything outside 0..count-1 becomes -1. For example, with 3 segments both 3 and -5
        // select nothing, and with no segments every index does.
        if (selectedSegmentIndex < 0 || selectedSegmentIndex >= numberOfSegments())
            selectedSegmentIndex = FMSSegmentedControlNoSegment;

        // Set the selected property
        this.selectedSegmentIndex = selectedSegmentIndex;

        // Set the highlighted state
        for (int i = 0; i < items.size(); i++){

            FMSTextView textView = buttons.get(i);

            if (i == selectedSegmentIndex){
                // The selected segment is disabled, so a disabled view does not run its click
                // listener and tapping it again does not fire onClick. Every other segment is
                // re-enabled.
                textView.setEnabled(false);
                textView.setTextColor(getResources().getColor(R.color.fmsSegmentedControlSelectedTint));
            }
            else{
                textView.setEnabled(true);
                textView.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Constructors and setup
    // -------------------------------------------------------------------------------------------

    /**
     * Constructor that parses an attribute set.
     * @param context The context.
     * @param attrs The attribute set.
     * @param defStyle Default style.
     */
    public FMSSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(LinearLayout.HORIZONTAL);

        items = new ArrayList<String>();
        buttons = new ArrayList<>();

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FMSSegmentedControl, defStyle, 0);

        // Items are read in order and reading stops at the first missing one, so item2 without
        // item1 is ignored. XML gives at most five segments.
        String item0 = a.getString(R.styleable.FMSSegmentedControl_item0);
        if (item0 != null){
            insertSegment(item0, 0);

            String item1 = a.getString(R.styleable.FMSSegmentedControl_item1);
            if (item1 != null){
                insertSegment(item1, 1);

                String item2 = a.getString(R.styleable.FMSSegmentedControl_item2);
                if (item2 != null){
                    insertSegment(item2, 2);

                    String item3 = a.getString(R.styleable.FMSSegmentedControl_item3);
                    if (item3 != null){
                        insertSegment(item3, 3);

                        String item4 = a.getString(R.styleable.FMSSegmentedControl_item4);
                        if (item4 != null){
                            insertSegment(item4, 4);
                        }
                    }
                }
            }
        }

        // The selection must be read after the segments are inserted, because the range check
        // would turn any index into -1 while there are zero segments.
        setSelectedSegmentIndex(a.getInteger(R.styleable.FMSSegmentedControl_selectedSegmentIndex, FMSSegmentedControlNoSegment));
        setIsMomentary(a.getBoolean(R.styleable.FMSSegmentedControl_isMomentary, false));
        // Every attribute has been read, so the array can be returned to the pool.
        a.recycle();
    }

    /**
     * Constructor that takes an array of items.
     * @param items The items to use in the segmented control.
     * @param context The context.
     */
    public FMSSegmentedControl(String[] items, Context context){
        // The chained constructor has already set the selection to -1 with no segments. Segments
        // are then appended in array order.
        this(context);
        for (int i = 0; i < items.length; i++){
            String item = items[i];
            insertSegment(item, i);
        }
    }

    /**
     * Contructor that only take a context.
     * @param context The context.
     */
    public FMSSegmentedControl(Context context) {
        this(context, null);
    }

    /**
     * Constructor that takes a context and attribute set.
     * @param context The context.
     * @param attrs The attribute set.
     */
    public FMSSegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // -------------------------------------------------------------------------------------------
    // Management methods
    // -------------------------------------------------------------------------------------------

    private void updateSegmentStyles(){
        // Every button is restyled on each insert and reset to enabled with the normal tint.
        // selectedSegmentIndex is not consulted here.
        for (int i = 0; i < buttons.size(); i++){
            FMSTextView button = buttons.get(i);

            int resId;
            // The background depends on position. For 3 segments the result is left, middle,
            // right, and a lone segment gets the single drawable.
            if (buttons.size() == 1){
                resId = R.drawable.fmssegmentedcontrol_single;
            }
            else if (i == 0){
                resId = R.drawable.fmssegmentedcontrol_left;
            }
            else if (i == buttons.size()-1){
                resId = R.drawable.fmssegmentedcontrol_right;
            }
            else{
                resId = R.drawable.fmssegmentedcontrol_middle;
            }

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 on each segment shares the leftover width equally on top of each label's
            // own width.
            lp.weight = 1;
            lp.height = getResources().getDimensionPixelSize(R.dimen.fmsSegmentedControlHeight);

            button.setBackgroundResource(resId);
            button.setLayoutParams(lp);
            button.setText(items.get(i));
            button.setAllCaps(false);
            // The id is an offset from R.id.segment0, so segment 2 gets segment0 + 2, and ids
            // shift when a segment is inserted before it.
            button.setId(R.id.segment0 + i);
            button.setEnabled(true);
            button.setPadding(2,2,2,2);
            button.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            button.setTypeface(Typeface.SANS_SERIF);
            button.setTag(i);
            button.setOnClickListener(onClickListener);
            button.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Insert a segment into the segment control.
     * @param item The item to insert.
     * @param index The index to insert at.
     */
    public void insertSegment(String item, int index){
        // The index is clamped into 0..size. With 2 items, index 7 appends at 2 and index -3
        // inserts at the front.
        if (index < 0){
            index = 0;
        }
        else if (index > items.size()){
            index = items.size();
        }

        items.add(index, item);

        FMSTextView button = new FMSTextView(getContext());
        buttons.add(index, button);
        // The same index is used for items, buttons and child views, which keeps all three in
        // step.
        addView(button, index);
        updateSegmentStyles();
        // The selected segment moves up when a segment goes in before it, and is shown selected again.
        if (selectedSegmentIndex != FMSSegmentedControlNoSegment && index <= selectedSegmentIndex) {
            selectedSegmentIndex++;
        }
        setSelectedSegmentIndex(selectedSegmentIndex);
    }

    /**
     * Remove all of the segments.
     */
    public void removeAllSegments(){
        // The views and both lists are cleared together so they stay parallel.
        removeAllViews();
        items = new ArrayList<>();
        buttons = new ArrayList<>();
        selectedSegmentIndex = FMSSegmentedControlNoSegment;
    }

    /**
     * Set the handler to call when the value changes.
     * @param onValueChangedListener The listener to call when the value changes.
     */
    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener){
        this.onValueChangedListener = onValueChangedListener;
    }

    /**
     * Check if the segment control is momentary.
     * @return Whether the segment control is momentary.
     */
    public boolean getIsMomentary(){
        return this.isMomentary;
    }

    /**
     * Set whether the segment control is momentary.
     * @param momentary Whether the segment control is momentary.
     */
    public void setIsMomentary(boolean momentary){
        this.isMomentary = momentary;
    }
}
