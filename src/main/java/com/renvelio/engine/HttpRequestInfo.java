/*
 * Mutable description of one HTTP request, with an optional POST body; HttpResponse keeps a
 * reference to it, so a response can be matched by requestId.
 */
package com.renvelio.engine;

public class HttpRequestInfo {
	public String url;
	public int requestId;
	public boolean isSync;
	public int timeoutSeconds;
	public byte[] postData;

	public HttpRequestInfo(String url, int requestId, boolean isSync, int timeoutSeconds, byte[] postData) {
		this.url = url;
		this.requestId = requestId;
		this.isSync = isSync;
		this.timeoutSeconds = timeoutSeconds;
		this.postData = postData;
	}
}
