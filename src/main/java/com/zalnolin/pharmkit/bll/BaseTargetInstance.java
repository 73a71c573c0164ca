package com.zalnolin.pharmkit.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PHKMyPharmacy;
import com.zalnolin.pharmkit.ui.controllers.BottomToolbarController;
import com.zalnolin.pharmkit.ui.controllers.HomeScreenMainLayoutController;

/**
 * App-wide factory for controllers and actions; a subclass installed through setTargetInstance
 * replaces any of them without other changes.
 */
public abstract class BaseTargetInstance 
{	
	/**
	 * Lazily falls back to an anonymous subclass with the default behaviour when nothing was set,
	 * or after destroy().
	 */
	public static synchronized BaseTargetInstance getInstance()
    {
        if(null == targetInstance)
        {
            targetInstance = new BaseTargetInstance(){};
        }
        
        return targetInstance;
    }
   
    /*
     * For main use in BaseApplication.createTargetInstance() so target instance can be overridden without changing anything else
     */
    public static synchronized void setTargetInstance(BaseTargetInstance ti)
    {
        targetInstance = ti;
    }
    
    protected static BaseTargetInstance targetInstance;

    public BaseTargetInstance() {}

    /*
     * Create HomeScreen main layout manager.
     */
    public HomeScreenMainLayoutController createHomeScreenController(Activity activity, View mainLayoutContainer, View headerContainer)
    {
    	return (new HomeScreenMainLayoutController(activity, mainLayoutContainer, headerContainer));
    }
    
    /**
     * Send the user to email to find a store
     * @param context
     */
    public void startFindstoreEmailIntent(Context context, String subject)
    {
        try
        {
            // Setup email intent.
            String mailto = "mailto:";

            // The address goes in EXTRA_EMAIL; ACTION_SENDTO with a mailto URI limits the chooser
            // to email apps.
            Uri uri = Uri.parse(mailto);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(uri);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.find_store_email) });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.find_store_msgSend_text));

            // Start email activity.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.device_choose_email_client)));

            /**
             * Report the action to telemetry.
             */
            String pharmacyId = PHKMyPharmacy.myPharmacy();
            // Telemetry is still reported with null store info when no pharmacy is chosen.
            PHKTelemetryItems.TelemetryStoreInformation storeInfo = null;

            if (pharmacyId != null)
            {
            	storeInfo = new PHKTelemetryItems.TelemetryStoreInformation();
            	storeInfo.identifier = pharmacyId;
            	storeInfo.name = PHKMyPharmacy.storeName();
            }

            /**
             * Trigger that the email message was opened.
             */
            PHKTelemetryItems.emailedStore(storeInfo);
        }
        catch (Exception e)
        {
            // Email client is either missing or unable to launch.
            // Show error dialog window.
            DialogHelper.ShowMessageWindow(context,
            		                        context.getResources().getString(R.string.dialog_error),
                                            context.getResources().getString(R.string.dialog_error_email));
        }
    }


    /*
     * Create bottom toolbar
     */
    public BottomToolbarController createBottomToolBar(Context ctx, View bottom_tools_layout)
    {
    	return (new BottomToolbarController(ctx, bottom_tools_layout));
    }
    

    
    /*
     * Return the build type of the app
     */
    public String getBuildType()
    {
    	return "release";
    }
    
    
    // Clears the shared target instance.
    public static void destroy()
    {
        // The next getInstance() call then creates a fresh default instance.
        targetInstance = null;
    }
}
