/*
 * Snapshots device facts at construction and serializes them as JSON: a subscription identifier,
 * the OS release, Build manufacturer and model, and the free and total space of the filesystem
 * holding the app's private files. The space figures are stored as human-readable strings from
 * bytesToString, not as byte counts.
 */
package com.zalnolin.fmslib.net.feedback;

import android.content.Context;
import android.os.Build;

import com.zalnolin.fmslib.FMSDevice;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    /*fields *************************************************************************************/
    String deviceid;
    String os;
    String osversion;
    String model;
    String name;
    String freeSpace;
    String totalSpace;

    /**
     * This lets the space helpers locate the app's files directory, so it must be set before they
     * run.
     */
    Context mContext;

    /*constructors *******************************************************************************/
    public Device(Context context) {
        // It is assigned first because freeMemory and totalMemory below dereference mContext.
        mContext = context;
        deviceid = FMSDevice.getSubscriptionId();
        os = "androidos";
        osversion = Build.VERSION.RELEASE;
        // The JSON "model" key receives the manufacturer, and "name" receives the model string.
        model = Build.MANUFACTURER;
        name = Build.MODEL;
        freeSpace = freeMemory();
        totalSpace = totalMemory();
    }

    /*public methods *****************************************************************************/
    public JSONObject getAsJson() {

        JSONObject fields = new JSONObject();
        try {

            fields.put("identifier", deviceid);
            fields.put("os-name", os);
            fields.put("os-version", osversion);
            fields.put("model", model);
            fields.put("name", name);
            fields.put("filesystem-free-space", freeSpace);
            fields.put("filesystem-total-space", totalSpace);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    public String totalMemory() {
        // Both helpers measure the whole volume that contains getFilesDir(), not only the app's
        // own usage.
        File path = new File(mContext.getFilesDir().getAbsoluteFile().toString());
        long numBytes = path.getTotalSpace();
        return bytesToString(numBytes);
    }

    public String freeMemory() {
        File path = new File(mContext.getFilesDir().getAbsoluteFile().toString());
        long numBytes = path.getFreeSpace();
        return bytesToString(numBytes);
    }

    /**
     * Picks the largest 1024-based unit the value reaches. For example, 1536 bytes gives 1536/1024
     * = 1.5, so "1.5 Kb", and 5000000 bytes gives about 4.768, printed as "4.77 Mb".
     */
    public String bytesToString(long numBytes) {

        String retval = "";

        // Zero and negative counts also land here, so 0 yields "0 byte".
        if (numBytes < 1024) {
            retval = floatForm(numBytes) + " byte";
        } else if (numBytes >= 1024 && numBytes < (1024 * 1024)) {
            retval = floatForm((double) numBytes / 1024) + " Kb";
        } else if (numBytes >= (1024 * 1024) && numBytes < (1024 * 1024 * 1024)) {
            retval = floatForm((double) numBytes / (1024 * 1024)) + " Mb";
        } else if (numBytes >= (1024 * 1024 * 1024)) {
            retval = floatForm((double) numBytes / (1024 * 1024 * 1024)) + " Gb";
        } else {
            retval = "???";
        }

        return retval;
    }

    /*private methods ****************************************************************************/
    private String floatForm (double d)
    {
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 2.0 prints as
        // "2" and 1.5 as "1.5".
        return new DecimalFormat("#.##").format(d);
    }
}
