/*
 * Downloads the file behind one DownloadItem on a BackgroundTask worker, resuming from the item's
 * downloaded size with an HTTP Range request. Status values travel as progress through
 * publishProgress to onProgressUpdate, which stores them on the item and forwards the item to the
 * given Handler. Status 2 means downloading, 3 failure, 0 done and 1 cancelled. downloadResource
 * works out a file suffix, sends the request and passes the stream to writeToFile, which copies it
 * in chunks. onPostExecute then notifies the Listener and drops the item and client.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.net.NetworkUtils;
import com.obvanex.appcloud.util.HttpClientProvider;
import com.obvanex.appcloud.util.UrlRedirectUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * <p>资源异步下载任务</p>
 *
 */
public final class DownloadTask extends BackgroundTask<Void, Integer, Integer> {
	protected HttpClient httpClient = HttpClientProvider.getHttpClient();
	private File targetFile;
	private DownloadItem item;
	private Context context;
	private Handler handler;
	private int requestType;
	private Listener listener = null;
	
	/**
	 * Checked before each write; while true, the worker waits on pauseLock, which is static and so
	 * shared by every task.
	 */
	private boolean paused = false;
	/**
	 * Volatile so that a cancel from another thread is seen by the copy loop at its next read.
	 */
	private volatile boolean cancelled = false;

	/**
	 * @param item
	 * @param context
	 * @param handler
	 * @param requestType 2 播放列表
	 */
	public DownloadTask(DownloadItem item, Context context, Handler handler, int requestType,Listener listener) {
		this.context = context;
		this.item = item;
		this.handler = handler;
		this.listener = listener;
		this.requestType = requestType;
		// Queues status 2 while the task is still being built, so the handler gets the item as
		// downloading before any work starts.
		publishProgress(2);
	}

	/**
	 * 后台线程下载资源到本地文件
	 */
	private Integer downloadResource() {

		// A missing or empty URL fails at once with status 3 and result -1, before any network
		// call.
		if (item.getUrl() == null || item.getUrl().length() == 0) { 
			publishProgress(3);
			return (-1);
		}

		if (item.getSuffix()==null) {
			String suffix= "";
			try {
				// For ".../clip.tar.gz?x=1" the segment is "/clip.tar.gz?x=1", everything from its
				// first dot gives ".tar.gz?x=1", and the finally block trims that to ".tar.gz". A
				// segment without a dot sends the lookup to the redirect target's last segment.
				String lastSegment = item.getUrl().substring(item.getUrl().lastIndexOf("/"));
				if(lastSegment.contains(".") && lastSegment.indexOf('.')!=lastSegment.length()){
					suffix = lastSegment.substring(lastSegment.indexOf('.'));
				}else{
					String toDownloadResourceUrl = UrlRedirectUtils.getRedirectUrl(item.getUrl());
					String redirectedSegment = toDownloadResourceUrl.substring(toDownloadResourceUrl.lastIndexOf("/"));
					if(redirectedSegment.contains(".") && redirectedSegment.indexOf('.')!=redirectedSegment.length()){
						suffix = redirectedSegment.substring(redirectedSegment.indexOf('.'));
					}
					else{
						suffix="";
					}
				}
			} catch (Exception e) {
				// A URL with no slash makes substring(-1) throw; the exception is logged and the
				// suffix stays empty.
				Log.i("AsyncItemLoad", "get resource suffix exception :" + e.getMessage());
			}finally{
				try {
					if (suffix!=null && suffix.contains("?") && suffix.indexOf("?")!=suffix.length()) {
						suffix = suffix.substring(0,suffix.indexOf("?"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("AsyncItemLoad", "get resource suffix exception :" + e.getMessage());
				}
			}
			if(suffix == null)suffix="";
			Log.i("AsyncItemLoad", "get suffix: " + suffix);
			item.setSuffix(suffix);
		}
		targetFile = new File(item.getFilePath(context));

		// 第一次 告诉页面 状态是 正在下载中。。。
		publishProgress(2);

		// 资源请求
		HttpGet request = new HttpGet(item.getUrl());
		// 设置已下载资源 range header请求下一段response数据
		if (item.getTotalSize() > 0 && item.getDownloadedSize() > 0)
			request.setHeader("Range", "bytes=" + item.getDownloadedSize() + "-" + (item.getTotalSize() - 1));

		// A resume asks only for the rest: 4096 of 10000 bytes gives "bytes=4096-9999", so the
		// server may answer 206 or a full 200.
		try {
			HttpResponse response = httpClient.execute(request);
			int responseStatus = response.getStatusLine().getStatusCode();
			// Only 200 and 206 go on; any other code aborts the request and reports status 3.
			if (responseStatus != HttpStatus.SC_OK && responseStatus != HttpStatus.SC_PARTIAL_CONTENT) {
				Log.i("AsyncItemLoad", "request failed code: " + responseStatus);
				request.abort();
				publishProgress(3);
				return (-1);
			}
			// A 200 is the whole resource even when a range was asked for, so it is written from
			// the start.
			if (responseStatus == HttpStatus.SC_OK)
				item.setDownloadedSize(0);
			// 获取输入流
			InputStream input = response.getEntity().getContent();

			// content total length
			if (item.getTotalSize() <= 0)
				item.setTotalSize(response.getEntity().getContentLength());

			publishProgress(2);

			// download to file
			writeToFile(input);
			request.abort();
		} catch (IOException e) {
			// Errors from sending the request or opening the stream land here; writeToFile handles
			// its own write errors.
			e.printStackTrace();
			publishProgress(3);
			Log.i("AsyncItemLoad", "doInBackground IOException: " + e.getMessage());
			return (-1);
		}

		// Returns 0 whatever writeToFile did, because its return value is not used; the outcome
		// travels in the published status instead.
		return (0);
	}
	@Override
	protected final void onPreExecute() {
		if(!NetworkUtils.isNetworkAvailable(context)){
			
		}
	}
	@Override
	protected final void onPostExecute(Integer result) {
		// With requestType 2 and a completed item (status 0), the item is cast to PlayListItem to
		// record the saved file's path. This only happens when a listener is set.
		if(listener!=null){
			listener.onDownloadFinished(this);
			if(requestType==2){//播放列表
				if(item.getStatus()==0){
					((PlayListItem)item).setLocalPath(targetFile.getAbsolutePath());
				}
			}
		}
		// 清除
		httpClient = null;
		// From here on, getItem returns null.
		item = null;
	}
	@Override
	protected final void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// A positive total that equals the downloaded size always sets status 0, whatever value
		// was published.
		int status = progress[0];
		item.setStatus(status);
		if (item.getDownloadedSize() == item.getTotalSize() 
				&& item.getTotalSize() > 0) {
			item.setStatus(0);
		}

		// The message carries what 0, arg1 requestType and the item as obj.
		Message msg = handler.obtainMessage(0, requestType, 0,item);
		handler.sendMessage(msg);

	}

	@Override
	protected final Integer doInBackground(Void... params) {
		return downloadResource();
	}

	private Object writeToFile(InputStream input) {
		RandomAccessFile target = null;
		FileNotFoundException notFound = null;
		IOException ioError = null;
		try {

			// "rws" makes each write reach storage with its metadata before returning. The seek
			// puts resumed bytes after those already saved, and a 200 reply has reset that offset
			// to 0.
			target = new RandomAccessFile(targetFile, "rws");

			// 定位到需要保存字节的偏移位
			target.seek(item.getDownloadedSize());
			byte buffer[] = new byte[1024 * 10];
			long bytesSinceProgress = 0;
			int chunkCount = 0;
			int bytesRead = 0;

			while ((bytesRead = input.read(buffer)) != -1) {
				// === pause when obtain lock
				if (paused) {
					synchronized (pauseLock) {
						try {
							// Only a notify on pauseLock ends the wait; an interrupt is logged and
							// copying carries on.
							pauseLock.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
				// Both streams close and no final status is published; cancel has already sent
				// status 1.
				if (cancelled) {
					input.close();
					target.close();
					return null;
				}

				// ===== write the current buffer to our file at the offset
				target.write(buffer, 0, bytesRead);
				// ==== keep track of how many bytes we read ====
				item.setDownloadedSize(item.getDownloadedSize() + bytesRead);

				bytesSinceProgress += bytesRead;

				// publish progress for the first chunks, then every 10% or 1 MB, and at the end
				if (chunkCount < 5 || (bytesSinceProgress * 100L) / item.getTotalSize() >= 10
						|| item.getDownloadedSize() == item.getTotalSize() || bytesSinceProgress > 1024*1024) {// bytesSinceProgress 累加
					// If every read fills the 10 KB buffer and the total is 1,000,000, the first
					// five chunks each publish, then every tenth read does (102,400 bytes ≥ 10%).
					// With a total of -1 the percentage is negative, so only the first chunks and
					// the 1 MB rule apply.
					bytesSinceProgress = 0;
					publishProgress(2);
				}
				chunkCount++;

			}// end while

			// 更新完成后再次通知状态变化. With no known total (-1), what was read is the total; a
			// stream that ends short of a known total is a failure.
			if (item.getTotalSize() <= 0)
				item.setTotalSize(item.getDownloadedSize());
			publishProgress(item.getDownloadedSize() < item.getTotalSize() ? 3 : 0);

			input.close();
			target.close();
			return target;
		} catch (FileNotFoundException e) {
			notFound = e;
		} catch (IOException e) {
			ioError = e;
		}
		// FileNotFoundException is a subclass of IOException, so only one of the two is set, and
		// either path reports status 3.
		if (notFound != null) {
			notFound.printStackTrace();
			publishProgress(3);
			Log.i("AsyncItemLoad", "FileNotFoundException in parse():" + notFound.getMessage());
		}
		if (ioError != null) {
			ioError.printStackTrace();
			publishProgress(3);
			Log.i("AsyncItemLoad", "IOException in parse():" + ioError.getMessage());
		}
		// The caller's abort releases the input; the file is closed here.
		if (target != null) {
			try {
				target.close();
			} catch (IOException e) {
			}
		}
		// Gives back the closed file, or null when it could not be opened.
		return target;
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled, so a running copy loop stops at its next
		// read even without an interrupt.
		cancelled = true;
		publishProgress(1);
		return super.cancel(mayInterruptIfRunning);
	}
	
	public final DownloadItem getItem() {
		return item;
	}
	public interface Listener{
		void onDownloadFinished(DownloadTask downloadTask);
	}

}
