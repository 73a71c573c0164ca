package com.zalnolin.fmslib.net.webservice;

/**
 * Base of the request part of a webservice payload; each call's request adds its own fields.
 */
public class FMSWebserviceRequest {
}
