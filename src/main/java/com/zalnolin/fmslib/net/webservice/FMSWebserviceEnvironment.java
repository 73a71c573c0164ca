package com.zalnolin.fmslib.net.webservice;

/**
 * Environment part of a webservice payload. Callers pass null, which Gson leaves out.
 */
public class FMSWebserviceEnvironment {
}
