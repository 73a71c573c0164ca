package com.zalnolin.fmslib.bll;

import java.util.Date;

/**
 * Process-wide values shared by the library: the app's build mode and the last Date header a
 * server sent.
 */
public class ApplicationPDB {

    /**
     * Build type of the app, set by FMSApplication at start.
     */
    public static String BUILD_MODE_APP;

    /**
     * Server time from the Date header of the latest response; null until one arrives.
     */
    public static Date serverDate;
}
