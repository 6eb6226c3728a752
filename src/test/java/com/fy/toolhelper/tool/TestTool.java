/*
 * Gives ActionTool a subclass whose hooks, actions and bean declarations each exercise one
 * framework feature for ActionToolTest. onInit stores the global context and a "greeting" global,
 * and onBeforeAct stores "who" and chooses the action. Actions then read request data, beans, the
 * database connection and the logger. onCatchException decides whether an error is written or
 * rethrown. Static fields record inits, bean creations and exit-time connections, because the
 * tests build a new instance per call.
 */
package com.fy.toolhelper.tool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;

/**
 * The one tool class of the tool tests: ActionTool registers actions and beans once per class
 * loader, for the first subclass constructed. The action is the request's "action", or else the
 * run param.
 */
public class TestTool extends ActionTool {
	static int inits;
	static String initConfig;
	/**
	 * Kept from onInit so useJsonFeatures can change the JSON features later; it stays null until
	 * the first init.
	 */
	static GlobalContext global;
	static int eagerGlobalBeans;
	static int eagerTemporyBeans;
	static Object lastGlobalBean;
	static Object lastTemporyBean;
	/**
	 * Never cleared, so tests compare its size before and after their calls.
	 */
	static final List<Connection> exitConnections = new ArrayList<Connection>();

	/**
	 * Writes "text:" plus the result as text/plain and returns the source unchanged. For "plain"
	 * the body is "text:plain".
	 */
	static class TextHandler implements ResultHandler<Object> {
		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, Object source) throws Exception {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.write("text:" + source);
			writer.flush();
			return source;
		}
	}

	/**
	 * Accepts a SerializerFeature or the "defaults" marker; JsonResultHandler decides how the
	 * stored value is read.
	 */
	static void useJsonFeatures(Object features) {
		global.putGlobal(JsonResultHandler.GLB_JSON_SERIALIZER_FEATURES, features);
	}

	@Override
	protected boolean onInit(GlobalContext globalContext, String config) {
		inits++;
		initConfig = config;
		global = globalContext;
		// The hello action and namedBean read this value through GLOBAL-scope ToolParam
		// parameters.
		globalContext.putGlobal("greeting", "hello");
		return true;
	}

	@Override
	protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String runToolParam) {
		// Stored under "who" so the TEMPORY-scope @ToolParam("who") in hello can pick it up.
		context.putTempory("who", request.getParameter("who"));
		String action = request.getParameter("action");
		return action != null ? action : runToolParam;
	}

	@Override
	protected void onAfterAct(String action, Object resultObj) {
	}

	@Override
	protected Object onCatchException(Throwable throwable) {
		// A null return lets the exception propagate out of act; any other message becomes
		// {"error": message}.
		return "rethrow".equals(throwable.getMessage()) ? null : Collections.singletonMap("error", throwable.getMessage());
	}

	@Override
	protected Map<String, Object> onProvideRunToolParamMap() {
		// The tests see this entry as the request parameter fromRunParam.
		return Collections.<String, Object>singletonMap("fromRunParam", "run");
	}

	@Override
	protected void onHandleConnectionWhenExit(Connection connection) throws Exception {
		exitConnections.add(connection);
		// Closes after recording, which is why the test finds the last recorded connection closed.
		connection.close();
	}

	@Action(aliases = "greet")
	public Object hello(HttpServletRequest request, HttpServletResponse response, HttpSession session,
			@ToolParam(value = "greeting", scope = BeanScope.GLOBAL) String greeting, @ToolParam("who") String who, @Nullable Object none) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("greeting", greeting);
		result.put("who", who);
		result.put("servlet", request != null && response != null && session != null);
		result.put("none", none);
		return result;
	}

	/**
	 * TextHandler also has a GLOBAL bean declaration below.
	 */
	@Action(resultHandler = TextHandler.class)
	public Object text() {
		return "plain";
	}

	@Action
	public Object fail(HttpServletRequest request) {
		throw new IllegalStateException(request.getParameter("message"));
	}

	@Action
	public Object beans() throws Exception {
		lastGlobalBean = getBean(Object.class, "global");
		lastTemporyBean = getBean(Object.class);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("global", lastGlobalBean == getBean(Object.class, "global"));
		result.put("tempory", lastTemporyBean == getBean(Object.class));
		// ONCE scope yields a new object on every lookup, so two lookups differ.
		result.put("once", getBean(Object.class, "once") != getBean(Object.class, "once"));
		result.put("named", getBean(String.class, "named"));
		return result;
	}

	@Action
	public Object params(HttpServletRequest request) {
		FileItem file = getUploadFile("file");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("a", request.getParameter("a"));
		result.put("field", request.getParameter("field"));
		result.put("run", request.getParameter("fromRunParam"));
		result.put("file", file.getName() + ":" + file.getString());
		// "field" is a plain form field, so no upload is found under that name.
		result.put("fieldFile", getUploadFile("field"));
		return result;
	}

	@Action
	public Object write(HttpServletRequest request) throws Exception {
		Connection connection = getDBConnection();
		// The transaction starts before the insert, so a throw below undoes it, even when the
		// connection was closed by the close parameter.
		startTransaction();
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO tool_write (name) VALUES (?)")) {
			insert.setString(1, request.getParameter("name"));
			insert.executeUpdate();
		}
		if (request.getParameter("close") != null) {
			connection.close();
		}
		if (request.getParameter("fail") != null) {
			throw new IllegalStateException("write failed");
		}
		return "written";
	}

	@Action
	public Object connections() throws Exception {
		Connection nullable = getNullableDBConnection();
		boolean valid = nullable.isValid(1);
		nullable.close();
		// The nullable connection is closed here, yet getConnection must still return a valid one;
		// && skips the second check if the first fails.
		return valid && getConnection().isValid(1);
	}

	@Action
	public Object context() throws Exception {
		log("logged " + getRequest().getParameter("action"));
		logError("failed", new IllegalStateException("cause"));
		return hasToolContext();
	}

	@Action
	public Object remote() throws Exception {
		Map<String, Object> query = Collections.<String, Object>singletonMap("who", "remote");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// The same query, who=remote, is sent once by numeric id and once by name; both results
		// are kept as raw strings.
		result.put("byId", runToolStatic(7L, 1L, "hello", HttpMethod.GET, null, String.class, query));
		result.put("byName", runToolStatic("greeter", 1L, "greet", HttpMethod.GET, null, String.class, query));
		return result;
	}

	@BeanDeclare(forClass = TextHandler.class, scope = BeanScope.GLOBAL)
	private TextHandler textHandler() {
		return new TextHandler();
	}

	@BeanDeclare(forClass = Object.class, name = "global", scope = BeanScope.GLOBAL)
	private Object globalBean() {
		return new Object();
	}

	@BeanDeclare(forClass = Object.class, name = "eagerGlobal", scope = BeanScope.GLOBAL, isEager = true)
	private Object eagerGlobalBean() {
		eagerGlobalBeans++;
		return new Object();
	}

	@BeanDeclare(forClass = Object.class, scope = BeanScope.TEMPORY)
	private Object temporyBean() {
		return new Object();
	}

	@BeanDeclare(forClass = Object.class, name = "eagerTempory", scope = BeanScope.TEMPORY, isEager = true)
	private Object eagerTemporyBean() {
		eagerTemporyBeans++;
		return new Object();
	}

	@BeanDeclare(forClass = Object.class, name = "once", scope = BeanScope.ONCE)
	private Object onceBean() {
		return new Object();
	}

	@BeanDeclare(forClass = String.class, name = "named", scope = BeanScope.ONCE)
	private String namedBean(@ToolParam(value = "greeting", scope = BeanScope.GLOBAL) String greeting) {
		return greeting + "!";
	}
}
