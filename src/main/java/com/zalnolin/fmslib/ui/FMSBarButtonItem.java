/*
 * Wraps a single view in a RelativeLayout that fills its parent's height and centres the child,
 * for use as an item in a bar. A static factory builds an empty item that stretches to take spare
 * width.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FMSBarButtonItem extends RelativeLayout
{
	private View subView;

	public FMSBarButtonItem(Context context)
	{
		this(context, (AttributeSet) null);
	}

	public FMSBarButtonItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public FMSBarButtonItem(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Children inflated from XML are added after the constructor, so a lone child is centred here.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (this.getChildCount() == 1)
		{
			layoutView();
		}
	}

	public FMSBarButtonItem(Context context, View view)
	{
		this(context);
		// An Android view can have only one parent, so the given view is detached from any current
		// parent before it is added here.
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
		{
			ViewGroup parentView = (ViewGroup) parent;
			parentView.removeView(view);
		}
		this.addView(view);
		layoutView();
	}

	public static FMSBarButtonItem newFlexibleSpaceItem(Context context)
	{
		View flexibleSpaceV = new View(context);
		FMSBarButtonItem flexibleSpaceItem = new FMSBarButtonItem(context, flexibleSpaceV);
		// A width of 0 with weight 1 makes the item share leftover width with other weighted items
		// in a horizontal LinearLayout; 40 is its fixed height in pixels.
		flexibleSpaceItem.setLayoutParams(new LinearLayout.LayoutParams(0, 40, 1)); //flexible
		return (flexibleSpaceItem);
	}

    private void layoutView()
    {
        // Always takes the first child and replaces its layout params with wrap-content params
        // centred in this layout.
        View	v = this.getChildAt(0);
        LayoutParams parentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        v.setLayoutParams(parentParams);
    }
}
