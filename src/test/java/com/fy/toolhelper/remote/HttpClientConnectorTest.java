/*
 * Starts one JDK HttpServer on a free localhost port for the whole class; it echoes every request.
 * Each test calls HttpClientConnector's doGet, doPost, doPut or doDelete against it and compares
 * the echoed text. The TEXT resolver reads that text, and assertRefused checks the exact message
 * of a refused call. /login also sets a cookie, so later requests show whether a connector sends
 * it back.
 */
package com.fy.toolhelper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs HttpClientConnector against a local server that answers with what it received: the
 * method, the URI, the Cookie header and the body, one per line.
 */
public class HttpClientConnectorTest {
	private static HttpServer server;
	private static String base;
	/**
	 * Reads the response body as UTF-8 text, so a result is the echo's lines joined by "\n".
	 */
	private static final IHttpResultResolver<String> TEXT = new IHttpResultResolver<String>() {
		@Override
		public String handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a port; base is built from the bound port only after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			if (exchange.getRequestURI().getPath().equals("/login")) {
				// Only /login sets the cookie, so the Cookie line of later answers shows what the
				// connector stored.
				exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			}
			// A request without a Cookie header prints "null", which is why most expected answers
			// have "null" as their third line.
			byte[] answer = (exchange.getRequestMethod() + "\n" + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Cookie") + "\n" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Takes key and value pairs in order. LinkedHashMap keeps that order, so query strings and
	 * form bodies come out predictably, e.g. "name=...&age=3".
	 */
	private static Map<String, Object> params(Object... keysAndValues) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void getFillsRestsAndParamsRunsHooksInOrderAndKeepsCookies() throws Exception {
		HttpClientConnector connector = new HttpClientConnector();
		final List<String> calls = new ArrayList<String>();
		IHttpProcessResolver process = new IHttpProcessResolver() {
			@Override
			public String resolveRequestUrl(String url, Map<String, Object> params, String... rests) {
				calls.add("url");
				return url.replace("/users", "/members");
			}

			@Override
			public void resolveRequestContext(HttpClientContext context) {
				calls.add("context");
			}

			@Override
			public void resolveResponse(HttpRequest request, HttpResponse response) {
				calls.add("response");
			}
		};
		IHttpResultResolver<String> result = new IHttpResultResolver<String>() {
			@Override
			public String handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception {
				calls.add("result");
				return TEXT.handleResult(context, request, response);
			}
		};

		// Each {?} takes the next rest, 7 and then 9. The params are appended after the existing
		// "?a=1" and URL-encoded ("x y" becomes "x+y"), and the null "skip" is left out. The url
		// hook then rewrites /users to /members.
		String answer = connector.doGet(process, result, base + "/users/{?}/orders/{?}?a=1", params("b", "x y", "skip", null), "7", "9");
		assertEquals("GET\n/members/7/orders/9?a=1&b=x+y\nnull\n", answer);
		assertEquals(Arrays.asList("url", "context", "response", "result"), calls);

		// The cookie set by /login is sent again by the same connector, but not by a new one.
		connector.doGet(null, TEXT, base + "/login");
		assertTrue(connector.doGet(null, TEXT, base + "/next").contains("\nsid=abc\n"));
		assertFalse(new HttpClientConnector().doGet(null, TEXT, base + "/next").contains("sid=abc"));

		// A request sent while another is in flight leaves the other's context alone.
		String outer = connector.doGet(null, new IHttpResultResolver<String>() {
			@Override
			public String handleResult(HttpClientContext context, HttpRequest request, HttpResponse response) throws Exception {
				connector.doGet(null, TEXT, base + "/inner");
				// The outer context still reports /outer after the inner request ran through the
				// same connector.
				return context.getRequest().getRequestLine().getUri();
			}
		}, base + "/outer");
		assertEquals("/outer", outer);

		// A response hook that throws still gives the connection back: the pool holds 20 a route.
		IHttpProcessResolver failing = new IHttpProcessResolver() {
			@Override
			public String resolveRequestUrl(String url, Map<String, Object> params, String... rests) {
				return url;
			}

			@Override
			public void resolveRequestContext(HttpClientContext context) {
			}

			@Override
			public void resolveResponse(HttpRequest request, HttpResponse response) {
				throw new IllegalStateException("bad response");
			}
		};
		// After twenty failing calls, the next request runs on a daemon thread, so a request left
		// waiting for a connection fails the test after 10 seconds instead of stalling the run.
		for (int i = 0; i < 20; i++) {
			assertRefused("bad response", () -> connector.doGet(failing, TEXT, base + "/bad"));
		}
		FutureTask<String> next = new FutureTask<String>(() -> connector.doGet(null, TEXT, base + "/next"));
		Thread thread = new Thread(next);
		thread.setDaemon(true);
		thread.start();
		assertTrue(next.get(10, TimeUnit.SECONDS).startsWith("GET\n/next\n"));
	}

	@Test
	public void postSendsFormParamsOrRawBody() throws Exception {
		HttpClientConnector connector = new HttpClientConnector();
		Map<String, Object> form = params("name", "张三", "age", 3, "skip", null);
		// Form values are encoded as UTF-8 ("张三" becomes %E5%BC%A0%E4%B8%89) and null values are
		// dropped.
		assertEquals("POST\n/form\nnull\nname=%E5%BC%A0%E4%B8%89&age=3", connector.doPost(null, TEXT, base + "/form", form));

		// The value under the null key becomes the raw body, and the other entries are not sent.
		Map<String, Object> raw = new HashMap<String, Object>();
		raw.put(null, "{\"raw\":true}");
		raw.put("ignored", "x");
		assertEquals("POST\n/raw\nnull\n{\"raw\":true}", connector.doPost(null, TEXT, base + "/raw", raw));
	}

	@Test
	public void postUploadsOneOrSeveralFilesAndRefusesMissingOnes() throws Exception {
		HttpClientConnector connector = new HttpClientConnector();
		File one = File.createTempFile("one", ".txt");
		File two = File.createTempFile("two", ".txt");
		one.deleteOnExit();
		two.deleteOnExit();
		Files.write(one.toPath(), "first file".getBytes(StandardCharsets.UTF_8));
		Files.write(two.toPath(), "second file".getBytes(StandardCharsets.UTF_8));
		File dir = Files.createTempDirectory("up").toFile();
		dir.deleteOnExit();
		File named = new File(dir, "报告.txt");
		named.deleteOnExit();
		Files.write(named.toPath(), "named file".getBytes(StandardCharsets.UTF_8));

		String answer = connector.doPost(null, TEXT, base + "/up/{?}", "doc", one, params("note", "备注", "skip", null), "1");
		assertTrue(answer, answer.startsWith("POST\n/up/1\n"));
		assertTrue(answer, answer.contains("name=\"doc\"; filename=\"" + one.getName() + "\"") && answer.contains("first file"));
		assertTrue(answer, answer.contains("name=\"note\"") && answer.contains("备注"));
		assertFalse(answer, answer.contains("skip"));
		answer = connector.doPost(null, TEXT, base + "/up", "doc", named, null);
		// A non-ASCII file name is sent unchanged in the part's filename.
		assertTrue(answer, answer.contains("name=\"doc\"; filename=\"报告.txt\"") && answer.contains("named file"));

		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("a", one);
		files.put("b", two);
		files.put("c", named);
		// A map entry with a null file is left out of the upload.
		files.put("none", null);
		answer = connector.doPost(null, TEXT, base + "/up", files, params("k", "v"));
		assertTrue(answer, answer.contains("name=\"a\"") && answer.contains("first file"));
		assertTrue(answer, answer.contains("name=\"b\"") && answer.contains("second file"));
		assertTrue(answer, answer.contains("name=\"c\"; filename=\"报告.txt\"") && answer.contains("named file"));
		assertTrue(answer, answer.contains("name=\"k\"") && !answer.contains("name=\"none\""));

		// A null key, a null file or an empty file map are all refused with the same message.
		assertRefused("文件的KEY值或者文件的二进制内容不能为空！", () -> connector.doPost(null, TEXT, base, null, one, null));
		assertRefused("文件的KEY值或者文件的二进制内容不能为空！", () -> connector.doPost(null, TEXT, base, "doc", null, null));
		assertRefused("文件的KEY值或者文件的二进制内容不能为空！", () -> connector.doPost(null, TEXT, base, Collections.<String, File>emptyMap(), null));
	}

	@Test
	public void putAndDeleteSendParamsInQuery() throws Exception {
		HttpClientConnector connector = new HttpClientConnector();
		// PUT and DELETE carry their params in the query string, not in the body.
		assertEquals("PUT\n/items/3?v=1\nnull\n", connector.doPut(null, TEXT, base + "/items/{?}", params("v", 1), "3"));
		assertEquals("DELETE\n/items/3\nnull\n", connector.doDelete(null, TEXT, base + "/items/{?}", "3"));
		assertEquals("DELETE\n/items?id=4\nnull\n", connector.doDelete(null, TEXT, base + "/items", params("id", 4)));
	}

	@Test
	public void refusesMissingResolverExtraRestsAndEmptyUrl() throws Exception {
		HttpClientConnector connector = new HttpClientConnector();
		// A null result resolver, more rests than {?} placeholders, and an empty URL are each
		// refused before any request is made.
		assertRefused("HttpClient请求时结果处理器不能为null", () -> connector.doGet(null, null, base));
		assertRefused("restful url 格式和传入参数的个数不匹配", () -> connector.doGet(null, TEXT, base + "/{?}", "1", "2"));
		assertRefused("请求的URL路径不能为空!", () -> connector.doDelete(null, TEXT, ""));
	}

	/**
	 * Lets the refused calls be written as lambdas that throw checked exceptions.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws an Exception with exactly this message. The AssertionError
	 * from fail is not an Exception, so it is not caught here.
	 */
	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
