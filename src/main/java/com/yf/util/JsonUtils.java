/*
 * Fetches a URL with Util.getHtmlByteArray and parses the UTF-8 body as one JSON object; a non-200
 * answer throws IOException, and a body that isn't an object throws JSONException.
 */
package com.yf.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** JSON over HTTPS, as WeChat's sign-in answers it. */
public class JsonUtils {

	/** GETs the address and reads the answer as a JSON object. */
	public static JSONObject initSSLWithHttpClinet(String url) throws IOException, JSONException {
		return new JSONObject(new String(Util.getHtmlByteArray(url), StandardCharsets.UTF_8));
	}
}
