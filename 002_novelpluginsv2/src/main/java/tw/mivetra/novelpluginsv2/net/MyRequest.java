/*
 * Immutable description of one HTTP request, made through Builder; NetClient reads its accessors
 * to send it. Calling post switches it to POST and replaces the form fields; otherwise it is a GET
 * with an empty kvals list. newBuilder copies a request into a fresh builder so that one part can
 * change, as getNetResponse does to add the kept cookies.
 */
package tw.mivetra.novelpluginsv2.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request of a site: GET, or POST of form fields (kvals) when any were given. charset encodes
 * the form and decodes the reply (null: the site's encoding); useragent null: the site's.
 */
public class MyRequest {
	private final String url;
	private final List<KeyValue> kvals;
	private final boolean post;
	private final String referer;
	private final String charset;
	private final String useragent;
	private final Map<String, String> cookies;
	private final Map<String, String> headers;

	/**
	 * The builder's header map is taken by reference, so call header only before build.
	 */
	private MyRequest(Builder b) {
		url = b.url;
		kvals = b.kvals;
		post = b.post;
		referer = b.referer;
		charset = b.charset;
		useragent = b.useragent;
		cookies = b.cookies;
		headers = b.headers;
	}

	public Builder newBuilder() {
		Builder b = new Builder();
		b.url = url;
		// kvals and headers are copied so edits on the new builder leave this request alone;
		// cookies keeps the same map.
		b.kvals = new ArrayList<>(kvals);
		b.post = post;
		b.referer = referer;
		b.charset = charset;
		b.useragent = useragent;
		b.cookies = cookies;
		b.headers = new LinkedHashMap<>(headers);
		return b;
	}

	public String url() {
		return url;
	}

	public List<KeyValue> kvals() {
		return kvals;
	}

	public boolean isPost() {
		return post;
	}

	public String referer() {
		return referer;
	}

	public String charset() {
		return charset;
	}

	public String useragent() {
		return useragent;
	}

	public Map<String, String> cookies() {
		return cookies;
	}

	public Map<String, String> headers() {
		return headers;
	}

	public static class Builder {
		private String url;
		private List<KeyValue> kvals = new ArrayList<>();
		private boolean post;
		private String referer;
		private String charset;
		private String useragent;
		private Map<String, String> cookies;
		private Map<String, String> headers = new LinkedHashMap<>();

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder post(KeyValue... vals) {
			return post(Arrays.asList(vals));
		}

		/**
		 * Copies vals; a second call replaces the first set, and an empty list still sends a POST
		 * with an empty form.
		 */
		public Builder post(List<KeyValue> vals) {
			post = true;
			kvals = new ArrayList<>(vals);
			return this;
		}

		public Builder referer(String referer) {
			this.referer = referer;
			return this;
		}

		public Builder charset(String charset) {
			this.charset = charset;
			return this;
		}

		public Builder useragent(String useragent) {
			this.useragent = useragent;
			return this;
		}

		/**
		 * null leaves cookies unset, which getNetResponse takes as the cue to attach the site's
		 * kept cookies.
		 */
		public Builder cookies(Map<String, String> cookies) {
			this.cookies = cookies;
			return this;
		}

		/**
		 * A repeated name replaces the earlier value, and insertion order is kept. NetClient sets
		 * these headers after User-Agent, Referer and Cookie, so they override those.
		 */
		public Builder header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public MyRequest build() {
			return new MyRequest(this);
		}
	}
}
