/*
 * Callback interface for delivering a received Apache HttpResponse.
 */
package com.zalnolin.pharmkit.bll;

import org.apache.http.HttpResponse;

public interface ResponseListener {
	
	public void onResponseReceived(HttpResponse response);

}
