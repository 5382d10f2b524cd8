// Part of the stand-in for the app's server (see OilServer): one HTTP request as the server reads it,
// with its query, form or multipart parameters, uploaded files, Basic credentials and User-Agent.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	final String method;
	final String path;
	/** The app's User-Agent holds a per-install id, so it stands for the device. */
	final String userAgent;
	/** Header AZK-AUTH-WAY: TOKEN_AUTH, the secret is then the user's p_token. */
	final boolean tokenAuth;
	/** Basic credentials, both null when the request carries none. */
	String authName;
	String authSecret;
	final Map<String, String> params = new HashMap<String, String>();
	/** Multipart file parts by part name. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getPath();
		Headers h = ex.getRequestHeaders();
		userAgent = String.valueOf(h.getFirst("User-Agent"));
		tokenAuth = "TOKEN_AUTH".equals(h.getFirst("AZK-AUTH-WAY"));
		String auth = h.getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			try {
				String pair = new String(Base64.getDecoder().decode(auth.substring(6).replaceAll("\\s", "")),
						StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				if (colon > 0) {
					authName = pair.substring(0, colon);
					authSecret = pair.substring(colon + 1);
				}
			} catch (IllegalArgumentException e) {
				// not Base64: no credentials
			}
		}
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(h.getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (type.startsWith("multipart/form-data") && b > 0) {
			multipart(body, type.substring(b + 9).split(";")[0].replace("\"", "").trim());
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8));
		}
	}

	String param(String name, String fallback) {
		String v = params.get(name);
		return v == null ? fallback : v;
	}

	int intParam(String name, int fallback) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The number sent, or NaN when missing or not a number. */
	double doubleParam(String name) {
		try {
			return Double.parseDouble(params.get(name).trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private void form(String text) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** multipart/form-data as Apache httpmime's MultipartEntity writes it. */
	private void multipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				return;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				return;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				if (FILENAME.matcher(head).find()) {
					files.put(name.group(1), content);
				} else {
					params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
