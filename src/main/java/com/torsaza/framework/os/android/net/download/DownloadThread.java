/*
 * Fetches a DownloadTask's resource into a temporary file, resuming from earlier bytes where it
 * can, and renames that file to task.savePath once the task is finished. run picks one of two
 * transports: the Apache HttpClient path, where downloadWithRetryPolicy repeats download and
 * download uses createHttpRequest and retryHanlder, or the HttpURLConnection path in
 * downloadHTTPDNS. Both paths write through a RandomAccessFile in whole-buffer chunks, add each
 * written chunk to task.downloadLength, and report through task.download, finish and fail. The
 * fields offset, saveFile, downloadFile and inStream are set by createHttpRequest or download and
 * read later in the same attempt. run posts a message carrying the task to handler after either
 * path, and downloadHTTPDNS also posts one from its own finally block.
 */
package com.torsaza.framework.os.android.net.download;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.util.AppManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * Title: 下载<code>DownloadTask</code>的资源到临时文件，尽可能断点续传
 * </p>
 */
public class DownloadThread extends Thread {

	/**
	 * Bytes are written to disk only when this buffer fills or the stream ends.
	 */
	public static final int MAX_BUFFER_SIZE = 1024 * 16;
	public static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.19) Gecko/2010031422 (FoxPlus) Firefox/3.0.19 (.NET CLR 3.5.30729)";

	private DownloadTask task;

	private InputStream inStream;
	
	/**
	 * Caps the outer attempt loop, the HttpClient retry handler and the HttpURLConnection status
	 * loop.
	 */
	private static final int RETYR_TIMES = 3;
	
    private BasicHttpParams httpParams;

    private Handler handler;

	/**
	 * File position where writing resumes. createHttpRequest sets it, and download resets it to 0
	 * unless the server answers 206.
	 */
	private long offset = 0;
	/**
	 * Total expected length: the entity length plus offset. It stays negative when the server
	 * gives no length.
	 */
	private long contentLen = 0;
	private boolean isRangeSupported = false;
	private RandomAccessFile saveFile;
	private File  downloadFile;


	/**
	 * <p>
	 * Description:构造函数
	 * </p>
	 * 
	 * @param _task
	 * @param handler
	 * @param threadGroup
	 */
	public DownloadThread(DownloadTask _task, Handler handler,
			ThreadGroup threadGroup) {
		// The thread is named after the task URL.
		super(threadGroup,  _task.url);
		this.task = _task;
		this.handler = handler;
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 2 * 60000);
	}

	public void run() {
		boolean isDns = AppManager.getInstance().isDnsAvailable;
		boolean isHttps = AppManager.getInstance().isHttpsAvailable;
		
		// The HttpClient path is used when a proxy is present, HTTPS is on and the SDK is below
		// 19, or when the URL contains that host. Every other case uses the HttpURLConnection
		// path.
		if ((ApplicationInfo.detectIfProxyExist(ApplicationInfo.appContext) 
			&& isHttps) && Build.VERSION.SDK_INT < 19) {
			
			downloadWithRetryPolicy(isHttps);
		} else {
			if(task.url.contains("www.ebookvendor.example")){
				downloadWithRetryPolicy(isHttps);
			}else{
				this.downloadHTTPDNS(isDns, isHttps);
			}
		}
		
		// Message with what 0 and the task as obj, sent whatever the outcome.
		Message msg = handler.obtainMessage(0, task);
		handler.sendMessage(msg);
	}
	
	private void downloadWithRetryPolicy(boolean isHttps) {
		// Up to three attempts, stopping as soon as download returns true (finished or paused). A
		// random 500 to 1000 ms sleep follows each failed attempt, including the last one.
		for (int i=0; i<RETYR_TIMES; i++) {
			if(download(isHttps)){
				break;
			}
			
			try {
				sleep((long)(500 + Math.random() * 500));//500~1000ms
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private final HttpClient createHttpClient() {
		HttpClient httpClient = NBSApiExecuter.createHttpClient();

        return httpClient;
    }
	
	/**
	 * Opens saveFile for this attempt and chooses the resume point. For example, a 5000-byte temp
	 * file with downloadLength 8000 gives offset 5000 and sends Range bytes=5000-. A
	 * downloadLength of 3000 gives offset 3000, and later bytes overwrite from there.
	 */
	private final HttpUriRequest createHttpRequest(boolean isHttps) throws FileNotFoundException {
		String baseUrl = task.url;
		if(isHttps){
			baseUrl=URLHelper.replaceBook2UrlWithHttps(baseUrl);
		}
		HttpUriRequest httpRequest = new HttpGet(baseUrl);
        
        downloadFile = new File(task.getDownloadTmpFileName());
		// Mode rw creates the file when it is absent, so the exists test below holds once this
		// line succeeds.
		saveFile = new RandomAccessFile(downloadFile, "rw");
        if (downloadFile.exists()) {
			if (task.downloadLength > downloadFile.length()) {
				offset = downloadFile.length();// 如果存在临时文件，则将已下载数据置为临时文件长度
			} else {
				offset = task.downloadLength;
			}

			if (offset > 0) {
				String rangeHeader = "bytes=" + offset + "-";
				httpRequest.addHeader("Range", rangeHeader); // 断点续传
			} else {
				offset = 0;
			}
			// If-Range is sent whenever an ETag is known, even when no Range header was added.
			if (task.etag != null && task.etag.length() > 0) {
				String ifRangeHeader = task.etag;
				httpRequest.addHeader("If-Range", ifRangeHeader); // 校验ETag
			}
		}
        
        //  设置要送往服务器的请求参数
        if (task.connParams != null && !task.connParams.isEmpty()) {
        	// Custom headers from connParams are added after Range and If-Range, so the same
        	// header name can appear twice.
        	Iterator<Map.Entry<String, String>> iter = task.connParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
		return httpRequest;
    }
	
    /**
     * Gives up after three executions and retries on a missing response. It never retries after an
     * SSL handshake failure, and otherwise retries only requests without a body, such as this GET.
     */
    private HttpRequestRetryHandler retryHanlder = new HttpRequestRetryHandler() {
        public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
        	if (executionCount >= RETYR_TIMES) {
                return false;
            }
        	
            if (exception instanceof NoHttpResponseException) {
                return true;
            }
            
            if (exception instanceof SSLHandshakeException) {
                return false;
            }

            // Retry if the request is considered idempotent.
			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
            if (!(request instanceof HttpEntityEnclosingRequest)) {
                return true;
            }
            
            return false;
        }
    };
	
	/**
	 * Returns true when the task finishes or pauses. It returns false when the status falls
	 * outside 200 to 399 (fail with that code) or on any exception or error (fail with 2).
	 */
	private final boolean download(boolean isHttps) {
		task.errCode = 0;
		HttpClient client = null;
        try {
			client = createHttpClient();
			if (client instanceof DefaultHttpClient) {
				((DefaultHttpClient)client).setHttpRequestRetryHandler(retryHanlder);
			}
			HttpUriRequest httpRequest = this.createHttpRequest(isHttps);
			HttpResponse httpResponse = client.execute(httpRequest);
			if(httpResponse == null)
				return false;
			
			StatusLine statusLine = httpResponse.getStatusLine();
			if(statusLine == null)
				return false;
			
			int errCode = statusLine.getStatusCode();
			// Any status from 200 to 399 is read as a body.
			if (errCode < 400 && errCode >= 200) {
				if (httpResponse.getFirstHeader("Accept-Ranges") != null) {
					isRangeSupported = httpResponse.getFirstHeader("Accept-Ranges")
							.getValue().equalsIgnoreCase("bytes");
				}
				// Resuming is kept whenever the server answers 206.
				// Otherwise the file is rewritten from position 0, because the body is the whole
				// resource.
				if (statusLine.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT)
					offset = 0;

				if (httpResponse.getFirstHeader("ETag") != null)
					task.etag = httpResponse.getFirstHeader("ETag").getValue();

				// If a Range request gets a 200, offset is now 0, so the full body overwrites the
				// file from its start.
				saveFile.seek(offset);

				task.downloadLength = offset;
				HttpEntity httpEntity = httpResponse.getEntity();
				if(httpEntity == null)
					return false;
				
				// For example, an entity of 3000 bytes after offset 5000 reports a total of 8000.
				contentLen = httpEntity.getContentLength(); // 本次下载的数据长度
				
				if (contentLen >= 0) {
					contentLen += offset; // 总共的数据长度
				}

				task.download(contentLen);// 通知总共的数据长度

				inStream = new BufferedInputStream(httpEntity.getContent());
				
				// This local offset shadows the field and counts the bytes waiting in the buffer.
				int offset = 0;
				byte[] buffer = new byte[MAX_BUFFER_SIZE];
				while (true) {
					// Each read fills only what is left of the buffer, so a write happens only
					// once all 16384 bytes are present.
					int len = inStream.read(buffer, offset, buffer.length - offset);
					if (len == -1) {
						if (offset > 0) {
							saveFile.write(buffer, 0, offset);
		    				task.downloadLength += offset;
						}
						task.finish();
						return true;
					} else if (task.isPause() == true) {
						// A pause leaves buffered bytes unwritten. downloadLength counts only
						// written bytes, so it still matches the file for the next resume. A known
						// resLength that is already reached counts as finished.
						if (task.downloadLength >= task.resLength && task.resLength != -1) {
							// 已下载完整，丢弃缓冲区并结束
							offset = 0;
							task.finish();
							return true;
						} else {
							return true;// 暂停，直接退出
						}
					} else if (len > 0) {
						offset += len;
						if (offset >= buffer.length) {
							saveFile.write(buffer);
		    				task.downloadLength += buffer.length;
							offset = 0;
						}
					}
				}
			}
			
			task.fail(errCode); // 未接受到正确的应答码
        } catch (Exception e) {
			task.fail(2);
			e.printStackTrace();
		} catch (Error e) {
			task.fail(2);
        	e.printStackTrace();
        } finally {
        	try {
	            if (saveFile != null)
	            	saveFile.close();
	    				
				if (client != null)
					client.getConnectionManager().shutdown();
	
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
				
				// The existing target is deleted first, so renameTo can take its place.
				if(task.isFinish()) {
					//下载正常完成,则重命名此文件
					File newFile = new File(task.savePath);
					if(newFile.exists()){
						newFile.delete();
					}
					if(downloadFile!=null){
						downloadFile.renameTo(newFile);
					}
				}
        	} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
	        }
		}
        
        // Reached only when the try block did not return, that is after a bad status or an
        // exception.
        return false;	
    }
	
	/**
	 * The starting offset, downloadBytes, is 0. Resuming stays allowed only if
	 * task.canContinueDownload agrees and the reply has Accept-Ranges bytes with status 206.
	 */
	public void downloadHTTPDNS(boolean isDns, boolean isHttps){
		HttpURLConnection conn = null;
		InputStream inStream = null;
		RandomAccessFile randomFile = null;
		boolean isRange = task.canContinueDownload();
		long downloadBytes = 0;
		File fileDownload = null;
		try {
		int responsecode = 0;
		task.errCode = 0;
	    try {
	        fileDownload = new File(task.getDownloadTmpFileName());
	        String baseUrl = task.url;
			if(isHttps){
				baseUrl=URLHelper.replaceBook2UrlWithHttps(baseUrl);
			}
	        // The counter moves only on a non-2xx status, and each such reply is disconnected
	        // before a 500 to 1000 ms sleep. Any 2xx ends the loop. An exception leaves the loop
	        // and reaches fail(2).
	        for(int i=0;i<RETYR_TIMES;){
	        	if(isHttps){
					conn = URLHelper.openHttpsConn(isDns, baseUrl, null, null, null);
				}else{
					conn = URLHelper.openHttpConn(isDns, baseUrl, null, null, null);
				}
				
		        responsecode = conn.getResponseCode();
		        if (responsecode >= 200 && responsecode < 300) {
		    		break;
		    	}else{
		    		i++;
		    		conn.disconnect();
					sleep((long)(500 + Math.random() * 500));//500~1000ms
		    	}
		    }

			if(responsecode >= 200 && responsecode < 300){

		    	if (isRange) {
		        	String ranges = conn.getHeaderField("Accept-Ranges");
		        	if ("bytes".equalsIgnoreCase(ranges)) {
		        		if (responsecode != 206) {
		        			isRange = false;
		        			downloadBytes = 0;
		        		}
		        	} else {
		        		isRange = false;
		        		downloadBytes = 0;
		        	}
		    	}
		    	
		    	task.downloadLength = downloadBytes;
		    	// Every 2xx status, 206 included, is normalised to 200 so the check below accepts
		    	// it.
		    	responsecode = 200;
	        }

		    boolean ok = responsecode == 200;
		    // After three non-2xx replies the body is still read when the task allowed resuming;
		    // otherwise the task fails with code 1.
		    if(ok || isRange){

		    	inStream = conn.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(inStream);
			    
			    // getContentLength is -1 when unknown, so the reported total is then -1 plus
			    // downloadBytes.
			    int size = conn.getContentLength();
			    task.download(size + downloadBytes);
		    	
			    byte[] buf = new byte[1024 * 32];
			    int len = 0;
			    int tmplen = 0;
		        randomFile = new RandomAccessFile(fileDownload, "rw");
			    randomFile.seek(downloadBytes);
			    // Same chunking as download, with a 32 KiB buffer: tmplen counts buffered bytes,
			    // and the buffer is written only when it is full.
			    while ((len = bis.read(buf, tmplen, buf.length - tmplen)) != -1) {
				    if (task.isPause() == true){
				    	// As in the other download path, an unknown resLength of -1 never counts
				    	// as complete.
				    	if (task.downloadLength >= task.resLength && task.resLength != -1){
				    		// Reaching a known resLength while paused discards the buffered bytes
				    		// and still marks the task finished.
				    		tmplen = 0;
				    		break;
					    }else{
					    	// The return still runs the finally block, which closes the file and
					    	// posts the message but does not rename, because the task is not
					    	// finished.
					    	return;
					    }
				    } else if (len > 0){
				    	tmplen += len;
						if (tmplen >= buf.length) {
							randomFile.write(buf);
			    			task.downloadLength += buf.length;
							tmplen = 0;
						}
				    }
			    }
				// Writes the partly filled last buffer at end of stream.
				if (tmplen > 0) {
					randomFile.write(buf, 0, tmplen);
	    			task.downloadLength += tmplen;
				}
			    task.finish();
		    }else {
				task.fail(1); // 未接受到正确的应答码
		    }
		} catch (Exception e) {
			task.fail(2);
		} 
	    } finally {
	        try {
	            if (randomFile != null) {
					randomFile.close();
				}
				
				if (inStream != null) {
					inStream.close();
				}
				
				if (conn != null) {
					conn.disconnect();
				}
				
				// Once finished, the temp file replaces any existing file at savePath.
				if(task.isFinish()) {
					File newFile = new File(task.savePath);
					if(newFile.exists()){
						newFile.delete();
					}
					fileDownload.renameTo(newFile);
				}
				
				Message msg = handler.obtainMessage(0, task);
				handler.sendMessage(msg);				
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
}
