package com.fy.wetoband.tool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.fy.tre.exception.TreException;

/**
 * Stand-in for the tool platform's base class of tools (the platform that loads tools can't be
 * had). The host creates a tool, sets its config and run param, and calls act. Its settings are
 * system properties: toolhelper.db.url, toolhelper.db.user and toolhelper.db.password for
 * getConnection; toolhelper.platform.url, the address runTool calls, for the platform's HTTP entry.
 */
public abstract class Tool {
	private String toolConfig;
	private String runToolParam;

	/**
	 * What the platform calls for a request to the tool.
	 */
	public abstract void act(HttpServletRequest request, HttpServletResponse response) throws Exception;

	public String getToolConfig() {
		return toolConfig;
	}

	public void setToolConfig(String toolConfig) {
		this.toolConfig = toolConfig;
	}

	public String getRunToolParam() {
		return runToolParam;
	}

	public void setRunToolParam(String runToolParam) {
		this.runToolParam = runToolParam;
	}

	/**
	 * A connection to the database the settings name, or null when none is set.
	 */
	public Connection getConnection() throws TreException {
		String url = System.getProperty("toolhelper.db.url");
		if (url == null) {
			return null;
		}
		try {
			return DriverManager.getConnection(url, System.getProperty("toolhelper.db.user"), System.getProperty("toolhelper.db.password"));
		} catch (SQLException e) {
			throw new TreException("获取数据库连接失败: ", e);
		}
	}

	/**
	 * Runs the tool of the given ID through the platform.
	 */
	public Object runTool(Long toolID, Long toolVersionID, String param, HttpMethod method, HttpEntity<?> requestEntity, Class<?> responseType, Map<String, Object> queryParam) throws Exception {
		return runTool("toolID", toolID, toolVersionID, param, method, requestEntity, responseType, queryParam);
	}

	/**
	 * Runs the tool of the given other name through the platform.
	 */
	public Object runTool(String anotherName, Long toolVersionID, String param, HttpMethod method, HttpEntity<?> requestEntity, Class<?> responseType, Map<String, Object> queryParam) throws Exception {
		return runTool("anotherName", anotherName, toolVersionID, param, method, requestEntity, responseType, queryParam);
	}

	private Object runTool(String toolKey, Object tool, Long toolVersionID, String param, HttpMethod method, HttpEntity<?> requestEntity, Class<?> responseType, Map<String, Object> queryParam) {
		UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(System.getProperty("toolhelper.platform.url"))
				.queryParam(toolKey, tool).queryParam("toolVersionID", toolVersionID).queryParam("param", param);
		if (queryParam != null) {
			queryParam.forEach(uri::queryParam);
		}
		return new RestTemplate().exchange(uri.encode().build().toUri(), method, requestEntity, responseType).getBody();
	}
}
