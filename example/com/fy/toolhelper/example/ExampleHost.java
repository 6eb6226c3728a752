package com.fy.toolhelper.example;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fy.wetoband.tool.Tool;

/**
 * The example's stand-in for the tool platform: an embedded Jetty on localhost that, for each
 * request, creates the tool, sets its config and run param (the request's "param"), and calls act.
 */
public final class ExampleHost {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = serve(ExampleTool.class, "{\"greeting\":\"Hello\"}", port);
		System.out.println("ExampleTool served at " + server.getURI());
		server.join();
	}

	/**
	 * Serves the tool class on 127.0.0.1 at the port (0: any free port); server.getURI() tells
	 * where.
	 */
	public static Server serve(final Class<? extends Tool> toolClass, final String toolConfig, int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				try {
					Tool tool = toolClass.newInstance();
					tool.setToolConfig(toolConfig);
					tool.setRunToolParam(request.getParameter("param"));
					tool.act(request, response);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), "/*");
		server.setHandler(handler);
		server.start();
		return server;
	}

	private ExampleHost() {
	}
}
