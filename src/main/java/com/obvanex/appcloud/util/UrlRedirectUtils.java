/*
 * Returns the final URL after redirects: the GET's context records each redirect location and the
 * last is returned, or the input URL when none occurred.
 */
package com.obvanex.appcloud.util;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * 重定向后的真实地址
 */
public final class UrlRedirectUtils {

	private UrlRedirectUtils() {
	}

	public static String getRedirectUrl(String url) throws IOException {
		HttpClientContext context = HttpClientContext.create();
		HttpGet request = new HttpGet(url);
		try {
			HttpClientProvider.getHttpClient().execute(request, context);
		} finally {
			// Aborting in finally drops the connection unread, whether execute returned or threw.
			request.abort();
		}
		List<URI> locations = context.getRedirectLocations();
		return locations == null || locations.isEmpty() ? url : locations.get(locations.size() - 1).toString();
	}
}
