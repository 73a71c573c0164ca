package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 The FMSNavigationItem class represents each navigation item pushed or popped on or off an
 {@link FMSNavigationController}. The navigation item contains information necessary to populate the contents of the
 FMSNavigationBar associated with {@link FMSNavigationController}.
 */

public class FMSNavigationItem {
	
	/**
	 * Empty defaults mean the getters never return null.
	 */
	private ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
	private ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
	/**
	 * The fallback title used by FMSNavigationController is this empty string.
	 */
	private String title = "";
	private View titleView = null;
	/**
	 * Every setter calls back through this, so it must be non-null before any setter is used.
	 */
	FMSNavigationController navigationController;

	FMSNavigationItem(FMSNavigationController nc) {
		navigationController = nc;
	}

	/// Sets the left-side navigation items.
	
	public void setLeftItems(@NotNull List<FMSBarButtonItem> items) {
		// Copied, so later changes to the caller's list do not show until it is set again.
		leftItems = new ArrayList<>(items);
		// Refreshes the bars from whichever fragment is on top, whether or not this item belongs
		// to it.
		navigationController.navigationItemWasUpdated();
	}
	
	/// @returns the left-side navigation items.
	
	public @NotNull ArrayList<FMSBarButtonItem> getLeftItems() {
		// This is the live list. updateBars copies it before adding the back arrow.
		return leftItems;
	}
	
	/// Sets the right-side navigation items.
	
	public void setRightItems(@NotNull List<FMSBarButtonItem> items) {
		rightItems = new ArrayList<>(items);
		navigationController.navigationItemWasUpdated();
	}
	
	/// @returns the right-side navigation items.
	
	public @NotNull ArrayList<FMSBarButtonItem> getRightItems() {
		return rightItems;
	}
	
	/**
	 Sets the title that is displayed on the navigation bar when this is the top item on its
	 {@link FMSNavigationController}. Clears any custom title view that may have been set on the item previously with
	 {@link FMSNavigationItem#setTitleView(View)}.
	 */
	
	public void setTitle(@NotNull String value) {
		title = value;
		// Cleared because a title view would otherwise take precedence over the new title.
		titleView = null;
		navigationController.navigationItemWasUpdated();
	}
	
	/// @returns the title that's currently set on the item.
	
	public @NotNull String getTitle() {
		return title;
	}
	
	/**
	 Sets the title view that's displayed on the navigation bar when this is the top item on its
	 {@link FMSNavigationController}. Setting a title view overrides any title that may have been set with
	 {@link FMSNavigationItem#setTitle(String)}.
	 */
	
	public void setTitleView(View value) {
		// Passing null falls back to the title text.
		titleView = value;
		navigationController.navigationItemWasUpdated();
	}
	
	/// @returns the custom title view that's currently set on the item, or null if one hasn't been set.
	
	public View getTitleView() {
		return titleView;
	}
}
