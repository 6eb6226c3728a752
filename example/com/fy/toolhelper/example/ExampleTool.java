/*
 * Provides two actions, hello and sum, on top of ActionTool. onInit copies the "greeting" value
 * from the JSON tool config into the global context, where hello reads it through a GLOBAL-scoped
 * ToolParam. onBeforeAct chooses the action name, and onCatchException turns a thrown error into
 * an {"error": message} map.
 */
package com.fy.toolhelper.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;
import com.fy.toolhelper.tool.ActionTool;
import com.fy.toolhelper.util.RequestUtils;

/**
 * The README's example tool: the action is named by the request's "action" parameter, or else by
 * the run param.
 */
public class ExampleTool extends ActionTool {

	@Override
	protected boolean onInit(GlobalContext globalContext, String config) throws Exception {
		// The config must be a JSON object; with the host's config {"greeting":"Hello"}, the
		// global "greeting" becomes "Hello".
		globalContext.putGlobal("greeting", JSONObject.parseObject(config).getString("greeting"));
		return true;
	}

	@Override
	protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String runToolParam) throws Exception {
		String action = request.getParameter("action");
		// The request parameter wins, so ?action=sum runs sum even when the run param names hello.
		return action != null ? action : runToolParam;
	}

	@Override
	protected void onAfterAct(String action, Object resultObj) throws Exception {
	}

	@Override
	protected Object onCatchException(Throwable throwable) throws Exception {
		return Collections.singletonMap("error", throwable.getMessage());
	}

	@Action(aliases = "hi")
	public Map<String, Object> hello(HttpServletRequest request, @ToolParam(value = "greeting", scope = BeanScope.GLOBAL) String greeting) {
		// Without a "name" parameter and with the example config, the result is {"message":
		// "Hello, World!"}.
		return Collections.<String, Object>singletonMap("message", greeting + ", " + RequestUtils.getStringParameter(request, "name", "World") + "!");
	}

	@Action
	public Map<String, Object> sum(HttpServletRequest request) {
		// The total is kept in a long, so numbers 1, 2 and 3 give {"sum": 6}.
		long sum = 0;
		List<Long> numbers = RequestUtils.getLongJsonArrayParameter(request, "numbers");
		for (Long number : numbers) {
			sum += number;
		}
		return Collections.<String, Object>singletonMap("sum", sum);
	}
}
