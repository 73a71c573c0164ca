/*
 * Base activity that forwards each lifecycle callback to the FMSApplication singleton. A static
 * field records which activity is in the foreground, so helpers such as dialogs can find it
 * without a reference. Application hooks run before super for start, stop, pause and state saving,
 * and after super for create, resume and destroy.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zalnolin.fmslib.FMSApplication;

public class FMSActivity extends AppCompatActivity
{
    /**
     * Shared by all instances; it is null whenever no FMSActivity is between onResume and onPause.
     */
    private static FMSActivity foregroundActivity;
    public static FMSActivity foregroundActivity() { return foregroundActivity; }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FMSApplication.getInstance().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        FMSApplication.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {

        FMSApplication.getInstance().onActivityStarted(this);

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        FMSApplication.getInstance().onActivityStopped(this);

        super.onStop();
    }

    @Override
    protected void onPause()
    {
        FMSApplication.getInstance().onActivityPaused(this);

        super.onPause();

        // Only the activity that holds the slot clears it, so pausing an activity that never
        // claimed it leaves the current holder alone.
        if (foregroundActivity == this)
        {
            foregroundActivity = null;
        }
    }

    @Override
    protected void onResume() {

        // The slot is claimed only when it is empty; an activity that resumes while another still
        // holds it leaves that holder in place.
        if(foregroundActivity == null)
        {
            foregroundActivity = this;
        }

        super.onResume();

        FMSApplication.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        FMSApplication.getInstance().onActivitySaveInstanceState(this, outState);

        super.onSaveInstanceState(outState);
    }

}
