/*
 * Sends GET, POST, PUT and DELETE requests through one pooled Apache HttpClient and hands each
 * response to a result resolver supplied by the caller. Each public method builds its URL through
 * handleRequestUrl, attaches a form, raw-string or multipart body for POST, and passes the request
 * to executeRequest. executeRequest lets the optional process resolver adjust the shared context
 * and inspect the response, calls the result resolver, then releases the connection whether the
 * resolver returns or throws. The client, its retry rules and its cookie store are shared by every
 * request made through one instance.
 */
package com.fy.toolhelper.remote;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpClientConnector implements IHttpClientConnector {
	private static final Logger LOG = LoggerFactory.getLogger(HttpClientConnector.class);
	public final static String ENCODE_CHARSET = "utf-8";
	/**
	 * Caps total attempts per request, first try included: the handler refuses once executionCount
	 * reaches 3, so a request runs at most three times.
	 */
	private static final int MAX_RETRY_TIMES = 3;
	private final HttpClient httpClient;
	private final HttpClientContext context;

	public HttpClientConnector() {
		// Up to 200 pooled connections in total and 20 per host route, shared by all requests of
		// this instance.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(200);
		connManager.setDefaultMaxPerRoute(20);
		this.httpClient = HttpClients.custom().setRetryHandler(new HttpRequestRetryHandler() {
			@SuppressWarnings("deprecation")
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// executionCount counts attempts already made: it is 1 after the first failure, so
				// retries can happen at 1 and 2 and stop at 3.
				if (executionCount >= HttpClientConnector.MAX_RETRY_TIMES) {
					// Do not retry if over max retry count,如果重试次数超过了最大重试次数,那么就不要继续了
					return false;
				}
				// These two retryable cases are tested before the refusing ones. A SocketException
				// whose message is "Connection reset" is retried, while ConnectException, also a
				// SocketException, reaches its own check below and is refused.
				if (exception instanceof NoHttpResponseException) {//服务器丢掉了连接，那么就重试
					HttpClientConnector.LOG.error("服务器丢失连接将重试, 错误信息为: ", exception);
					return true;
				}
				if (exception instanceof SocketException && "Connection reset".equals(exception.getMessage())) {
					HttpClientConnector.LOG.error("服务器断开连接将重试, 错误信息为: ", exception);
					return true;
				}
				// SSLHandshakeException extends SSLException, so both this check and the later one
				// end in no retry.
				if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception,不要重试SSL握手异常
					return false;
				}
				// Also catches SocketTimeoutException and ConnectTimeoutException, which extend
				// InterruptedIOException.
				if (exception instanceof InterruptedIOException) {
					// Timeout 超时
					return false;
				}
				if (exception instanceof UnknownHostException) {
					// Unknown host 未知的主机
					return false;
				}
				if (exception instanceof ConnectException) {
					// Connection refused 连接被拒绝
					return false;
				}
				if (exception instanceof SSLException) {
					// SSL exception SSL异常
					return false;
				}
				// Any other IOException reaches this point; the decision then depends on the
				// request kind read from the execution context.
				HttpClientContext clientContext = HttpClientContext.adapt(context);
				HttpRequest request = clientContext.getRequest();
				// HttpPost and HttpPut both implement HttpEntityEnclosingRequest, so they are
				// never retried here even without a body, which keeps a request body from being
				// sent twice; GET and DELETE are retried.
				if (request instanceof HttpEntityEnclosingRequest) {
					return false;
				} else {
					HttpClientConnector.LOG.error("请求出现错误将重试, 错误信息为: ", exception);
					return true;
				}
			}
		}).setConnectionManager(connManager).build();
		// Created once and shared by every request. resolveRequestContext receives this same
		// object each time; each request runs in a child of it (see executeRequest).
		this.context = HttpClientContext.create();
		// Cookies set by any response land in this one store and are sent on later requests of the
		// same instance, because each per-request child context falls back to this parent.
		this.context.setCookieStore(new BasicCookieStore());
	}

	@Override
	public <T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception {
		// Delegates with null params, so no query string is appended.
		return doGet(process, result, url, null, rests);
	}

	@Override
	public <T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception {
		// Checked before the URL is built, so a null resolver fails with IllegalArgumentException
		// without any network call.
		this.assertResultResolverNotNull(result);
		HttpGet httpGet = new HttpGet(handleRequestUrl(process, url, params, true, rests));
		return executeRequest(process, result, httpGet);
	}

	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		// false keeps params out of the URL so they can form the body below, though the process
		// resolver still receives them.
		HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));
		if (null != params) {
			// A null key marks a raw body: its value must be a String, becomes the whole entity,
			// and all other entries are ignored. Example: {null: "{\"a\":1}"} posts that text
			// unchanged.
			if (params.containsKey(null)) {//http请求补充请求信息字符串
				httpPost.setEntity(new StringEntity((String) params.get(null), ENCODE_CHARSET));
			} else {
				// Otherwise entries become URL-encoded form pairs, with null keys or values
				// dropped by transferParams. When params is null the POST has no body.
				httpPost.setEntity(new UrlEncodedFormEntity(transferParams(params), ENCODE_CHARSET));
			}
		}
		return executeRequest(process, result, httpPost);
	}

	/**
	 * 上传文件
	 * @param process	请求处理器
	 * @param result	结果处理器
	 * @param url		请求地址
	 * @param fileKey	文件KEY
	 * @param file		文件内容
	 * @param params	附带参数内容
	 * @param rests		restful地址
	 * @param <T>		期望的结果类型
	 * @return			请求返回的结果
	 */
	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, File file, Map<String, Object> params, String... rests) throws Exception {
		// Both a part name and a file are required; otherwise an Exception is thrown before any
		// request is built.
		if (null != fileKey && null != file) {
			this.assertResultResolverNotNull(result);
			HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// RFC6532 mode with UTF-8 lets part headers such as names and file names carry
			// non-ASCII characters.
			entityBuilder.setMode(HttpMultipartMode.RFC6532);
			entityBuilder.setCharset(Charset.forName(HttpClientConnector.ENCODE_CHARSET));
			entityBuilder.addPart(fileKey, new FileBody(file));
			if (null != params) {
				ContentType utf8TextContentType = ContentType.create("text/plain", Charset.forName(HttpClientConnector.ENCODE_CHARSET));
				// Each entry with a non-null key and value becomes a UTF-8 text/plain part; the
				// rest are skipped.
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
						entityBuilder.addTextBody(entry.getKey(), entry.getValue().toString(), utf8TextContentType);
					}
				}
			}
			httpPost.setEntity(entityBuilder.build());
			return this.executeRequest(process, result, httpPost);
		} else {
			throw new Exception("文件的KEY值或者文件的二进制内容不能为空！");
		}
	}

	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, File> files, Map<String, Object> params, String... rests) throws Exception {
		// An empty map throws; entries whose file is null are skipped, so a map holding only nulls
		// still sends a request with just the text parts.
		if (files.isEmpty() == false) {
			this.assertResultResolverNotNull(result);
			HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.RFC6532);
			for (String fileName : files.keySet()) {
				File file = files.get(fileName);
				if (file == null) {
					continue;
				}
				entityBuilder.addPart(fileName, new FileBody(file));
			}
			if (null != params) {
				ContentType utf8TextContentType = ContentType.create("text/plain", Charset.forName(HttpClientConnector.ENCODE_CHARSET));
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getKey() != null && entry.getValue() != null) {
						entityBuilder.addTextBody(entry.getKey(), entry.getValue().toString(), utf8TextContentType);
					}
				}
			}
			httpPost.setEntity(entityBuilder.build());
			return this.executeRequest(process, result, httpPost);
		} else {
			throw new Exception("文件的KEY值或者文件的二进制内容不能为空！");
		}
	}

	@Override
	public <T> T doPut(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		// PUT carries params only as a URL query string and sends no body.
		HttpPut httpPut = new HttpPut(handleRequestUrl(process, url, params, true, rests));
		return executeRequest(process, result, httpPut);
	}

	@Override
	public <T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception {
		return doDelete(process, result, url, null, rests);
	}

	@Override
	public <T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		HttpDelete httpDelete = new HttpDelete(handleRequestUrl(process, url, params, true, rests));
		return executeRequest(process, result, httpDelete);
	}

	private void assertResultResolverNotNull(IHttpResultResolver<?> result) {
		if (null == result) {
			throw new IllegalArgumentException("HttpClient请求时结果处理器不能为null");
		}
	}

	/**
	 * The process resolver sees the raw template with its {?} placeholders and may return a new
	 * one; placeholders are filled next, and only then are params appended when isParamsInUrl is
	 * true.
	 */
	private String handleRequestUrl(IHttpProcessResolver process, String url, Map<String, Object> params, boolean isParamsInUrl, String... rests) throws Exception {
		if (null != process) {
			url = process.resolveRequestUrl(url, params, rests);
		}
		url = this.resolveRestUrl(url, rests);
		if (params != null && isParamsInUrl) {
			url = this.resolveParamsInUrl(url, params);
		}
		return url;
	}

	private <T> T executeRequest(IHttpProcessResolver process, IHttpResultResolver<T> result, HttpRequestBase request) throws Exception {
		if (null != process) {
			// The resolver gets the shared context, so whatever it sets there applies to this and
			// every later request of the instance.
			process.resolveRequestContext(context);
		}
		HttpResponse response;
		HttpClientConnector.LOG.info("发起请求");
		// Each request keeps its own attributes in a child of the shared context, so requests on
		// other threads do not overwrite them; cookies and settings are read from the shared one.
		HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(context));
		// execute runs before the try, so if it throws after its retries no release step here runs
		// and the exception propagates.
		response = httpClient.execute(request, requestContext);
		try {
			if (null != process) {
				process.resolveResponse(request, response);
			}
			LOG.info("接收到响应: {}", response.getClass().toGenericString());
			// The result resolver must finish reading the entity before returning, because the
			// finally block releases the connection and closes the response right after.
			return result.handleResult(requestContext, request, response);
		} finally {
			request.releaseConnection();
			if (response != null && response instanceof CloseableHttpResponse) {
				LOG.info("释放资源");
				((CloseableHttpResponse) response).close();
			}
		}
	}

	/**
	 * 生成指定URL
	 * @param targetUrl	目标URL
	 * @param rests		restful参数
	 * @return			目标URL
	 */
	private String resolveRestUrl(String targetUrl, String... rests) throws Exception {
		// A null or empty URL throws; null or empty rests leave the URL untouched.
		if (null != targetUrl && !targetUrl.isEmpty()) {
			if (null != rests && rests.length > 0) {
				StringBuilder url = new StringBuilder(targetUrl);
				Matcher matcher;
				Pattern pattern = Pattern.compile("\\{\\?\\}");
				// Each pass searches from the start of the current URL and replaces the first
				// remaining literal "{?}" with the next rest value, unencoded. Example:
				// "/user/{?}/order/{?}" with rests "7","9" gives "/user/7/order/9". More rests
				// than placeholders throws; fewer leaves the extra "{?}" in place; a rest value
				// containing "{?}" is itself matched on the next pass.
				for (int i = 0; i < rests.length; i++) {
					matcher = pattern.matcher(url);
					if (!matcher.find()) {
						throw new Exception("restful url 格式和传入参数的个数不匹配");
					} else {
						url.replace(matcher.start(), matcher.end(), rests[i]);
					}
				}
				targetUrl = url.toString();
			}
			return targetUrl;
		} else {
			throw new Exception("请求的URL路径不能为空!");
		}


	}

	private String resolveParamsInUrl(String url, Map<String, Object> params) {
		if (!(params == null || params.isEmpty())) {
			// The separator depends on whether a query already exists: "/a?x=1" with {y=2} becomes
			// "/a?x=1&y=2", while "/a" becomes "/a?y=2". If every entry has a null key or value,
			// the separator is still added with nothing after it.
			if (url.contains("?")) {
				url += "&" + URLEncodedUtils.format(transferParams(params), ENCODE_CHARSET);
			} else {
				url += "?" + URLEncodedUtils.format(transferParams(params), ENCODE_CHARSET);
			}
		}
		return url;
	}

	/**
	 * Converts each value with toString, keeps map iteration order and skips null keys and values,
	 * so an empty list can result.
	 */
	private List<NameValuePair> transferParams(Map<String, Object> params) {
		List<NameValuePair> parameters = new ArrayList<>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				parameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
			}
		}
		return parameters;
	}

}
