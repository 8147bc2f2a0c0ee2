/*
 * Runs one of two commands over HTTP GET, chosen by the last segment of the request URI and
 * invoked on this servlet by reflection: a ping that does nothing and a stop that shuts the
 * liaison service down. Success writes "Done.", and any exception gives status 400 with "Invalid
 * request!".
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.streamline.services.reflection.ReflectionServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LiaisonControlServlet extends HttpServlet {

	/**
	 * Empty, so a call only shows that the instance answers and lets doGet reply "Done.".
	 */
	public void pingRunningInstance() {

	}

	public void stopBrillienInstance() {
		BrillienServices.liaison.shutDown();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ServletOutputStream out = resp.getOutputStream();
		try {
			// the last path segment names the command to invoke on this servlet: pingRunningInstance or stopBrillienInstance
			String method = req.getRequestURI().substring(
					req.getRequestURI().lastIndexOf("/") + 1);
			// Only these two names reach the reflective call; a URI ending in "/" yields an empty
			// name and is rejected here.
			if (!Arrays.asList("pingRunningInstance", "stopBrillienInstance").contains(method)) {
				throw new IllegalArgumentException("Unknown command: " + method);
			}
			ReflectionServices.invokeMethod(
					method,
					this,
					BrillienContext.SHUTDOWN_TOLERANCE,
					TimeUnit.MILLISECONDS);
			out.write("Done.".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			out.write("Invalid request!".getBytes("UTF-8"));
		}
		out.close();

	}

}
