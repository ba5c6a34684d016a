/*
 * Stand-in for the app's back end, which can't be reached here: a small HTTP server of our own
 * (JDK HttpServer) on 127.0.0.1, on a port chosen at start. Tests and the start command run it and
 * point the web-services URL setting at getUrl(). Each route does the work its callers need.
 */
package com.eldevex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BackEndStandIn
{
	private final HttpServer server;

	private BackEndStandIn() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	public static BackEndStandIn start() throws IOException
	{
		BackEndStandIn standIn = new BackEndStandIn();
		EulaRoutes.register(standIn);
		TransactionRoutes.register(standIn);
		standIn.server.start();
		return standIn;
	}

	/** The base URL, ending in "/". */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void route(String path, HttpHandler handler)
	{
		server.createContext(path, handler);
	}

	public void stop()
	{
		server.stop(0);
	}

	public static String readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
