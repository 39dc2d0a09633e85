// Stand-in for the platform's HTTP client: real POSTs through HttpURLConnection, returning the response body;
// a failed connection or an error status raises IOException.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

public final class HttpClientUtils {
	private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

	private HttpClientUtils() {
	}

	/** Posts the body as a form (application/x-www-form-urlencoded). */
	public static String post(String url, Map<String, String> header, Map<String, Object> body, int connectTimeout,
			int readTimeout) throws IOException {
		String form = body.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + '='
						+ URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return send(url, header, "application/x-www-form-urlencoded;charset=UTF-8", form, connectTimeout, readTimeout);
	}

	/** Posts the body as JSON. */
	public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
		return send(url, header, "application/json;charset=UTF-8", JSON.toJSONString(body), DEFAULT_TIMEOUT_MILLIS,
				DEFAULT_TIMEOUT_MILLIS);
	}

	/** The caller's headers go after the content type, so they may replace it. */
	private static String send(String url, Map<String, String> header, String contentType, String body,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			if (header != null) {
				header.forEach(conn::setRequestProperty);
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
