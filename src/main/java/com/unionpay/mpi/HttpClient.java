/*
 * Posts a map as a URL-encoded form to one fixed URL and keeps the decoded reply body for
 * getResult. send must run before getResult, which otherwise returns null. Each send replaces the
 * previous body, so one instance holds only the last reply.
 */
package com.unionpay.mpi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 发送后台http post请求 <br>
 * Goes through HttpURLConnection, so the JVM's http.proxyHost/http.proxyPort apply.
 */
public class HttpClient {

	private final String url;
	private final int connectionTimeout;
	private final int readTimeout;
	private String result;

	/**
	 * @param url 目标地址
	 * @param connectionTimeout 连接超时（毫秒）
	 * @param readTimeout 读取超时（毫秒）
	 */
	public HttpClient(String url, int connectionTimeout, int readTimeout) {
		this.url = url;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * 以 application/x-www-form-urlencoded 发送数据
	 * @param data 请求数据
	 * @param encoding 编码
	 * @return HTTP状态码
	 * @throws Exception when the connection fails
	 */
	public int send(Map<String, String> data, String encoding) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectionTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The declared charset matches the encoding used both for URL-encoding and for the body
		// bytes.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
		try (OutputStream out = conn.getOutputStream()) {
			// Keys and values are URL-encoded in the given encoding, so for example a value "a b"
			// goes out as "a+b".
			out.write(getRequestParamString(data, encoding).getBytes(encoding));
		}
		// A refused connection has already thrown from getOutputStream above; reaching this line
		// means the request was written.
		int status = conn.getResponseCode();
		// 非200时也读取返回报文
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		result = "";
		// getErrorStream can be null when there is no body, and result then stays empty rather
		// than null.
		if (null != in) {
			try (InputStream body = in) {
				result = new String(body.readAllBytes(), encoding);
			}
		}
		return status;
	}

	/**
	 * @return 返回报文
	 */
	public String getResult() {
		return result;
	}

	private static String getRequestParamString(Map<String, String> data, String encoding) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's own iteration order, and an empty map sends an empty body.
		for (Map.Entry<String, String> en : data.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(en.getKey(), encoding)).append('=').append(URLEncoder.encode(en.getValue(), encoding));
		}
		return sb.toString();
	}
}
