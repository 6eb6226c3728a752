/*
 * Converts a response into the caller's result, called before HttpClientConnector releases the
 * connection.
 */
package com.fy.toolhelper.remote;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * 结果处理器
 *
 */
public interface IHttpResultResolver<T> {
	T handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception;
}
