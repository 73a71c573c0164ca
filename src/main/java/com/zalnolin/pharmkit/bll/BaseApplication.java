/*
 * Supplies this app's settings to the FMSApplication base class: telemetry extras, the
 * notification registration URL, the build type and the flavor. onCreate calls
 * createTargetInstance before super.onCreate, so the subclass sets the target instance before the
 * base class starts up. destroyApplication clears that shared instance.
 */
package com.zalnolin.pharmkit.bll;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PHKMyPharmacy;

import org.json.JSONObject;

public abstract class BaseApplication extends FMSApplication 
{
    public abstract void createTargetInstance();
    
    public void destroyApplication()
    {
        BaseTargetInstance.destroy();
    }

    public void onCreate()
    {
        createTargetInstance();
    	super.onCreate();
    }        
    
    public JSONObject getAdditionalTelemetryInformation()
    {
		// With no chosen pharmacy, no extra telemetry data is sent and null is returned.
		String pharmacyId = PHKMyPharmacy.myPharmacy();

		if (pharmacyId != null)
		{
			JSONObject appData = new JSONObject();
			try 
			{
				appData.put("myStoreIdentifier", pharmacyId);
				appData.put("myStoreName", PHKMyPharmacy.storeName());
				
				return appData;
			} 
			catch (Exception e) 
			{
				// If building the JSON fails, control falls through to the final return, so the
				// caller gets null rather than partial data.
				e.printStackTrace();
			}
		}    			

    	return null;
    }
    
	@Override
    public JSONObject getPushNotificationAppData()
    {
		return null;
    }
    
    @Override 
    public String getApplicationFLAVOR()
    {
    	return "";
    }
    
    @Override
    public String getNotificationsListURL()
    {
        // The registration endpoint is the regUrlProd string resource followed by "/register".
        return getString(R.string.regUrlProd) + "/register";
    }

    @Override
    public String getBuildType()
    {
    	return "release";
    }
    
    @Override
    public void registerLocalBroadcastReceivers()
    {
    }    
}
