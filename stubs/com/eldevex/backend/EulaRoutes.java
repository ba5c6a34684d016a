/*
 * Stand-in routes of the back end for the main screen (see BackEndStandIn):
 * - POST eula: the body is the device pin {"HID": id}; replies {"success": true, "eulaText": the
 *   text of stubs/backend/eula.htm}, or {"success": false, "reason": "devicehid"} when the pin is
 *   empty;
 * - GET uiassets: the UI pages of stubs/backend/uiAssets, zipped at each request.
 * Files are read by path relative to the project folder, where tests and the start command run.
 */
package com.eldevex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EulaRoutes
{
	static final File EULA_FILE = new File("stubs/backend/eula.htm");
	static final File UI_ASSETS_FOLDER = new File("stubs/backend/uiAssets");

	public static void register(BackEndStandIn standIn)
	{
		standIn.route("/eula", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				JSONObject reply = new JSONObject();
				try
				{
					String pin = new JSONObject(BackEndStandIn.readBody(exchange)).optString("HID");
					if (pin.length() == 0)
					{
						reply.put("success", false).put("reason", "devicehid");
					}
					else
					{
						reply.put("success", true).put("eulaText", new String(Files.readAllBytes(EULA_FILE.toPath()), "UTF-8"));
					}
				}
				catch (JSONException exception)
				{
					BackEndStandIn.reply(exchange, 400, "text/plain", new byte[0]);
					return;
				}
				BackEndStandIn.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
			}
		});
		standIn.route("/uiassets", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				for (File page : UI_ASSETS_FOLDER.listFiles())
				{
					zip.putNextEntry(new ZipEntry(page.getName()));
					zip.write(Files.readAllBytes(page.toPath()));
					zip.closeEntry();
				}
				zip.close();
				BackEndStandIn.reply(exchange, 200, "application/zip", bytes.toByteArray());
			}
		});
	}
}
