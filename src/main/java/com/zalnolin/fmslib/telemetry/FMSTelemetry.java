package com.zalnolin.fmslib.telemetry;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over one lazily created instance. Entries are buffered in SQLite and uploaded in
 * batches from background threads.
 */
public class FMSTelemetry {
	//parameter for the telemetry request
	private final static int TELEMETRY_VERSION = 1;
	
	private Uri telemetryURL = null;

	/**
	 * This runs before the constructor body, which the placeholder check below relies on.
	 */
	private String appName = FMSApplication.appContext().getString(R.string.app_name);
	
	//database
	private DBTelemetryMaster.DevOpenHelper mHelper;
	
	// mDbTelemetryMaster and telemetrySession can be shared across entities, as long as they all use the
	// same database
	private DBTelemetryMaster mDbTelemetryMaster;
	private DBTelemetrySession telemetrySession;
	
	public static String FMSApplicationDidBecomeActiveNotification = "FMSApplicationDidBecomeActiveNotification";
	public static String FMSApplicationDidEnterBackgroundNotification = "FMSApplicationDidEnterBackgroundNotification";
	public static String FMSApplicationWillEnterForegroundNotification = "FMSApplicationWillEnterForegroundNotification";
	public static String FMSApplicationWillResignActiveNotification = "FMSApplicationWillResignActiveNotification";
	public static String FMSApplicationWillTerminateNotification = "FMSApplicationWillTerminateNotification";
	public static String FMSApplicationDidReceiveMemoryWarningNotification = "FMSApplicationDidReceiveMemoryWarningNotification";
	
	
	/**
	 * Sent when the component launched
	 */
	public static String ComponentActiveNotification = "component launched";
	
	/**
	 * Sent when component is exited
	 */
	public static String ComponentStopNotification = "component exited";
	
	
	/**
	 * Throws when app_name still holds the placeholder, so the first addEntry call fails with it.
	 */
	private FMSTelemetry()
	{
		telemetryURL = getTelemetryURL();
		if (appName.equals("FIXME")) {
			throw new RuntimeException("You need to override R.string.app_name");
		}
		
		initHelper();
	}
	
	private static FMSTelemetry getInstance() {
		if (instance == null) instance = new FMSTelemetry();
		return instance;
	}
	static private FMSTelemetry instance;
	
	
	/**
	 * For adding a telemetry entry without component or detail
	 * @param name Name of the telemetry entry
	 */	
	public static void addEntry(String name) {
		addEntry(name, null, new LinkedHashMap<String, String>());
	}
	
	
	/**
	 * For adding a telemetry entry without component but has detail.
	 * @param name : name of the telemetery entry
	 * @param detailName : detailName or tag of this entry
	 * @param detailValue : value of this entry
	 */
	public static void addEntry(String name, String detailName, String detailValue) {
		addEntry(name, null, detailName, detailValue);
	}
	
	
	/**
	 * Adds a telemetry entry with a map detail.
	 * @param name : name of the entry
	 * @param detail : detail keyvalue of the entry
	 */
	public static void addEntry(String name, JSONObject detail) {
		Map<String, String> detailMap = new LinkedHashMap<String, String>();
		String tag;
		// Keys are read by index from names(). A key that fails is logged and skipped, and the
		// rest are still stored. Values go through toString, so nested objects are stored as their
		// JSON text. A null detail throws at length().
		for (int i = 0; i < detail.length(); i++) {
			try {
				tag = detail.names().getString(i);
				detailMap.put(tag, detail.get(tag).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		addEntry(name, null, detailMap);
		
	}


	/**
	 * Adds a telemetry entry with a map detail.
	 * @param name : name of the entry
	 * @param detail : detail keyvalue of the entry
	 */
	public static void addEntry(String name, Map<String, String> detail) {
		addEntry(name, null, detail);
	}
	
	
	/**
	 * Adds a telemetry entry.
	 * @param name : name of the entry
	 * @param component : component name of this entry
	 */
	public static void addEntry (String name, String component) {
		// The cast picks the Map overload; a bare null would be ambiguous with the
		// String,String,String one.
		addEntry(name, component, (Map<String, String>)null);
	}
	
	
	/**
	 * Adds a telemetry entry with detail keyvalue affiliated to it.
	 * 
	 * @param name : name of the entry
	 * @param component : this refers to the component where this telemetry entry is an activity of, can be null
	 * @param detailName : detailName or tag of this entry
	 * @param detailValue : value of this entry
	 */
	public static void addEntry (String name, String component, String detailName, String detailValue) {
		
		Map<String, String> detailMap = null;
		// If either half is null, the entry is stored with no details.
		if (detailName != null && detailValue != null) {
			detailMap = new LinkedHashMap<String, String>();
			detailMap.put(detailName, detailValue);
		}
		
		addEntry(name, component, detailMap);
	}
	
	
	/**
	 * Adds a telemetry entry with details.
	 * @param name : the name of the telemetry entry.
	 * @param component : this refers to the component where this telemetry entry is an activity of, can be null
	 * @param detail : details of this telemetry entry
	 */
	public static void addEntry(String name, String component, Map<String,String> detail) {
		// Returns at once; the write happens on a background thread.
		getInstance().addEntryToDB(name, component, detail);
	}
	
	
	/**
	 * returns the telemetry url
	 * @return telemetry url
	 */
	private Uri getTelemetryURL() {
		
		FMSApplication app = FMSApplication.getInstance();
		
		Uri.Builder urlBuilder = new Uri.Builder();
		urlBuilder.scheme(FMSWebservice.FMSWebserviceProtocol());
		urlBuilder.authority(FMSWebservice.FMSWebserviceHostname());
		urlBuilder.appendPath("telemetry");
		urlBuilder.appendPath(app.getAppId());
		urlBuilder.appendPath(String.valueOf(TELEMETRY_VERSION));
		urlBuilder.appendPath("submit");

		return urlBuilder.build();
	}
	
	private String getDbPath() {
		File path = new File(FMSApplication.getInstance().getFilesDir(), "db");
		// Creates the parent directory before SQLite opens the file. If it already exists, mkdirs
		// just returns false.
		path.mkdirs();
		path = new File(path, "FMSTelemetry.db");
		return path.getAbsolutePath();
	}

	private void initHelper() {
		if (this.mHelper == null) {
			try {
				// Passing an absolute path as the name puts the database under files/db instead of
				// the default database directory.
				this.mHelper = new DBTelemetryMaster.DevOpenHelper(FMSApplication.appContext(), this.getDbPath(), null);
				SQLiteDatabase db = mHelper.getWritableDatabase();

				mDbTelemetryMaster = new DBTelemetryMaster(db);
				telemetrySession = mDbTelemetryMaster.newSession();
				
			} catch (Exception e) {
				// All three are cleared together, so addEntryToDB sees a null session and drops
				// entries. This is only attempted from the constructor, so it is never retried.
				mHelper = null;
				mDbTelemetryMaster = null;
				telemetrySession = null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This method is the implementation of all the add entry methods
	 * used to save the telemetry data into the database
	 * 
	 * @param name name of the telemetry
	 * @param component name of the component
	 * @param details dictionary of details
	 */
	private void addEntryToDB(final String name, final String component, final Map<String, String> details) {
		
		// Telemetry stays off for the process if the database could not be opened.
		if (telemetrySession == null) {
			//we don't really care if there is an error for telemetry
			return;
		}
		//run this in a different thread
		new Thread() {
			public void run() {
				/*
				 * This only saves the name of the telemetry.
				 */
				FMSTelemetryItem fmsTItem = telemetrySession.getFmsItemFactory().loadItemByName(name);
				if (fmsTItem == null) {
					fmsTItem = new FMSTelemetryItem(name);
					try {
						telemetrySession.getFmsItemFactory().insert(fmsTItem);
					} catch (Throwable e) { };//another thread may have just inserted the same name; it is there either way
				}
				
				
				/*
				 * Record the component, if this component is already present, insertion is ignored.
				 * Because the identifier of an component is its name by nature
				 */
				if (component != null) {
					FMSTelemetryComponent fmsTComponent = new FMSTelemetryComponent(component);
					try {
						telemetrySession.getFmsComponentFactory().insert(fmsTComponent);
					} catch (Throwable e) { };//must leave this empty because we just want to try to insert and if it fails we just ignore it. 
				}
				
				
				/*
				 * Record down the entry itself.
				 * For certain reason, component can't be null. It has to be some other string,
				 * thus if this entry is not related to any component, put this a "".
				 */
				final FMSTelemetryEntry fmsTEntry = new FMSTelemetryEntry(UUID.randomUUID().toString(), FMSDate.stringFromDate(new Date()), name, component==null?"":component);
				telemetrySession.getFmsEntryFactory().insert(fmsTEntry);
				
				
				/* 
				 * Record down the details of this entry
				 */
				if (details != null && details.size() > 0) {
					List<FMSTelemetryDetail> fmsTDetails = new ArrayList<FMSTelemetryDetail>();
					FMSTelemetryDetail currentFmsTDetail;
					for (String strKey : details.keySet()) {
						currentFmsTDetail = new FMSTelemetryDetail(null, fmsTEntry.getIdentifier(), strKey, details.get(strKey));
						fmsTDetails.add(currentFmsTDetail);
					}
					// All details of one entry are written in a single transaction.
					telemetrySession.getFmsDetailsFactory().insertInTx(fmsTDetails);
				}

				//check if we need to upload
				uploadTelemetry();
			}
		}.start();
		
	}
	
	
	/**
	 * Checks if more than 10 telemetry entries have been collected and uploads them to the server.
	 * Then delete the uploaded items from the database. One upload runs at a time, so entries
	 * added meanwhile find the sent ones deleted and are not sent twice.
	 */
	private synchronized void uploadTelemetry () {
		
		//get a list of saved telemetry entries
		List<FMSTelemetryEntry> telemetryEntries = telemetrySession.getFmsEntryFactory().loadAllWithDetails();

		//check if number is enough for uploading
		if (telemetryEntries.size() > 10) {
			
			//create the request
			Request.Builder requestBuilder = new Request.Builder()
					.url(telemetryURL.toString())
					.header("Content-Encoding", "gzip")
					.addHeader("CONNECTION", "keep-alive")
					.addHeader("Content-Type", "application/json")
					.addHeader("X-Accept", "application/json");
			
			try {
				// Sent as PUT with the serialized JSON string as the body.
				requestBuilder.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), telemetryDataForJSON(telemetryEntries)));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Request request = requestBuilder.build();
			
			// Fetch from web
			OkHttpClient httpClient = FMSApplication.getInstance().sharedHttpClient();
			
			Response response;
			try {
				response = httpClient.newCall(request).execute();
				//if the response is somehow null or unsuccessful, close it and return
				if (response == null || !response.isSuccessful()) {
					if (response != null) response.body().close();
					return;
				}
				
				
				String jsonResult = null;
				
				try {
					
					InputStream jsonStream = response.body().byteStream();

					jsonResult = FMSUtils.stringFromInputStream(jsonStream);
					// An empty body counts as failure, so the entries stay stored for the next
					// attempt.
					if (jsonResult.length() == 0) throw new Exception("Empty response");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				// isSuccessful accepts any 2xx, but rows are deleted only on exactly 200. Other
				// 2xx codes keep them, and they are sent again.
				int statusCode = response.code();
				
				Log.i(FMSApplication.APP_LOG_TAG, "FMSTelemetry: response code:"+statusCode+"json result:"+jsonResult);
				
				
				//if response 200, delete records that just got uploaded
				
				if (statusCode == 200) {
					//delete entries that we just send from the database
					telemetrySession.getFmsEntryFactory().delete(telemetryEntries);
				}
			} catch (Exception e) {
				// A network or parsing failure leaves the entries stored; a later addEntry
				// triggers a retry.
				e.printStackTrace();
			}
			
		}
	}
	
	private String telemetryDataForJSON (List<FMSTelemetryEntry> entries) throws JSONException {
		
		JSONArray telemetryEntries = new JSONArray();
		for (FMSTelemetryEntry entry : entries) {
			telemetryEntries.put(entry.dictionaryForJSON());
		}
		FMSApplication app = FMSApplication.getInstance();
		String appBuild = app.getVersionName();
		int appBuildNumber = app.getVersionCode();
		
		DisplayMetrics dm = FMSApplication.appContext().getResources().getDisplayMetrics();
		
		String appIdent = app.getAppId();
		
		JSONObject dataObj = new JSONObject();
		dataObj.put("version", TELEMETRY_VERSION);
		dataObj.put("deviceOS", "Android");
		// Each attempt gets a new UUID, so resent entries arrive under a different upload
		// identifier.
		dataObj.put("uploadIdentifier", UUID.randomUUID());
		// random UUID for this upload
		dataObj.put("deviceModel", android.os.Build.MODEL);
		// device model name
		dataObj.put("deviceSystemName", android.os.Build.MANUFACTURER);
		// device manufacturer
		dataObj.put("deviceSystemVersion", android.os.Build.VERSION.RELEASE);
		// "4.2.2" device os version, set as a string
		dataObj.put("deviceUniqueIdentifier", FMSDevice.getSubscriptionId());
		// Sent as an integer, so reordering the device class enum changes the value the server
		// sees.
		dataObj.put("deviceUserInterfaceIdiom", FMSDevice.deviceClass().ordinal());
		// ordinal of the FMSDevice device class
		dataObj.put("appIdentifier", appIdent);
		dataObj.put("appName", appName);
		// value of R.string.app_name
		dataObj.put("appMarketingVersion", appBuild);
		// version name of the app
		dataObj.put("appBuildNumber", String.valueOf(appBuildNumber));
		// version code of the app, sent as a string
		dataObj.put("date", FMSDate.stringFromDate(new Date()));
		// Current date (send as string)
		
		dataObj.put("telemetryEntries", telemetryEntries);
		
		dataObj.put("screenResolution", "{" + dm.widthPixels+", " + dm.heightPixels+"}");
		//screen resolution: e.g. "{1536, 2048}"
		dataObj.put("screenDensity", dm.density);
		//screen density: e.g. 2.0
		
		//add custom application data
		JSONObject customAppData = app.getAdditionalTelemetryInformation();
		// The key is omitted entirely when the application supplies no extra data.
		if (customAppData != null) {
			dataObj.put("customAppData", customAppData);
		}
		
		String jsonString="" + dataObj.toString();
		Log.i("json:",jsonString);
		
		return jsonString;
	}
}
