/*
 * Resolves a playable video URL by sending a page URL and a format, both URL-encoded, to a parsing
 * service and reading its JSON reply. An "error" reply fails with the service's description. A
 * "DIRECT" reply takes U from the first entry of the V array. A "CUSTOM" reply fetches the address
 * in C and cuts the URL out of that body between the ts and te markers. doInBackground returns 2
 * for success or 1 for failure, and onPostExecute shows a toast on failure and always calls the
 * UrlCallback.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get real video url
 */
public final class VideoUrlLoader extends AsyncTask<String, Integer, Integer> {

	private UrlCallback callback;
	private Context context;
	private String errorMessage;
	/**
	 * Stays null unless a success branch sets it.
	 */
	private String resultUrl;
	
	public VideoUrlLoader(Context context, UrlCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected final void onPostExecute(Integer result) {
		// Only result 1 shows errorMessage, as a long toast.
		if (result == 2) {
		}
		else if (result == 1) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		// The callback runs on every outcome and gets null when no URL was found.
		callback.onUrlResolved(resultUrl);
	}

	@Override
	protected final Integer doInBackground(String... params) {
		 return resolveVideoUrl(params);
	}
	
	private Integer resolveVideoUrl(String... params) {
		 // params needs two entries, the page URL and the format value, and both go into the query
		 // string.
		 String u = params[0];
		 String format = params[1];		 
		 String finalUrl = "";
		 HttpClient client = null;
		 
		 try {
			 // Encoding keeps the page URL's own "?", "&" and "=" inside one parameter value.
			 u = URLEncoder.encode(u, "UTF-8");
			 
			 // A fresh client per call with 15 s connect and read timeouts, shut down at the end.
			 client = new DefaultHttpClient();
			 client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			 client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
			 
			 HttpGet get = new HttpGet("http://vpmusic.flvcd.com/parse_ios.php?url=" + u + "&format=" + format);
			
			 HttpResponse resp = client.execute(get);
			 StringBuilder sb = new StringBuilder();
			 if (resp.getStatusLine().getStatusCode() == 200) {

				InputStream is = resp.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				char[] buff = new char[1024];
				int n;
				while ((n = reader.read(buff)) > 0) {
					sb.append(buff, 0, n);
				}
			
				Log.i("AsyTaskVideo", "result : " + sb.toString());
				JSONObject obj = new JSONObject(sb.toString());
			
				if (obj.has("error")) {
					errorMessage = obj.getString("description");
					return 1;
				}
				// getString throws when TYPE is missing, and the catch turns that into the fixed
				// error message. A DIRECT reply with an empty V array, or any other TYPE, ends at
				// return 1 with errorMessage left as it was.
				String type = obj.getString("TYPE");
			
				if (type != null) {
					if (type.equals("DIRECT")) {
						JSONArray arr = obj.getJSONArray("V");
			
						if (arr != null && arr.length() > 0) {
							finalUrl = arr.getJSONObject(0).getString("U");
							resultUrl = finalUrl;
							return 2;
						}
					} else if (type.equals("CUSTOM")) {
						// 从中间地址的返回内容中截取 ts 与 te 之间的播放地址
						String ts = obj.getString("ts");
						String te = obj.getString("te");
						
						Log.i("AsyTaskVideo", "ts : " + ts + "  te : " + te);
						
						// C is an intermediate address, fetched with the same client, whose body
						// holds the playable URL.
						String cUrl = obj.getString("C");
						
						HttpGet httpGet = new HttpGet(cUrl);
						
						// Requests to one particular host carry a desktop browser User-Agent.
						if (cUrl != null && cUrl.contains("cache.m.iqiyi.com")) {
							httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
						}
						HttpResponse response = client.execute(httpGet);
						
						if (response.getStatusLine().getStatusCode() == 200) {
							is = response.getEntity().getContent();
							reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
							sb = new StringBuilder();
							buff = new char[1024];
							
							while ((n = reader.read(buff)) > 0) {
								sb.append(buff, 0, n);
							}
							Log.i("AsyTaskVideo", "result : " + sb.toString());
							
							// The URL lies between the first ts and the next te after it. With ts
							// "\"u\":\"" and te "\"", the body {"u":"http:\/\/a\/v.mp4"} gives
							// "http:\/\/a\/v.mp4". A body without either marker makes substring
							// throw, and that is an error.
							int start = sb.indexOf(ts);
							int end = start == -1 ? -1 : sb.indexOf(te, (start + ts.length()));
							resultUrl = sb.substring(start + ts.length(), end);
							
							if (resultUrl.contains("\\/")) {
								resultUrl = resultUrl.replace("\\/", "/");
							}
							
							Log.i("AsyTaskVideo", "result : " + resultUrl);
							
							return 2;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "解析视频地址出错";
		} finally {
			// Runs on every exit, including the returns inside try, so the per-call client's
			// connections are always shut down.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		
		return 1;
	}
	
	public interface UrlCallback {
		void onUrlResolved(String url);
	}
	
}
