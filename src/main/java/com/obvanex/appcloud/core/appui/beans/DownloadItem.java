/*
 * Holds a download's URL, file suffix, total and downloaded sizes and status, and derives a local
 * file path from the URL.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.content.Context;

import java.io.File;

/**
 * 下载项：地址、后缀、大小与下载状态
 */
public class DownloadItem {

	private String url;
	private String suffix;
	private long totalSize;
	private long downloadedSize;
	private int status;

	public DownloadItem(String url) {
		this.url = url;
	}

	/**
	 * A file in the app's files folder, named from the URL plus the suffix.
	 */
	public String getFilePath(Context context) {
		// Names the file by the URL's hash code in unsigned hex plus the suffix as it stands, so a
		// hash of -1 gives ffffffff with no minus sign; url must be non-null.
		return new File(context.getFilesDir(), Integer.toHexString(url.hashCode()) + suffix).getAbsolutePath();
	}

	public String getUrl() {
		return url;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
