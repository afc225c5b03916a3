/*
 * Runs an HTTP GET with a User-Agent, an If-Modified-Since value stored per URL in the "timestamp"
 * preferences, and any headers added by callers. On a 200 it saves a valid Last-Modified value and
 * hands the body stream to parseStream, the hook subclasses override. onPostExecute passes the
 * result and tag to the Callback and then drops the client, context and tag. Exceptions cause a
 * retry, up to four attempts in all.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvanex.appcloud.net.NetworkUtils;
import com.obvanex.appcloud.util.HttpClientProvider;
import com.obvanex.appcloud.util.HttpDateUtils;
import com.obvanex.appcloud.util.UserAgentProvider;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

/**
 * <p>
 * HTTP GET 异步请求任务
 * </p>
 * 
 */
public class HttpFetchTask extends BackgroundTask<String, Integer, Object> {
	protected HttpClient httpClient = HttpClientProvider.getHttpClient();
	private Context context = null;
	private String url;
	private Object tag;
	private int retryCount = 0;
	/**
	 * Filled by addHeader and applied to every attempt, after the fixed headers.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();

	private Context callerContext;

	private Callback callback;

	public HttpFetchTask(Context context, Object tag, Callback callback) {
		// context holds the application context; callerContext keeps the one passed in.
		this.context = context.getApplicationContext();
		this.callback = callback;
		this.tag = tag;
		this.callerContext = context;
	}


	@Override
	protected Object doInBackground(String... param) {
		InputStream input = null;
		Object result = null;
		url = param[0];
		if (url == null || url.length() == 0) {
			return null;
		}

		// retryCount goes up before each attempt, and a fourth failure returns null. Any response
		// that completes, even a non-200 one, ends the loop.
		do {
			retryCount++;
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", UserAgentProvider.getUserAgent());
			SharedPreferences prefs = context.getSharedPreferences("timestamp", Context.MODE_PRIVATE);
			// The Last-Modified value saved for this exact URL becomes If-Modified-Since.
			String lastModified = prefs.getString(url, "");
			request.setHeader("If-Modified-Since", lastModified);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(),header.getValue());
			}
			try {

				HttpResponse response = httpClient.execute(request);
				int httpcode = response.getStatusLine().getStatusCode();
				if (httpcode == HttpStatus.SC_OK) {
					try {
						// A response without Last-Modified makes [0] throw and the empty catch
						// skips saving; only values HttpDateUtils.isValid accepts are stored.
						String headerValue = response.getHeaders("Last-Modified")[0].getValue();
						if (HttpDateUtils.isValid(headerValue)) {
							SharedPreferences.Editor editor = context.getSharedPreferences("timestamp", Context.MODE_PRIVATE).edit();
							editor.putString(url, headerValue);
							editor.commit();
						}
					} catch (Exception e) {
					}
					input = response.getEntity().getContent();
					// The base parseStream returns null, so a plain HttpFetchTask produces null
					// even on a 200.
					result = this.parseStream(input);
					input.close();
					request.abort();

				} else {
					// Any non-200 code, such as 304 for an unchanged resource, returns null
					// without a retry.
					request.abort();
				}
				return result;
				// 对网络异常处理
			} catch (Exception e) {
				e.printStackTrace();
				// Releases this attempt's connection before the next one.
				request.abort();
				if (retryCount > 3) {
					if (input != null) {
						try {
							input.close();
						} catch (Exception ee) {
						}
					}
					return null;
				} else {
					Log.i("TAG", "request error , 重新请求 " + retryCount);
					continue;
				}
			}

		} while (true);
	}

	@Override
	protected final void onPreExecute() {
		NetworkUtils.isNetworkAvailable(context);
	}

	@Override
	protected final void onPostExecute(Object result) {

		if (callback != null) {
			callback.onResult(result,tag);
		}

		// 清除
		httpClient = null;
		// After this, getContext and getTag return null and the client is gone, so
		// configureTimeouts only matters if it is called before execute.
		context = null;
		tag = null;
	}

	protected final void configureTimeouts() {
		// Sets 3000 ms connect and read timeouts on httpClient; only requests sent after the call
		// use them.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
	}

	protected Object parseStream(InputStream inputStream) {
		return null;
	}
	
	
	public interface Callback {
		void onResult(Object o,Object tag);
	}

	public final void setUrl(String url) {
		this.url = url;
	}


	public final String getUrl() {
		return url;
	}
	public final Context getContext(){
		return this.context;
	}
	public final Object getTag() {
		return tag;
	}
	
	
	public final void addHeader(String key, String value) {
		// Null values are dropped. A repeated key replaces the earlier value, and since these
		// headers are set last they can replace User-Agent or If-Modified-Since.
		if(value != null){
			headers.put(key, value);
		}
	}
	
}
