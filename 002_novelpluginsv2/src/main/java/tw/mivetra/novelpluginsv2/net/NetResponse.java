package tw.mivetra.novelpluginsv2.net;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * A site's reply: status, the body decoded with a charset, and the URL that finally answered (in
 * the site's own host even when the stand-in server served it).
 */
public class NetResponse {
	private final MyRequest request;
	private int code;
	private String message = "";
	private byte[] bytes;
	private String charset;
	private String body;
	private String actualReqURL;
	private List<String> setCookies = Collections.emptyList();

	/**
	 * A reply that holds nothing (code 0, not successful, empty body).
	 */
	public NetResponse(MyRequest request) {
		this.request = request;
		this.actualReqURL = request != null ? request.url() : null;
		this.bytes = new byte[0];
	}

	NetResponse(MyRequest request, int code, String message, byte[] bytes, String charset, String actualReqURL,
			List<String> setCookies) {
		this(request);
		this.code = code;
		this.message = message;
		this.bytes = bytes;
		this.charset = charset;
		this.actualReqURL = actualReqURL;
		this.setCookies = setCookies;
	}

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	public int code() {
		return code;
	}

	public String message() {
		return message;
	}

	public MyRequest request() {
		return request;
	}

	public String actualReqURL() {
		return actualReqURL;
	}

	/** Set-Cookie headers of the reply. */
	public List<String> setCookies() {
		return setCookies;
	}

	/** The raw body. */
	public byte[] bytes() {
		return bytes;
	}

	public String body() {
		if (body == null) {
			Charset cs;
			try {
				cs = charset == null ? Charset.forName("UTF-8") : Charset.forName(charset);
			} catch (RuntimeException e) {
				cs = Charset.forName("UTF-8");
			}
			body = new String(bytes, cs);
		}
		return body;
	}

	/**
	 * Decodes the body again with another charset.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
		this.body = null;
	}

	public String getScheme() {
		return Uri.parse(actualReqURL).getScheme();
	}

	public String getHost() {
		return Uri.parse(actualReqURL).getHost();
	}

	public String getQueryParameter(String name) {
		return Uri.parse(actualReqURL).getQueryParameter(name);
	}

	/**
	 * A query parameter that the site encoded with charset (not UTF-8).
	 */
	public String getQueryParameter(String name, String charset) {
		String query = Uri.parse(actualReqURL).getEncodedQuery();
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			if (k.equals(name)) {
				try {
					return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), charset);
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;
	}
}
