/*
 * Checks that a string parses as an HTTP date; null or unparseable input gives false.
 */
package com.obvanex.appcloud.util;

import org.apache.http.client.utils.DateUtils;

/**
 * HTTP日期校验
 */
public final class HttpDateUtils {

	private HttpDateUtils() {
	}

	public static boolean isValid(String value) {
		return value != null && DateUtils.parseDate(value) != null;
	}
}
