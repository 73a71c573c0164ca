package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 Controls a navigation bar and a stack of fragments. The currently active fragment is the top fragment on the stack.
 You can push (add) or pop (remove) fragments on/off the stack. Pushes and pops can optionally be animated.
 */

public class FMSNavigationController extends FMSFragment {
	
	/**
	 * Each stays null until getNavigationBar or getToolbar creates one lazily or onCreateView takes
	 * the bar from the layout.
	 */
	private FMSNavigationBar navigationBar = null;
	private FMSToolbar toolbar = null;
	/**
	 * Index 0 is the root and the last element is the visible top fragment.
	 */
	private ArrayList<FMSFragment> fragments = new ArrayList<>();
	/**
	 * These animations are static, so every controller shares them. Each one is loaded once, on
	 * first use.
	 */
	private static Animation hideNavigationBarAnimation = null;
	private static Animation showNavigationBarAnimation = null;
	private static Animation hideToolbarAnimation = null;
	private static Animation showToolbarAnimation = null;
	
	/** @returns the currently visible navigation bar. If a custom navigation bar has not been set, a default one will
	 be created for you.
	 */
	
	public FMSNavigationBar getNavigationBar() {
		if (navigationBar == null) {
			navigationBar = new FMSNavigationBar(getFragmentActivity());
		}
		return navigationBar;
	}
	
	/**
	 @brief Sets a custom navigation bar.
	 @note The navigation bar is still largely controlled by the navigation controller. For example, the navigation
	 controller adds a back arrow when more than one fragment is on the stack and sets the navigation bar title to
	 the title of the current navigation item.
	 */
	
	public void setNavigationBar(@Nullable FMSNavigationBar navbar) {
		navigationBar = navbar;
	}
	
	/**
	 Adds a fragment to the list of fragments managed by this navigation controller without performing a fragment
	 transaction or updating the bars.
	 */
	
	public void addFragmentToList(FMSFragment fragment) {
		// The stack changes but the screen does not, so the caller must trigger a transaction and
		// a bar refresh itself.
		fragments.add(fragment);
	}
	
	/**
	 * Rebuilds both bars from the top fragment's navigation item. This assumes the stack is not
	 * empty, because a null top fragment fails at the next call.
	 */
	private void updateBars() {
		// Called for its side effect, so that navigationBar is non-null before it is used below.
		getNavigationBar();
		
		FMSFragment topFragment = getTopFragment();
		FMSNavigationItem navigationItem = topFragment.getNavigationItem();
		// A fragment without an item gets an empty title and no bar buttons.
		if (navigationItem == null) {
			navigationItem = new FMSNavigationItem(this);
		}
		
		// Update the navigation item title
		
		View navigationItemTitleView = navigationItem.getTitleView();
		// A custom title view takes precedence over the title text.
		if (navigationItemTitleView != null) {
			navigationBar.setCustomTitleView(navigationItemTitleView);
		} else {
			navigationBar.setTitle(navigationItem.getTitle());
		}
		
		// Update the navigation item nav buttons
		
		ArrayList<FMSBarButtonItem> leftItems = navigationItem.getLeftItems();
		// A back arrow is shown only when there is a fragment below the top one to return to.
		if (fragments.size() > 1) {
			FMSFragmentActivity activity = getFragmentActivity();
			ImageView backArrow = new ImageView(activity);
			backArrow.setImageDrawable(getResources().getDrawable(R.drawable.fms_back_arrow));
			backArrow.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor));
			// Copied so that inserting the arrow never changes the navigation item's own list.
			leftItems = new ArrayList<>(leftItems);
			FMSBarButtonItem navArrow = new FMSBarButtonItem(activity, backArrow);
			navArrow.setOnClickListener((view) -> {
				this.popFragment(true);
			});
			// Index 0 puts the arrow to the left of the item's own buttons.
			leftItems.add(0, navArrow);
		}
		navigationBar.setLeftItems(leftItems);
		navigationBar.setRightItems(navigationItem.getRightItems());
		
		// Update the toolbar
		
		if (toolbar != null) {
			toolbar.setItems(topFragment.getToolbarItems());
		}
	}
	
	/**
	 Pushes a fragment on to the top of the stack. The new fragment is now visible, and will be visible when the
	 navigation controller is visible.
	 @param animated YES to animate the transition. NO to make the transition immediately.
	 */
	
	public void push(FMSFragment fragment, boolean animated) {
		// All work, including adding to fragments, runs inside the queued runnable, so the stack
		// does not change when push returns.
		queueRunnable(() -> {
			fragments.add(fragment);
			fragment.setFragmentActivity(getFragmentActivity());
			fragment.wasPushedTo(this);
			// The bars are refreshed through the pushed fragment's own queue, after it has become
			// the top.
			fragment.queueRunnable(() -> updateBars());
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			if (animated) {
				transaction.setCustomAnimations(R.anim.fms_fragment_slide_left_enter,
					R.anim.fms_fragment_slide_left_exit);
			}
			// Replace, not add: only the top fragment is attached to fragmentHost. Lower fragments
			// live only in the list.
			transaction.replace(R.id.fragmentHost, fragment);
			transaction.commit();
		});
	}
	
	/** Pops the top fragment off the stack.
	 @param animated YES to animate the transition. NO to make the transition immediately.
     @return the popped fragment.
	 */
	
	public @Nullable FMSFragment popFragment(boolean animated) {
		int lastIndex = getTopFragmentIndex();
		// The root at index 0 is never popped. A stack of one or zero fragments returns null.
		if (lastIndex > 0) {
			// Unlike push, removal happens at once, so getTopFragment sees the new top right away.
			// Only the transaction is deferred.
			FMSFragment result = fragments.remove(lastIndex);
            queueRunnable(() -> {
				result.wasPoppedFrom(this);
				// Runs after the removal, so the back arrow disappears once only the root remains.
				updateBars();
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				if (animated) {
					transaction.setCustomAnimations(R.anim.fms_fragment_slide_right_enter,
						R.anim.fms_fragment_slide_right_exit);
				}
				transaction.replace(R.id.fragmentHost, getTopFragment());
				transaction.commit();
			});
            return result;
        } else {
            return null;
        }
	}

	/** Pops fragments until you reach an instance of the specified fragment on the stack. This is useful when you just
	 want to pop back to a fragment that may not be on top, but somewhere else in the stack.  If the specified fragment
	 doesn't exist, nothing is popped.
	 @param animated YES to animate the transition. NO to make the transition immediately.
	 @return The fragments remaining on the stack.
	 */

	public @Nullable ArrayList<FMSFragment> popTo(FMSFragment fragment, boolean animated) {
		if (fragments.contains(fragment)) {
			// This ends because the target is on the stack and each pop removes one fragment
			// synchronously.
			while (getTopFragment() != fragment) {
				popFragment(animated);
			}
		}
		// This is the live list, not a copy.
		return fragments;
	}

	/**
	 Pops all but the first view controller that was pushed on to the stack. This is a convenience method for calling
	 {@link FMSNavigationController#popTo(FMSFragment, boolean)} with the root fragment in the stack.
	 @param animated YES to animate the transition. NO to make the transition immediately.
	 @return The fragments remaining on the stack.
	 */

	public @NotNull ArrayList<FMSFragment> popToRootFragment(boolean animated) {
		// An empty stack makes get(0) throw IndexOutOfBoundsException.
		return popTo(fragments.get(0), animated);
	}

	private int getTopFragmentIndex() {
		// Returns -1 when the stack is empty.
		return fragments.size() - 1;
	}
	
	/// Returns the visible fragment at the top of the stack, if the stack isn't empty.
	
	public @NotNull FMSFragment getTopFragment() {
        int lastIndex = getTopFragmentIndex();
        if (lastIndex < 0) {
            return null;
        }
		return fragments.get(lastIndex);
	}
	
	/// Returns the deepest visible fragment, if the stack isn't empty.

	public @NotNull FMSFragment getVisibleFragment() {
		// A fragment presented by the controller wins. Otherwise the presentedFragment chain is
		// followed from the top fragment to its end. For example, top A presents B, which presents
		// C, and this returns C.
		FMSFragment visibleFragment = presentedFragment;
		if (visibleFragment == null) {
			visibleFragment = getTopFragment();
			if (visibleFragment != null) {
				FMSFragment fragment = visibleFragment;
				while (fragment != null) {
					FMSFragment presented = fragment.presentedFragment;
					visibleFragment = fragment;
					fragment = presented;
				}
			}
		}
		return visibleFragment;
	}
	
	/// Returns the fragments on the stack.
	
	public @NotNull ArrayList<FMSFragment> getFragments() {
		return fragments;
	}

	/**
	 Replaces the fragments on the stack.
	 @param animated NO. This method doesn't perform any animations. Use push(), pop(), or popTo() for animations.
	 */
	
	public void setFragments(@NotNull ArrayList<FMSFragment> fragments, boolean animated) {
		// The caller's list is stored as is, so later pushes and pops modify it. No transaction is
		// made; onViewCreated and onResume attach the top fragment.
		this.fragments = fragments;
		// For an empty list, no fragment is notified and the bars are not refreshed.
		if (fragments.size() > 0) {
			for (FMSFragment fragment : fragments) {
				fragment.wasPushedTo(this);
			}
			updateBars();
		}
	}
	
	/**
	 @brief Hides the navigation bar.
     @param hidden TRUE to hide it, NO to show it.
	 @param animated YES to animate the transition.
	 */
	
	public void setNavigationBarHidden(boolean hidden, boolean animated) {
		// Animates only a real change of state. The visibility below is set either way.
		if (animated && hidden != isNavigationBarHidden()) {
			if (hidden) {
				if (hideNavigationBarAnimation == null) {
					hideNavigationBarAnimation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fms_fragment_slide_up_exit);
				}
				getNavigationBar().startAnimation(hideNavigationBarAnimation);
			} else {
				if (showNavigationBarAnimation == null) {
					showNavigationBarAnimation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fms_fragment_slide_down_enter);
				}
				getNavigationBar().startAnimation(showNavigationBarAnimation);
			}
		}
		// GONE also removes the bar from layout, so the content can take its space.
		getNavigationBar().setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	/** @return YES if the navigation bar is hidden.
	 */
	
	public boolean isNavigationBarHidden() {
		// Only GONE counts as hidden; INVISIBLE reads as shown.
		return getNavigationBar().getVisibility() == View.GONE;
	}
	
	/** Hides the navigation bar.
	 @param hidden YES to hide it, NO to show it.
	 */
	
	public void setNavigationBarHidden(boolean hidden) {
		setNavigationBarHidden(hidden, false);
	}

	/** Hides/shows the toolbar.
	 @param hidden YES to hide it, NO to show it.
	 @param animated YES to animate the transition.
	 */
	
	public void setToolbarHidden(boolean hidden, boolean animated) {
		if (animated && hidden != isToolbarHidden()) {
			if (hidden) {
				if (hideToolbarAnimation == null) {
					hideToolbarAnimation = AnimationUtils.loadAnimation(getFragmentActivity(),
						R.anim.fms_fragment_slide_down_exit);
				}
				getToolbar().startAnimation(hideToolbarAnimation);
			} else {
				if (showToolbarAnimation == null) {
					showToolbarAnimation = AnimationUtils.loadAnimation(getFragmentActivity(),
						R.anim.fms_fragment_slide_up_enter);
				}
				getToolbar().startAnimation(showToolbarAnimation);
			}
		}
		getToolbar().setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	/// @return YES if the toolbar is hidden.
	
	public boolean isToolbarHidden() {
		return getToolbar().getVisibility() == View.GONE;
	}
	
	/** Hides/shows the toolbar.
	 @param hidden YES to hide it, NO to show it.
	 */
	
	public void setToolbarHidden(boolean hidden) {
		setToolbarHidden(hidden, false);
	}
	
	public FMSToolbar getToolbar() {
		if (toolbar == null) {
			toolbar = new FMSToolbar(getFragmentActivity());
		}
		return toolbar;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
		savedInstanceState) {
		// The bars from the layout replace any bars set earlier or created lazily, and keep their
		// hidden state.
		View view = inflater.inflate(R.layout.fms_navigation_controller, container, false);
		int navigationBarVisibility = navigationBar != null ? navigationBar.getVisibility() : View.VISIBLE;
		int toolbarVisibility = toolbar != null ? toolbar.getVisibility() : View.VISIBLE;
		navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
		toolbar = (FMSToolbar) view.findViewById(R.id.toolbar);
		navigationBar.setVisibility(navigationBarVisibility);
		toolbar.setVisibility(toolbarVisibility);
		return view;
	}
	
	@Override
	public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Add the default fragment if present
		if (!fragments.isEmpty()) {
			// The bars are refreshed before the top fragment is attached.
			updateBars();
			FMSFragment fragment = getTopFragment();
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.fragmentHost, fragment);
			transaction.show(fragment);
			transaction.commit();
		}
		
		// Called last, once fragmentHost exists and the initial top fragment has been committed.
		processRunnables();
	}
	
	@Override
	public void onResume() {
		// The top fragment is re-attached on every resume, not only on the first one.
		if (!fragments.isEmpty()) {
			updateBars();
			FMSFragment fragment = getTopFragment();
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.fragmentHost, fragment);
			transaction.show(fragment);
			transaction.commit();
		}
		super.onResume();
	}
	
	@Override
	public boolean handleBackButton(boolean animated) {
		boolean result = false;
		if (presentedFragment != null) {
			result = presentedFragment.handleBackButton(animated);
		} else {
			FMSFragment fragment = getTopFragment();
			if (fragment != null) {
				result = fragment.handleBackButton(animated);
			}
		}
        // The root is never popped, so a single-fragment stack falls through to the dismiss step.
        if (!result && popFragment(animated) != null) {
	        result = true;
        }
		if (!result && presentingFragment != null) {
			dismiss(animated, null);
			result = true;
		}
		return result;
	}
	
	// Called by FMSNavigationItem when its title or nav items change.
	
	void navigationItemWasUpdated() {
		// Package-private. The FMSNavigationItem setters call this.
		updateBars();
	}
}
