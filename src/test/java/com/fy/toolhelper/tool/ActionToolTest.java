/*
 * Exercises ActionTool end to end through its TestTool subclass. A class-level setup serves
 * TestTool on a Jetty host, points the platform URL property at it and recreates the tool_write
 * table in the database named by the toolhelper.db system properties. Each test then either drives
 * a fresh TestTool with mock servlet objects through act, or posts a real multipart request to the
 * host. State that outlives one call sits in ActionTool's globals and TestTool's static fields,
 * not on the instance. Assertions therefore use counts fixed after the first init, or deltas taken
 * inside the test.
 */
package com.fy.toolhelper.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fy.toolhelper.example.ExampleHost;
import com.fy.toolhelper.remote.HttpClientConnector;

/**
 * Runs TestTool as the platform does: requests through a served mock, or through the example's
 * Jetty host, which also stands in for the platform's runTool entry.
 */
public class ActionToolTest {
	private static Server host;

	@BeforeClass
	public static void startHost() throws Exception {
		// The host's real address is read back through getURI, so no test assumes a fixed port.
		host = ExampleHost.serve(TestTool.class, "cfg", 0);
		// Set before any test runs, so the remote action's runToolStatic calls reach this same
		// host.
		System.setProperty("toolhelper.platform.url", host.getURI().toString());
		try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
			// Dropping and recreating the table means the transaction test's GROUP_CONCAT sees
			// only rows written in this run, and can expect exactly "kept".
			statement.execute("DROP TABLE IF EXISTS tool_write");
			statement.execute("CREATE TABLE tool_write (name VARCHAR(20))");
		}
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	private static Connection openConnection() throws Exception {
		return DriverManager.getConnection(System.getProperty("toolhelper.db.url"), System.getProperty("toolhelper.db.user"), System.getProperty("toolhelper.db.password"));
	}

	/**
	 * Params alternate name and value, so act("action", "hello", "who", "我") adds action=hello and
	 * who=我; an odd count fails at params[i + 1]. A new TestTool per call shows which state
	 * survives between calls.
	 */
	private static MockHttpServletResponse act(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		TestTool tool = new TestTool();
		tool.setToolConfig("cfg");
		tool.act(request, response);
		return response;
	}

	@Test
	public void dispatchesByNameOrAliasFillsArgumentsAndWritesJson() throws Exception {
		MockHttpServletResponse response = act("action", "hello", "who", "我");
		// Key order follows the LinkedHashMap built in hello, and the null "none" entry is still
		// written under the default features.
		String json = "{\"greeting\":\"hello\",\"who\":\"我\",\"servlet\":true,\"none\":null}";
		assertEquals(json, response.getContentAsString());
		assertTrue(response.getContentType().startsWith("text/json"));
		assertEquals("utf-8", response.getCharacterEncoding());
		// The length is counted in UTF-8 bytes, and "我" takes three, so the character count would
		// not match.
		assertEquals(json.getBytes(StandardCharsets.UTF_8).length, response.getContentLength());
		assertEquals(json, act("action", "greet", "who", "我").getContentAsString());

		// The features are global state. The expected text drops the null "none" entry once only
		// this feature is set.
		TestTool.useJsonFeatures(SerializerFeature.UseSingleQuotes);
		try {
			assertEquals("{'greeting':'hello','who':'x','servlet':true}", act("action", "hello", "who", "x").getContentAsString());
		} finally {
			// Reset in finally, so later tests get double-quoted output even if the assertion
			// above fails.
			TestTool.useJsonFeatures("defaults");
		}

		assertEquals("text:plain", act("action", "text").getContentAsString());
		// An unknown action name and a request with no action are both answered with an error
		// object rather than an exception escaping act.
		assertEquals("{\"error\":\"ACTION名称为nope的方法不存在\"}", act("action", "nope").getContentAsString());
		assertEquals("{\"error\":\"未指定ACTION\"}", act().getContentAsString());
	}

	@Test
	public void initRunsOnceAndBeansFollowTheirScopes() throws Exception {
		// Taken as a baseline because every act, in any test, creates one eager TEMPORY bean.
		int eagerTemporyBefore = TestTool.eagerTemporyBeans;
		assertEquals("{\"global\":true,\"tempory\":true,\"once\":true,\"named\":\"hello!\"}", act("action", "beans").getContentAsString());
		Object global = TestTool.lastGlobalBean;
		Object tempory = TestTool.lastTemporyBean;
		act("action", "beans");
		assertSame(global, TestTool.lastGlobalBean);
		assertNotSame(tempory, TestTool.lastTemporyBean);
		// Two acts in this test, each building one eager TEMPORY bean, give the +2. The eager
		// GLOBAL bean and onInit stay at one across all instances.
		assertEquals(eagerTemporyBefore + 2, TestTool.eagerTemporyBeans);
		assertEquals(1, TestTool.eagerGlobalBeans);
		assertEquals(1, TestTool.inits);
		assertEquals("cfg", TestTool.initConfig);
		assertEquals("hello", ActionTool.getGlobal("greeting"));
	}

	@Test
	public void parametersComeFromRequestThenMultipartThenRunParamsAndUploadsAreKept() throws Exception {
		File upload = File.createTempFile("upload", ".txt");
		upload.deleteOnExit();
		Files.write(upload.toPath(), "uploaded content".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("action", "params");
		fields.put("a", "from field");
		fields.put("field", "字段");
		// The URL carries a=query while the multipart body also sends a. The expected "query"
		// shows the query string wins, "run" comes from onProvideRunToolParamMap, and the plain
		// field is not an upload.
		String json = new HttpClientConnector().doPost(null, (context, request, response) -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8),
				host.getURI() + "?a=query", "file", upload, fields);
		assertEquals("{\"a\":\"query\",\"field\":\"字段\",\"run\":\"run\",\"file\":\"" + upload.getName() + ":uploaded content\",\"fieldFile\":null}", json);
	}

	@Test
	public void errorsAreWrittenByExceptionHandlerOrRethrown() throws Exception {
		assertEquals("{\"error\":\"boom\"}", act("action", "fail", "message", "boom").getContentAsString());
		try {
			// onCatchException returns null for "rethrow", so the exception leaves act, and fail()
			// catches a silent success.
			act("action", "fail", "message", "rethrow");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("rethrow", e.getMessage());
		}
	}

	@Test
	public void transactionsCommitOnReturnAndRollBackOnError() throws Exception {
		int exits = TestTool.exitConnections.size();
		// The row is inserted and then the action throws, so the transaction rolls back. The
		// second call also closes the connection first and still yields the same error body.
		assertEquals("{\"error\":\"write failed\"}", act("action", "write", "name", "lost", "fail", "1").getContentAsString());
		assertEquals("{\"error\":\"write failed\"}", act("action", "write", "name", "lost", "fail", "1", "close", "1").getContentAsString());
		assertEquals("\"written\"", act("action", "write", "name", "kept").getContentAsString());
		try (Connection connection = openConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT GROUP_CONCAT(name) FROM tool_write")) {
			rs.next();
			assertEquals("kept", rs.getString(1));
		}
		// onHandleConnectionWhenExit ran at least once since the baseline, and it closes what it
		// records.
		assertTrue(TestTool.exitConnections.size() > exits);
		assertTrue(TestTool.exitConnections.get(TestTool.exitConnections.size() - 1).isClosed());
		assertEquals("true", act("action", "connections").getContentAsString());
	}

	@Test
	public void logsAndContextWorkInsideAction() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// log and logError from the tool reach ActionTool's logger. SimpleLayout prints "LEVEL -
		// message", which is the text matched below.
		Logger.getLogger(ActionTool.class).addAppender(appender);
		try {
			assertEquals("true", act("action", "context").getContentAsString());
		} finally {
			Logger.getLogger(ActionTool.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().contains("INFO - logged context"));
		assertTrue(log.toString(), log.toString().contains("ERROR - failed"));
		assertTrue(log.toString(), log.toString().contains("IllegalStateException: cause"));
		// Outside an action the context is gone, though the context action saw it as present.
		assertFalse(ActionTool.hasToolContext());
	}

	@Test
	public void runToolStaticRunsToolsThroughThePlatform() throws Exception {
		// The remote result is requested as a String, so the outer JSON holds it as an escaped
		// string value. It must be the same whether the tool is addressed by id or by name.
		String greeting = "{\\\"greeting\\\":\\\"hello\\\",\\\"who\\\":\\\"remote\\\",\\\"servlet\\\":true,\\\"none\\\":null}";
		assertEquals("{\"byId\":\"" + greeting + "\",\"byName\":\"" + greeting + "\"}", act("action", "remote").getContentAsString());
	}
}
