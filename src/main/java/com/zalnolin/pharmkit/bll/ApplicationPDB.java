/*
 * Holds app-wide device and locale facts taken from a Context, plus a first-load flag stored in
 * the default SharedPreferences. getInstance creates one shared instance on first use, and that
 * instance keeps the first caller's Context; contexts passed on later calls are ignored. The
 * constructor first stores the locale's leading token, then loads the saved flag, then reduces the
 * UI language to "fr" or "en". set_firstload updates both the field and the stored preference, so
 * a later instance reads the new value.
 */
package com.zalnolin.pharmkit.bll;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ApplicationPDB {

	
	private Context mContext;
	private String locale;
	private boolean isfirstload;
	

	

	public static final String LOG_TAG = "EXAMPLEPHARMACY";

	private String territory = "";
	private String locale_lang;
	
	private static ApplicationPDB instance;
	
	public static ApplicationPDB getInstance(Context context)
	{
		if (instance==null)
		{
			instance=new ApplicationPDB(context);
		}
		return instance;
	}

	public ApplicationPDB(Context context) {

		this.mContext = context;
		
		initApplicationInformation();
		
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The default is the field's initial value, false, so the flag reads false until
		// set_firstload has written the "firstload" key.
		isfirstload= app_preferences.getBoolean("firstload", isfirstload);
		
		locale_lang = context.getResources().getConfiguration().locale.getLanguage();
		
		// Any language other than French or English falls back to English; for example "de"
		// becomes "en".
		if (!locale_lang.equals("fr") && !locale_lang.equals("en")){
			locale_lang="en";
		}
			
	}
	
	
	
	private void initApplicationInformation() {

		
        Locale locale = mContext.getResources().getConfiguration().locale;

        // A locale string such as "fr_CA" is split on underscores, and only the first token, "fr",
        // is kept in the locale field.
        StringTokenizer st = new StringTokenizer (locale.toString(),"_");

      this.locale = st.nextToken();
		
	}



	


	public void set_firstload(boolean load) {
		this.isfirstload = load;

		Log.v("firstload make apppdb ",""+isfirstload);
		
		SharedPreferences.Editor edit =  
		PreferenceManager.getDefaultSharedPreferences(mContext).edit(); 
		    
		edit.putBoolean("firstload", isfirstload); 
		// commit writes synchronously, so the flag is on disk when this method returns.
		edit.commit(); 

	}
	

	
	/*Get the device Android release version*/
	
	
	
	public String getDeviceSoftwareVersion() {
		
		return Build.VERSION.RELEASE;
		
	}
	
	 public int getApplicationImportance(){
	     List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

	     // Finds the running process whose name equals this app's package and returns its
	     // importance; -1 means no matching process was listed.
	     for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
	        if (process.processName.equals(mContext.getPackageName())) {
	           Log.i("IMPORTANCE CODEn:" + process.processName,"pack:"+process.pkgList.toString()+" p:"+process.importance);
	           return process.importance;
	        }
	     }

	     return -1;
	}


	public String getLocale_lang() {
		return locale_lang;
	}
	
}
