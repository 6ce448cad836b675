package tw.mivetra.novelpluginsv2.net;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The HTTP client the sites share (one per registry), and what the sites need to know of the host
 * app (its version code).
 *
 * Setting: the system property {@value #STANDIN_SERVER} (unset by default; the app's one server
 * setting, "http://127.0.0.1:PORT") sends every request to the stand-in site server there, with
 * the original host in the Host header and the original path and query.
 */
public class NetClient {

	public static final String STANDIN_SERVER = "easyreader.server";

	private final Context context;
	private final int appVersionCode;
	private final OkHttpClient client;

	public NetClient(Context context, int appVersionCode) {
		this.context = context;
		this.appVersionCode = appVersionCode;
		this.client = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
	}

	public Context getContext() {
		return context;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	/**
	 * Sends the request. defCharset encodes the form and decodes the reply when the request names
	 * none; defUseragent is sent when the request names none.
	 */
	public NetResponse execute(MyRequest req, String defCharset, String defUseragent) throws IOException {
		String charset = req.charset() != null ? req.charset() : defCharset;
		String url = req.url();
		Uri orig = Uri.parse(url);
		String standin = System.getProperty(STANDIN_SERVER);
		Request.Builder rb = new Request.Builder();
		if (standin != null && !standin.isEmpty()) {
			String path = orig.getEncodedPath() == null || orig.getEncodedPath().isEmpty() ? "/" : orig.getEncodedPath();
			String q = orig.getEncodedQuery();
			rb.url(standin.trim().replaceFirst("/+$", "") + path + (q != null ? "?" + q : ""));
			rb.header("Host", orig.getEncodedAuthority());
		} else {
			rb.url(url);
		}
		String ua = req.useragent() != null ? req.useragent() : defUseragent;
		if (ua != null) {
			rb.header("User-Agent", ua);
		}
		if (req.referer() != null) {
			rb.header("Referer", req.referer());
		}
		Map<String, String> cookies = req.cookies();
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
			rb.header("Cookie", sb.toString());
		}
		for (Map.Entry<String, String> e : req.headers().entrySet()) {
			rb.header(e.getKey(), e.getValue());
		}
		if (req.isPost()) {
			StringBuilder form = new StringBuilder();
			for (KeyValue kv : req.kvals()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(kv.getKey(), charset)).append('=')
						.append(URLEncoder.encode(kv.getValue() == null ? "" : kv.getValue(), charset));
			}
			rb.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form.toString()));
		}

		try (Response resp = client.newCall(rb.build()).execute()) {
			ResponseBody rbody = resp.body();
			byte[] bytes = rbody != null ? rbody.bytes() : new byte[0];
			String actual = url;
			HttpUrl finalUrl = resp.request().url();
			if (standin != null && !standin.isEmpty()) {
				// the reply's URL in the site's own host and scheme
				String q = finalUrl.encodedQuery();
				actual = orig.getScheme() + "://" + orig.getEncodedAuthority() + finalUrl.encodedPath() + (q != null ? "?" + q : "");
			} else if (resp.priorResponse() != null) {
				actual = finalUrl.toString();
			}
			List<String> setCookies = new ArrayList<>(resp.headers("Set-Cookie"));
			return new NetResponse(req, resp.code(), resp.message(), bytes, charset, actual, setCookies);
		}
	}
}
