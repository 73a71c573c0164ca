package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base fragment with navigation-controller support and its own present/dismiss stack, which swaps
 * fragments in the R.id.rootFragment container.
 */
public class FMSFragment extends Fragment {
    /**
     * Reference to containing activity
     */
    @Nullable
    private FMSFragmentActivity fragmentActivity;

    /**
     * Reference to containing navigation controller
     */
    @Nullable
    private FMSNavigationController navigationController;

    /**
     * Reference to fragment that has been presented from this one
     */
    @Nullable
    protected FMSFragment presentedFragment;

    /**
     * Reference to the fragment that presented this one
     */
    @Nullable
    protected FMSFragment presentingFragment;

    /**
     * Reference to the fragment that is the root of the current fragment hierarchy
     */
    @Nullable
    private FMSFragment rootFragment;

    /**
     * Title for the fragment.
     */
    private String title;

    public FMSFragment() {
        super();

        // Retained across configuration changes, so the presenting and presented links and the run
        // queue survive activity recreation.
        this.setRetainInstance(true);
    }

    /**
     * Return the containing FMSFragmentActivity.
     * Returns NULL if not in an FMSFragmentActivity.
     */
    public FMSFragmentActivity getFragmentActivity() {
        return fragmentActivity;
    }

    /**
     * Sets the parent FMSFragmentActivity for the fragment. Should only be called by FMSFragmentActivity
     */
    void setFragmentActivity(FMSFragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    ////////////////////////////////////////////////////////////
    // NAVIGATION BAR
    ////////////////////////////////////////////////////////////

    /**
     * Tracking for whether or not the view was popped off the navigation controller
     */
    protected boolean wasPoppedFromNavigationController;

    /**
     * Function called when the fragment is pushed to a navigation controller
     */
    public final void wasPushedTo(FMSNavigationController navigationController){
        // The controller must be set before getNavigationItem(), which returns null without one.
        this.navigationController = navigationController;

        // Get the navigation item so that title and back button changes will show up.
        getNavigationItem();
    }

    /**
     * Function called when the fragment is popped from a navigation controller
     */
    public final void wasPoppedFrom(FMSNavigationController navigationController) {
        // Only the flag is set; the controller reference is kept.
        this.wasPoppedFromNavigationController = true;
    }

    /**
     * Reference to the navigation controller, if we are in one
     */

    public FMSNavigationController getNavigationController() {
        // Without its own controller, the fragment walks up its parent fragments to find one, and
        // returns null if none has one.
        if (navigationController != null) {
            return navigationController;
        }

        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof FMSFragment) {
            return ((FMSFragment)parentFragment).getNavigationController();
        }

        return null;
    }

    /**
     * This item holds the navigation bar values.
     * Set values inside the tree to update the navigation bar.
     */
    @Nullable
    private FMSNavigationItem navigationItem = null;

    public FMSNavigationItem getNavigationItem() {
        if (navigationController == null) {
            return null;
        }

        // Created once and reused, tied to the first controller seen.
        if (navigationItem == null) {
            navigationItem = new FMSNavigationItem(navigationController);
        }

        return navigationItem;
    }

    /**
     * Sets the title for the fragment. This is shown in the navigation bar.
     */
    public void setTitle(String title){
        this.title = title;

        getNavigationItem();

        // navigationItem is non-null here, because getNavigationItem() ran with a controller set.
        if (navigationController != null && navigationController.getNavigationBar() != null) {
            navigationItem.setTitle(title);
            navigationController.getNavigationBar().setTitle(title);
        }
    }

    ////////////////////////////////////////////////////////////
    // PRESENTING AND DISMISS FRAGMENT
    ////////////////////////////////////////////////////////////

    /**
     * The present or dismiss completion functions
     */
    @Nullable
    private Runnable presentCompletion;

    @Nullable
    private  Runnable dismissCompletion;

    /**
     * Presents a new fragment on top of the stack.
     */
    protected void present(FMSFragment fragment, boolean animated, @Nullable Runnable completion) {
        if (navigationController != null) {
            // DEFER this to the nav controller
            navigationController.present(fragment, animated, completion);
        } else {
            // since we may get here early, before we have a proper fragment activity, and because
            // fragment transactions don't work unless the activity is started it is best to
            // defer this if we don't have a fragment activity.
            queueRunnable(() -> {
                presentedFragment = fragment;
                // fragmentActivity is read when the runnable runs, so it must be set by then.
                presentedFragment.setFragmentActivity(fragmentActivity);
                presentedFragment.presentingFragment = this;
                presentedFragment.presentCompletion = completion;
                rootFragment = fragmentActivity.getRootFragment();

                FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                if (animated) {
                    // Choose the correct animation.
                    transaction.setCustomAnimations( R.anim.fms_fragment_slide_up_enter, 0);
                }
                // Replaces the whole container. This fragment leaves the view but stays reachable
                // through presentingFragment for the dismiss.
                transaction.replace(R.id.rootFragment, fragment);
                transaction.commit();
            });
        }
    }

    /**
     * Dismisses a fragment that was presented on top of the stack.
     */
    protected void dismiss(boolean animated, @Nullable Runnable completion) {
        queueRunnable(() -> {
            if (presentedFragment == null) {
                // A fragment that presented nothing passes the dismiss to its presenter, which
                // swaps itself back in.
                if (presentingFragment != null) {
                    // Forward the dismiss to the presenting fragment
                    presentingFragment.dismiss(animated, completion);
                }
            } else {
                FMSFragment nextFragment = this;
                // The completion is stored on the fragment that is leaving, so it runs from that
                // fragment's onPause.
                presentedFragment.dismissCompletion = completion;

                FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                if (animated) {
                    // Choose the correct animation.
                    transaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit);
                }
                transaction.replace(R.id.rootFragment, nextFragment);
                transaction.commit();

                // Cleared so handleBackButton and later dismisses treat this fragment as the top
                // again.
                presentedFragment = null;

            }
        });
    }


    /**
     * Handles the back button by dismissing the fragment.
     */
    public boolean handleBackButton(boolean animated) {

        // If this fragment has presented another view controller, then dismiss that.
        if (presentedFragment != null) {
            // Recurses to the topmost presented fragment, which then dismisses itself through its
            // presenter.
            return presentedFragment.handleBackButton(animated);
        } else if (presentingFragment != null) {
            dismiss(animated, null);
            return true;
        }

        // False means nothing was presented here, and the caller handles back itself.
        return false;
    }


    ////////////////////////////////////////////////////////////
    // LIFE CYCLE EVENTS
    ////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // Call any pending completion handlers.
        super.onPause();
        // Runs once, when this fragment pauses as it is replaced on dismiss, and is then cleared
        // so it won't repeat.
        if (dismissCompletion != null) {
            dismissCompletion.run();
            dismissCompletion = null;
        }
    }

    @Override
    public void onResume() {
        // Call any pending completion handlers.
        super.onResume();

        // Runs once, when the presented fragment first resumes after being shown.
        if (presentCompletion != null) {
            presentCompletion.run();
            presentCompletion = null;
        }
    }


    ////////////////////////////////////////////////////////////
    // ACTIONBAR ITEMS
    ////////////////////////////////////////////////////////////

    /**
     * Return the list of items to show in the top toolbar of the main activity.
     * Override this to set items.
     */
    @Nullable
    public List<FMSBarButtonItem> getToolbarItems() {
        return null;
    }

    ////////////////////////////////////////////////////////////
    // POST-PONE RUN COMMANDS
    ////////////////////////////////////////////////////////////

    /*
     * When fragments are recovering from activity destruction, they may not be ready to be attached to an
     * activity, or fire fragment transactions. This lets us queue up commands to run when the fragment is
     * fully ready.
     */

    private ArrayList<Runnable> runnables = new ArrayList<Runnable>();



    /**
     * A null list means the queue has been drained, so later commands run at once on the calling
     * thread.
     */
    protected synchronized void queueRunnable(@NotNull Runnable runnable) {
        if (runnables == null){
            // The queue has already been processed, so run right away.
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    protected synchronized void processRunnables(){
        if (runnables != null) {
            // Commands run in the order they were queued.
            for( Runnable runnable : runnables ){
                runnable.run();
            }

            // Set to null rather than emptied, so the queue is drained only once per instance.
            runnables = null;
        }

    }

    @Override
    @CallSuper
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once the view exists, queued fragment transactions can be committed.
        processRunnables();
    }
}
