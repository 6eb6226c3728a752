/*
 * Hooks HttpClientConnector calls per request: rewrite the URL before placeholder filling, adjust
 * the shared context before execution, inspect the response before result handling.
 */
package com.fy.toolhelper.remote;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;

public interface IHttpProcessResolver {
	String resolveRequestUrl(String url, Map<String, Object> params, String... rests) throws Exception;
	void resolveRequestContext(HttpClientContext context) throws Exception;
	void resolveResponse(HttpRequest request, HttpResponse response) throws Exception;
}
