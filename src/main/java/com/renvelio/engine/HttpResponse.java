/*
 * Pairs an HttpRequestInfo with the status code and body it produced; the constructor leaves error
 * null.
 */
package com.renvelio.engine;

public class HttpResponse {
	public HttpRequestInfo request;
	public int responseCode;
	public byte[] responseData;
	public Exception error;

	public HttpResponse(HttpRequestInfo request, int responseCode, byte[] responseData) {
		this.request = request;
		this.responseCode = responseCode;
		this.responseData = responseData;
	}
}
