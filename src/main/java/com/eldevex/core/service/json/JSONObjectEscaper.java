/*
 * One static helper turns a JSONObject into text that can be pasted between single quotes in
 * script source.
 */
package com.eldevex.core.service.json;

import org.json.JSONObject;

public class JSONObjectEscaper 
{
	/**
	 * The JSON text of the object, made safe inside a single-quoted JavaScript string literal:
	 * "\/" goes back to "/", then every backslash is doubled and every ' becomes \'. JSON without
	 * quotes or backslashes in its values comes out unchanged.
	 */
	public static String jsonObjectToString(JSONObject jsonObject)
	{
		// Order matters: undoing "\/" first keeps that backslash from being doubled into "\\/",
		// and doubling backslashes before escaping quotes keeps the backslash added in \' single.
		return jsonObject.toString()
				.replace("\\/", "/")
				.replace("\\", "\\\\")
				.replace("'", "\\'");
	}
}
