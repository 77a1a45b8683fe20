/*
 * Sends HTTP requests through one shared OkHttpClient and turns the replies into results. Every
 * public method funnels into request. request may answer from the cache, adds the parameters to
 * the query string and runs the call synchronously on the calling thread. It then maps failures to
 * LinkusException codes and passes the body to the subclass's parseResult. Each instance keeps its
 * own result cache, keyed by a string that the public methods derive.
 */
package net.alnetro.linkus.sdk.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * HTTP请求: 参数放在URL查询串中, 应答内容交给 parseResult 解析<br>
 * 网络异常 -1002, 非2xx应答为HTTP状态码, 解析失败 -1003
 */
public abstract class HttpManager {

	/** 服务器地址, ManagerFactory.setEnvironment 可修改, 须在使用它的类初始化之前修改 */
	public static String BASE_URL = "http://api.prod.example:8080";

	private static final LinkusLogger logger = LinkusLogger.getLogger(HttpManager.class.getSimpleName());

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Shared by every subclass; built once, on first use, by getClient.
	 */
	private static OkHttpClient client;

	// refresh 为 false 的请求可取上次的应答
	private final Map<String, String> cache = new ConcurrentHashMap<String, String>();

	protected HttpManager() {
	}

	/**
	 * 从应答内容中取出结果
	 */
	public abstract String parseResult(String result) throws LinkusException, JSONException;

	public String postJson(String url, RequestParameters params, String json) throws LinkusException {
		return postJson(url, params, json, true);
	}

	/**
	 * @param refresh false 时同一地址与内容的请求直接返回上次的结果
	 */
	public String postJson(String url, RequestParameters params, String json, boolean refresh) throws LinkusException {
		// Key example: url u with body {"a":1} gives u, a newline, then the body, so the same body
		// posted to the same url hits the cache; query parameters are not part of the key.
		return request(url, "POST", params, RequestBody.create(JSON, json), url + "\n" + json, refresh);
	}

	public String postBytes(String url, RequestParameters params, byte[] data, String contentType) throws LinkusException {
		// A null key means byte uploads never read from or write to the cache.
		return request(url, "POST", params, RequestBody.create(MediaType.parse(contentType), data), null, true);
	}

	public String openUrl(String url, String method, RequestParameters params, RequestBody body, boolean refresh)
			throws LinkusException {
		// the key holds no body: a request with one is always sent
		return request(url, method, params, body, body == null ? method + " " + url : null, refresh);
	}

	private String request(String url, String method, RequestParameters params, RequestBody body, String cacheKey,
			boolean refresh) throws LinkusException {
		// Results are stored after every successful call, so a refresh true call also updates what
		// a later refresh false call returns.
		if (!refresh && cacheKey != null && cache.containsKey(cacheKey)) {
			return cache.get(cacheKey);
		}
		HttpUrl httpUrl = HttpUrl.parse(url);
		// HttpUrl.parse returns null for a malformed url or a scheme other than http or https;
		// this is reported under the network code.
		if (httpUrl == null) {
			throw new LinkusException(-1002, "bad url: " + url);
		}
		HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
		// Parameters are added after any query already in the url, in RequestParameters order, and
		// the builder percent-encodes them.
		if (params != null) {
			for (Map.Entry<String, String> param : params.getParams().entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}
		Request request = new Request.Builder().url(urlBuilder.build()).method(method, body).build();
		logger.d(method + " " + url);
		String content;
		try {
			Response response = getClient().newCall(request).execute();
			// The status check sits inside the inner try so the response is closed even when a
			// non-2xx LinkusException leaves; that exception is not an IOException, so the outer
			// catch lets it pass.
			try {
				if (!response.isSuccessful()) {
					throw new LinkusException(response.code(), response.message());
				}
				content = response.body().string();
			} finally {
				response.close();
			}
		} catch (IOException e) {
			logger.w(e);
			throw new LinkusException(-1002, e);
		}
		String result;
		try {
			// A JSONException from the subclass becomes -1003; a LinkusException it throws passes
			// through unchanged.
			result = parseResult(content);
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}
		// Null results are not stored, so the next refresh false call for that key goes to the
		// network again.
		if (cacheKey != null && result != null) {
			cache.put(cacheKey, result);
		}
		return result;
	}

	private static synchronized OkHttpClient getClient() {
		// Synchronized so that concurrent first calls build a single client, with 20-second
		// connect, read and write timeouts. If building fails, the field stays null and the next
		// call tries again.
		if (client == null) {
			SSLSocketFactoryCustom ssl = SSLSocketFactoryCustom.getInstance();
			try {
				client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
						.writeTimeout(20, TimeUnit.SECONDS)
						.sslSocketFactory(ssl.createSSLSocketFactory(), ssl.getDefaultX509TrustManager())
						.hostnameVerifier(ssl.createHostnameVerifier()).build();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return client;
	}
}
