/*
 * Runs HTTP requests for the engine and reports each result to native callbacks, keyed by the
 * caller's request id. A synchronous request runs openUrlConnection on the calling thread and
 * reports before sendRequest returns. An asynchronous one is posted to the GL thread, which starts
 * a UrlTask; the task does the connection in the background and reports from onPostExecute. Any
 * exception becomes a response with status 0 and the exception text, sent through the error
 * callback.
 */
package com.renvelio.engine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class RCatHttpHelper {
	private static final String TAG = "RCatHttpHelper";
	private static RCatHttpHelper instance = new RCatHttpHelper();
	/**
	 * When true, sendRequest logs the URL, timeout, id and the whole POST body decoded as a
	 * string.
	 */
	private static boolean DEBUG = false;
	
	private native static void nativeRetrieveResponseData(int reqId, int status, boolean isSync, int length, byte[] data);
	private native static void nativeRetrieveResponseError(int reqId, int status, boolean isSync, String errorMsg);	    
	
	/**
	 * Opens the connection in doInBackground and hands the result to retrieveResponse in
	 * onPostExecute, on the thread AsyncTask delivers results to.
	 */
	class UrlTask extends AsyncTask<HttpRequestInfo, Void, HttpResponse> {
	
		protected  HttpResponse doInBackground(HttpRequestInfo... requestInfos) {
			HttpResponse response = null;
			// Called with no arguments it returns null, which retrieveResponse ignores, so no
			// native callback fires.
			if (requestInfos.length > 0) {
				HttpRequestInfo requestInfo = requestInfos[0];
				response = openUrlConnection(requestInfo);
			}
			return response;
		}
		
		protected void onPostExecute(HttpResponse response) {
			super.onPostExecute(response);
			retrieveResponse(response);
		}
	}
	
	/**
	 * A null response is dropped; an error response reports status 0 and the exception's toString
	 * text in place of the data.
	 */
	static void retrieveResponse(HttpResponse response) {
		if (response != null) {
			if (response.error == null) {
				retrieveResponseData(response.request.requestId,
						response.responseCode,
						response.request.isSync,
						response.responseData.length,
						response.responseData);
			} else {
				retrieveResponseError(response.request.requestId, 0, response.request.isSync, response.error.toString());
			}		
		}
	}
	
	static void sendRequest(String url,
								boolean isSyncRequest,
								int requestId,
								int timeoutSeconds,
								int postDataLength,
								byte[] postData) {
		if(DEBUG) {
			Log.d(TAG, "isSyncRequest " + isSyncRequest);
			Log.d(TAG, "sendRequest " + url);
			Log.d(TAG, "timeout " + timeoutSeconds);
			Log.d(TAG, "requsetId " + requestId);
			// In debug mode postData must be non-null, since its length is read and it is decoded.
			Log.d(TAG, "postDataLength " + postDataLength + " " + postData.length);
			String data = new String(postData);
			Log.d(TAG, "postData " + data);		
		}
		HttpRequestInfo requestInfo = new HttpRequestInfo(url, requestId, isSyncRequest, timeoutSeconds, postData);
		// The synchronous path blocks the caller for the whole request, including reading the
		// body.
		if (isSyncRequest) {
			retrieveResponse(instance.openUrlConnection(requestInfo));
		} else {
			instance.startUrlTask(requestInfo);
		}
	}
	
	void startUrlTask(final HttpRequestInfo requestInfo) {
		// The AsyncTask is created and executed on the GL thread rather than on the caller's
		// thread.
		RCatGLSurfaceView.runToGLThread(new Runnable() {
			public void run() {
				new UrlTask().execute(requestInfo);
			}
		});
	}
	
	HttpResponse openUrlConnection(HttpRequestInfo requestInfo) {
		HttpResponse response = null;
		HttpURLConnection conn = null;
		try {
	        URL url = new URL(requestInfo.url);
	        conn = (HttpURLConnection) url.openConnection();
	        // Seconds become milliseconds, so 15 gives 15000; only the connect timeout is set
	        // here, not the read timeout.
	        conn.setConnectTimeout(requestInfo.timeoutSeconds * 1000);
	        // A non-empty body turns the request into a POST with an explicit Content-Length; an
	        // empty array leaves the default GET; a null array fails and is reported as an error.
	        if(requestInfo.postData.length != 0) {
		        conn.setDoOutput(true);
		        conn.setRequestMethod("POST");
		        conn.setRequestProperty("Content-Length", Integer.toString(requestInfo.postData.length));
		        conn.setUseCaches(false); 
		        OutputStream out = conn.getOutputStream();
		        out.write(requestInfo.postData);
		        out.close();
	        }
	        int responseCode = conn.getResponseCode();
	        // HttpURLConnection throws here for error statuses such as 404, so those reach the
	        // catch and are reported with status 0, not with the server's code.
	        InputStream in = conn.getInputStream();

	        final int BUFFER_SIZE = 512;
	        BufferedInputStream bis = new BufferedInputStream(in);
	    	// Starts at 50 bytes and grows as each chunk of up to 512 bytes is appended until the
	    	// stream reports -1.
	    	ByteArrayBuffer baf = new ByteArrayBuffer(50);
	    	int read = 0;
	    	
	    	byte[] buffer = new byte[BUFFER_SIZE];
	    	while (true) {
	    		read = bis.read(buffer);
	    		if (read == -1) break;
	    		baf.append(buffer, 0, read);
	    	}
	    	
	    	response = new HttpResponse(requestInfo, responseCode, baf.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			// Error responses carry status 0 and null data; retrieveResponse reads only the error
			// for them.
			response = new HttpResponse(requestInfo, 0, null);
			response.error = e;
		} finally {
			// Disconnects on success and on failure alike.
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	private static void retrieveResponseData(final int reqId, final int status, final boolean isSync, final int length, final byte[] data) {
		RCatHttpHelper.nativeRetrieveResponseData(reqId, status, isSync, length, data);
	}
	
	private static void retrieveResponseError(final int reqId, final int status, final boolean isSync, final String errorMsg) {
		RCatHttpHelper.nativeRetrieveResponseError(reqId, status, isSync, errorMsg);
	}
}
