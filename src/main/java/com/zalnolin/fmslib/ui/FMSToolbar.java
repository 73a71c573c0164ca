package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar-colored layout whose items sit in one horizontal LinearLayout, centered within it.
 */
public class FMSToolbar extends RelativeLayout {

    private ArrayList<FMSBarButtonItem> items;
    private LinearLayout linearLayout;

    public FMSToolbar(Context context) {
        this(context, null);
    }

    public FMSToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // items stays null until setItems gives a list.
        items = null;
        linearLayout = new LinearLayout(context);

        // Setup ourself
        setBackgroundColor(context.getResources().getColor(R.color.fmsBarColor)) ;
        int viewHeight = (int)getResources().getDimension(R.dimen.fmsToolbarButtonHeight);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                viewHeight);
        lp.leftMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        lp.rightMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        removeAllViews();
        addView(linearLayout);
    }

    /**
     * Called to update the toolbar items in the toolbar, without animation.
     * @param newItems The new items to use, or null to remove all items.
     */
    public void setItems(@Nullable List<FMSBarButtonItem> newItems){
        setItems(newItems, false);
    }

    /**
     * Called to update the toolbar items in the toolbar.
     * @param newItems The new items to use, or null to remove all items.
     * @param animated Currently ignored.
     */
    public void setItems(@Nullable List<FMSBarButtonItem> newItems, boolean animated){

        // TODO: Handle animation

        // Remove all old toolbar items
        linearLayout.removeAllViews();

        // Remember the new items
        if (newItems == null)
            items = null;
        else{
            // The list is copied, so later changes to the caller's list do not alter the stored
            // items.
            items = new ArrayList<FMSBarButtonItem>(newItems);

            // Remove items from previous parents
            for (View next : newItems){
                // A view can have only one parent and addView throws otherwise. Detaching first
                // lets items move here from another toolbar.
                ViewParent parent = next.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(next);
                }
            }

            // Set toolbar items in the transition view
            for (View item : newItems){
                // Once linearLayout is emptied and refilled, removeAllViews drops any other direct
                // child before linearLayout is re-added.
                linearLayout.addView(item);
            }

            // Clear any old views
            removeAllViews();

            // Add the transition view
            addView(linearLayout);

            // Update the view height
            int viewHeight = (int)getResources().getDimension(R.dimen.fmsToolbarButtonHeight);
            // The cast holds because the constructor gave linearLayout
            // RelativeLayout.LayoutParams, which addView keeps.
            LayoutParams lp = (LayoutParams)linearLayout.getLayoutParams();
            lp.height = viewHeight;
            linearLayout.setLayoutParams(lp);
        }
    }

    /**
     * Called to get the FMSBarButtonItem items
     * @return null if not set to anything, otherwise the items.
     */
    @Nullable
    public ArrayList<FMSBarButtonItem> getItems(){

        if (items == null){
            ArrayList<FMSBarButtonItem> childItems = new ArrayList<FMSBarButtonItem>();
            for (int i = 0; i < linearLayout.getChildCount(); i++){
                FMSBarButtonItem barButtonItem = (FMSBarButtonItem)linearLayout.getChildAt(i);
                childItems.add(barButtonItem);
            }

            if (!childItems.isEmpty())
                items = childItems;
        }

        // The stored list itself is returned, not a copy.
        return items;
    }

}
