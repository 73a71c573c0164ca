/*
 * Wraps a ResponseListener as a Runnable so a received HttpResponse can be handed to it later.
 * setResponse must come before run; otherwise the listener receives null.
 */
package com.zalnolin.pharmkit.bll;

import org.apache.http.HttpResponse;

public class CallbackWrapper implements Runnable
{
	private ResponseListener  callbackActivity;
	private HttpResponse response;
	
	public CallbackWrapper(ResponseListener activity)
	{
		this.callbackActivity = activity;
	}

	@Override
	public void run()
	{
		this.callbackActivity.onResponseReceived(this.response);
	}
	
	public void setResponse(HttpResponse response)
	{
		this.response = response;
	}
}
