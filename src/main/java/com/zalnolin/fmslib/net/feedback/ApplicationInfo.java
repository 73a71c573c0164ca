/*
 * Collects the app's version name, version code and package name, plus a build timestamp, once at
 * construction, and exposes them as a flat JSON object for feedback reports. The constructor reads
 * these from the package manager for the running package, and the caller supplies the commit and
 * the display name. If the package lookup fails, every field falls back to fixed sample values, so
 * getAsJson always has values to write.
 */
package com.zalnolin.fmslib.net.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnolin.fmslib.FMSDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfo {
    /*fields ************************************************************************************/
    String version;
    String build;
    String appName;
    String appIdentifier;
    String commit;
    String buildConfiguration;
    String buildDate;

    /*constructor *******************************************************************************/
    public ApplicationInfo(Context context, String commitNumber, String commonAppName) {

        try {
            PackageInfo pInfo;
            // Flags 0 requests no extra package details; only versionName and versionCode are read
            // from the result.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            build = Integer.toString(pInfo.versionCode);

            appName = commonAppName;
            appIdentifier = context.getPackageName();
            commit = commitNumber;
            // This is a fixed string and is not read from the build.
            buildConfiguration = "release";
            // Build.TIME is the system image's build time in milliseconds since the epoch, not a
            // timestamp of this app.
            Date date = new Date(Build.TIME);
            buildDate = FMSDate.stringFromDate(date);

        } catch (PackageManager.NameNotFoundException e) {
            // The lookup throws before any field is assigned, so the caller's commit and app name
            // are replaced by these defaults too.
            e.printStackTrace();
            //use defaults
            version = "1";
            build = "1";
            appName = "sampleapp";
            appIdentifier = "org.example.sampleapp";
            commit = "";
            buildConfiguration = "";
            buildDate = "";
        }
    }

    /*public methods ****************************************************************************/
    public JSONObject getAsJson() {
        JSONObject fields = new JSONObject();
        try {

            // Keys differ from the field names: appName is written as "name" and commit as
            // "commit-id". Android's JSONObject.put drops a key whose value is null.
            fields.put("version", version);
            fields.put("build", build);
            fields.put("name", appName);
            fields.put("identifier", appIdentifier);
            fields.put("commit-id", commit);
            fields.put("build-configuration", buildConfiguration);
            fields.put("build-date", buildDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fields;
    }
}
