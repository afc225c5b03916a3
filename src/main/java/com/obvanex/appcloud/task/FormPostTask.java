/*
 * Posts params as a UTF-8 form body to the URL passed as the first execute argument and returns
 * the response body as a String. Exceptions and a missing entity yield the empty string rather
 * than null.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;

public final class FormPostTask extends HttpFetchTask {

	public List<NameValuePair> params;
	/**
	 * Holds the context as passed in, while the base class keeps its application context.
	 */
	public Context context;

	public FormPostTask(Context context, Object tag, List<NameValuePair> params, Callback callback) {
		super(context, tag, callback);
		this.params = params;
		this.context = context;
	}

	@Override
	protected final Object doInBackground(String... param) {

		String responseString = "";
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "utf-8");

			String url = param[0];
			
			HttpEntity entity = HttpUtils.post(url, formEntity);
			if (entity != null) {
				responseString = EntityUtils.toString(entity);
				Log.i("temp","states  ok");
			} else {
				
				responseString = "";
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.w("temp","exception ="+e.getMessage());
			e.printStackTrace();
		}
		return responseString;
	}

}
