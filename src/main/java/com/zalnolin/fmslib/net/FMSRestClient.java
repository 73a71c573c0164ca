/*
 * Collects HTTP and file helpers: a connectivity check, stream-to-string and file read/write
 * utilities, and request senders. The senders run OkHttp calls from the app's shared client,
 * either on a new thread with callbacks or on the calling thread. Both senders copy the server's
 * "Date" header into ApplicationPDB.serverDate before handing the response on. An instance
 * remembers only its latest asynchronous sender, so stopRequest can reach only the most recent
 * sendRequest.
 */
package com.zalnolin.fmslib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class FMSRestClient {
	/**
	 * Replaced by each sendRequest call and cleared by stopRequest.
	 */
	FMSRestRequestAsynchronousSender sender;
    FMSRestRequestSynchronousSender senderSynch;
	
	/**
	 * A null context gives false. getActiveNetworkInfo returns null when there is no network,
	 * which also yields false.
	 */
	public static boolean isOnline(Context ctx) {
        if (ctx == null)
        	return false;
        
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    
	    return false;
	}
	
	/** From stream to string. */
	public static String getJsonFromInputStream(InputStream stream) throws IOException {
		String retVal = "";
		
		if (stream != null) {
			StringWriter writer = new StringWriter();

			char[] buffer = new char[1024];

			InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
			
			int charsRead = 0;
			
			while ((charsRead = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, charsRead);				
			}
			retVal = writer.toString();
		}
		
		return retVal;
	}
	
	/**
	 * Creates the file if it is missing, then replaces its contents, because FileWriter opened
	 * without the append flag truncates first. Failures are only printed, never thrown.
	 */
	public static void saveStringToFile(File dataFile, String jsonString) {
		if (!dataFile.exists()) {
			try {
				dataFile.createNewFile();
			} catch (IOException ex) {
	            ex.printStackTrace();
			}
		}

		try (FileWriter fileWriter = new FileWriter(dataFile)) {
			fileWriter.append(jsonString);
			fileWriter.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	  /**
	   * Reads line by line and appends '\n' after every line, including the last, so "a\r\nb"
	   * becomes "a\nb\n".
	   */
	  public static String getStringFromFile (File dataFile) {	
	    StringBuilder data = new StringBuilder();
	    try {
	      BufferedReader inBuff = new BufferedReader(new FileReader(dataFile));
	      String line;
	      while ((line = inBuff.readLine())!=null) {
	        data.append(line).append('\n');
	      }	      
	      inBuff.close();
	    } catch (IOException e) {
	      // A missing or unreadable file, or a failure partway through, gives "" and drops
	      // anything already read.
	      return "";
	    }
	    return data.toString();
	  }
	
	/**
	 * Without an error callback, a failed call is only printed and the caller hears nothing.
	 */
	public void sendRequest(Request request, FMSRestRequestCallback callback) {
		sender = new FMSRestRequestAsynchronousSender(request, callback);
		sender.start();
	}
	
	public void sendRequest(Request request, FMSRestRequestCallback callback, FMSRestRequestErrorCallback errorCallback) {
        sender = new FMSRestRequestAsynchronousSender(request, callback, errorCallback);
        sender.start();
    }
	
	/**
	 * run checks the interrupt flag only before and after execute, so an interrupt between them
	 * suppresses the callback rather than cancelling the call.
	 */
	public void stopRequest() {
		if (sender != null && sender.isAlive()) {
			sender.interrupt();
		}
		sender = null;
	}
	
    /**
     * Blocks the calling thread. It returns null on any exception, or when the thread is
     * interrupted before or after the call.
     */
    public Response sendRequestSync(Request request) {
        senderSynch=new FMSRestRequestSynchronousSender(request);
        return senderSynch.start();
    }

    private class FMSRestRequestSynchronousSender {
        
        private Request request;
        
        protected FMSRestRequestSynchronousSender(Request request) {
            this.request = request;
        }

        public Response start() {
            
            if (Thread.currentThread().isInterrupted()){
                return null;
            }
            
            Response response;
            try {
                OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();

                response = client.newCall(request).execute();

                if (Thread.currentThread().isInterrupted()){
                     return null;
                }

                if (response!=null && response.header("Date") != null){
                    ApplicationPDB.serverDate = FMSDate.dateFromRFC1123String(response.header("Date"));
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
            
            return response;
        }
    }
	
	/**
	 * One thread per request: it runs the call, updates serverDate, then invokes the callback on
	 * this thread.
	 */
	private class FMSRestRequestAsynchronousSender extends Thread {
		private FMSRestRequestErrorCallback errorCallback = null;
		
		private Request request;
		private FMSRestRequestCallback callback;
		
		protected FMSRestRequestAsynchronousSender(Request request, FMSRestRequestCallback callback) {
			this.request = request;
			this.callback = callback;
		}		
		
        protected FMSRestRequestAsynchronousSender(Request request, FMSRestRequestCallback callback, FMSRestRequestErrorCallback errorCallback) {
            this.request = request;
            this.callback = callback;
            this.errorCallback = errorCallback;
        }
		
		public void run() {	
			if (Thread.currentThread().isInterrupted()){
				return;
			}
            try {
                OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
                Response response = client.newCall(request).execute();
                
                // An interrupt that arrives during execute drops the response without invoking
                // either callback.
                if (Thread.currentThread().isInterrupted()){
                    return;
                }
                
                if (response != null) {
                    if (response.header("Date") != null) {
                        ApplicationPDB.serverDate = FMSDate.dateFromRFC1123String(response.header("Date"));
                    }
                    // The callback gets every non-null response, success or not, and must check
                    // isSuccessful itself.
                    callback.invoke(response);
                } else {
                    if (errorCallback != null){
                        // The error message here is the literal "bad request"; otherwise it is the
                        // exception's message.
                        errorCallback.invoke("bad request");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (errorCallback != null){
                    errorCallback.invoke(ex.getMessage());
                }
            }
		}
	}
}
