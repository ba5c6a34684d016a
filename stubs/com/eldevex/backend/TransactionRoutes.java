/*
 * Stand-in for the back end's transaction and licence services and for the outside hosts the page
 * calls directly, joined to BackEndStandIn:
 * - deviceResync: a JSON body with a devicePin starts a transaction and hands out its request id;
 *   the transaction stays pending for PROCESSING_MILLIS, answered with WAIT_INTERVAL;
 * - statusInquiry: the status of the requestId in the JSON body: pending (1) until its time has
 *   passed, then successful (3); an id it never handed out fails (2);
 * - license: the licence server, which always refuses;
 * - files/: data.json, page.html, note.txt and ads/banner.png; an image carries a fileName header.
 */
package com.eldevex.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRoutes
{
	public static final long PROCESSING_MILLIS = 1000;
	public static final String WAIT_INTERVAL = "100";

	private final Map<String, Long> readyAt = new ConcurrentHashMap<String, Long>();
	private final Map<String, String> types = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public static void register(BackEndStandIn standIn)
	{
		final TransactionRoutes routes = new TransactionRoutes();
		standIn.route("/deviceResync", routes::deviceResync);
		standIn.route("/statusInquiry", routes::statusInquiry);
		standIn.route("/license", exchange ->
		{
			BackEndStandIn.readBody(exchange);
			BackEndStandIn.reply(exchange, 403, "text/plain", "License refused".getBytes(StandardCharsets.UTF_8));
		});
		standIn.route("/files/", routes::file);
	}

	private TransactionRoutes()
	{
		addFile("/files/data.json", "application/json", "{\"greeting\":\"hello\",\"count\":2}".getBytes(StandardCharsets.UTF_8));
		addFile("/files/page.html", "text/html", "<p>Tom & Jerry</p>".getBytes(StandardCharsets.UTF_8));
		addFile("/files/note.txt", "text/plain", "a plain note".getBytes(StandardCharsets.UTF_8));
		addFile("/files/ads/banner.png", "image/png", png());
	}

	private void addFile(String path, String type, byte[] content)
	{
		types.put(path, type);
		files.put(path, content);
	}

	private void deviceResync(HttpExchange exchange) throws IOException
	{
		JSONObject request = parse(BackEndStandIn.readBody(exchange));
		if (request == null || request.optString("devicePin").isEmpty())
		{
			BackEndStandIn.reply(exchange, 400, "text/plain", "devicePin missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String requestId = UUID.randomUUID().toString();
		readyAt.put(requestId, System.currentTimeMillis() + PROCESSING_MILLIS);
		replyJson(exchange, "0", requestId, 1);
	}

	private void statusInquiry(HttpExchange exchange) throws IOException
	{
		JSONObject request = parse(BackEndStandIn.readBody(exchange));
		String requestId = request == null ? "" : request.optString("requestId");
		Long ready = readyAt.get(requestId);
		if (ready == null)
		{
			replyJson(exchange, "1", requestId, 2);
		}else
		{
			replyJson(exchange, "0", requestId, System.currentTimeMillis() < ready ? 1 : 3);
		}
	}

	private void file(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] content = files.get(path);
		if (content == null)
		{
			BackEndStandIn.reply(exchange, 404, "text/plain", ("No file " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = types.get(path);
		if (type.startsWith("image/"))
		{
			exchange.getResponseHeaders().set("fileName", "name_" + path.substring(0, path.lastIndexOf('.')));
		}
		BackEndStandIn.reply(exchange, 200, type, content);
	}

	/** A pending transaction also gets the wait interval before the next inquiry. */
	private static void replyJson(HttpExchange exchange, String errorCode, String requestId, int transactionStatus) throws IOException
	{
		JSONObject reply = new JSONObject();
		try
		{
			reply.put("errorCode", errorCode);
			reply.put("requestId", requestId);
			reply.put("transactionStatus", transactionStatus);
			if (transactionStatus == 1)
			{
				reply.put("waitInterval", WAIT_INTERVAL);
			}
		}catch(JSONException exception)
		{
			throw new IOException(exception);
		}
		BackEndStandIn.reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject parse(String body)
	{
		try
		{
			return new JSONObject(body);
		}catch(JSONException exception)
		{
			return null;
		}
	}

	/** A 1x1 red PNG: signature, IHDR, the deflated scanline in IDAT, IEND. */
	private static byte[] png()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0 });
			Deflater deflater = new Deflater();
			deflater.setInput(new byte[] { 0, (byte) 0xFF, 0, 0 });
			deflater.finish();
			byte[] buffer = new byte[64];
			chunk(out, "IDAT", Arrays.copyOf(buffer, deflater.deflate(buffer)));
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}catch(IOException exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		DataOutputStream stream = new DataOutputStream(out);
		stream.writeInt(data.length);
		stream.write(name);
		stream.write(data);
		stream.writeInt((int) crc.getValue());
	}
}
