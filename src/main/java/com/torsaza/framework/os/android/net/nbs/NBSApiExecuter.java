/*
 * Sends HTTP requests for the app and hands each outcome to an INBSApiCallback as a Result that is
 * an error, a cancel, a string or a stream. Asynchronous calls run the request on a new thread and
 * post the Result through a Handler to onHandleMsg. They can show an IFeedbackUI after a delay and
 * hide it when the reply arrives. getResult, getSynResult and getSynResultNew choose between an
 * Apache HttpClient path (getHttpClient) on pre-19 SDKs behind a proxy and the URLHelper
 * connection path (getHttpResult). Both paths map HTTP statuses and exceptions to NBSError codes
 * and report failures through CrashHandler.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class NBSApiExecuter {

	/**
	 * Log tag used by MLog in the error helpers below.
	 */
	private static final String TAG = "NBSApiExecuter";

	/**
	 * Used for network-availability checks, proxy detection and CrashHandler reports.
	 */
	private Context context;
	/**
	 * Bound to the Looper of the thread that ran the constructor; worker threads post their Result
	 * here so onHandleMsg runs on that thread.
	 */
	private Handler handler;
	/**
	 * Callback and feedback are per-instance fields, so starting a second request before the first
	 * finishes replaces the ones the first reply will use.
	 */
	private INBSApiCallback callback;
	private IFeedbackUI uiFeedback;
	/**
	 * Set false when an asynchronous request starts and true in onHandleMsg, so the delayed
	 * feedback runnable does not show the UI once the reply has arrived.
	 */
	private boolean isOver = false;

	public NBSApiExecuter(Context context) {
		this(context, false);
	}

	/**
	 * The Handler is created only when isInMainThread is false; on a non-main thread a Looper is
	 * prepared first, because Handler() needs one on the current thread.
	 */
	public NBSApiExecuter(Context context, boolean isInMainThread) {
		this.context = context;
		if (!isInMainThread) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				try {
					// Looper.prepare throws if this thread already has a Looper; that case is
					// ignored so the existing Looper is reused.
					Looper.prepare();
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
			handler = new Handler() {
				public void handleMessage(Message msg) {
					onHandleMsg(msg);
				}
			};
		}
	}

	/**
	 * Requests the full url without query params or feedback, on a new thread; uiFeedback keeps
	 * whatever an earlier call stored.
	 */
	public boolean execute(final String url, final HashMap<String, String> connParams, INBSApiCallback callback) {
		boolean ok = false;
		if (null != url && null != callback) {
			this.callback = callback;
			try {
				new Thread() {
					public void run() {
						Result ret = getResult(url, null, connParams, null);
						// Message what 1 carries the Result, which may be null if getResult caught
						// an exception; onHandleMsg then calls no callback.
						handler.sendMessage(handler.obtainMessage(1, ret));
					}
				}.start();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set after the try, so true is returned whenever url and callback are non-null, even
			// if starting the thread threw.
			ok = true;
		}
		return ok;
	}

	public boolean execute(String api, HashMap<String, String> params, HashMap<String, String> connParams,
			INBSApiCallback callback) {
		return execute(api, params, connParams, callback, null); // 不启动UI反馈
	}

	public boolean execute(String api, HashMap<String, String> params, HashMap<String, String> connParams,
			INBSApiCallback callback, IFeedbackUI uifeedback) {
		boolean ok = false;
		if (null != api) {
			StringBuffer buff = new StringBuffer(256);
			// The api path is placed between URL_WEBSITE and a trailing slash, e.g. api
			// "user/info" becomes URL_WEBSITE + "user/info/".
			buff.append(NBSConstant.URL_WEBSITE).append(api).append("/");
			String url = buff.toString();
			ok = excuteURL(url, params, connParams, callback, uifeedback);
		}
		return ok;
	}

	/** 支持直接执行URL访问 */
	public boolean excuteURL(final String url, final HashMap<String, String> params,
			final HashMap<String, String> connParams, INBSApiCallback callback, IFeedbackUI uifeedback) {
		return excuteURL(url, params, connParams, callback, uifeedback, null);
	}

	/** 支持直接执行URL访问 */
	public boolean excuteURL(final String url, final HashMap<String, String> params,
			final HashMap<String, String> connParams, INBSApiCallback callback, IFeedbackUI uifeedback,
			final String postContent) {
		// Returns false without doing anything when url or callback is null; otherwise true once
		// the request is launched.
		boolean ok = false;
		if (null != url && null != callback) {
			this.callback = callback;
			this.uiFeedback = uifeedback;
			// With no feedback the delay is 0, so the show runnable is still posted but does
			// nothing because uiFeedback is null.
			int delayTime = 0;
			if (null != uiFeedback) {
				delayTime = uiFeedback.getDelayTime();
			}
			// Must be reset before posting the delayed runnable, or a finished earlier request
			// would suppress this request's feedback.
			isOver = false;
			// The feedback appears only if the reply has not been handled within delayTime ms;
			// short requests never show it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isOver && null != uiFeedback) {
						uiFeedback.show();
					}
				}

			}, delayTime);
			try {
				new Thread() {
					public void run() {
						// postContent, if any, is passed on to the URLHelper connection openers;
						// the HttpClient path ignores it.
						Result ret = getResult(url, params, connParams, postContent);
						handler.sendMessage(handler.obtainMessage(1, ret));
					}
				}.start();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ok = true;
		}
		return ok;
	}

	/** 同步调用方式, 不使用UI反馈Feedback */
	public Result executeSync(String api, HashMap<String, String> params, HashMap<String, String> connParams) {
		// Blocks the calling thread and returns the Result directly; api is not null-checked, so a
		// null api gives the text "null" in the URL.
		StringBuffer buff = new StringBuffer(256);
		buff.append(NBSConstant.URL_WEBSITE).append(api).append("/");
		String url = buff.toString();
		return getSynResult(url, params, connParams);
	}

	/** 同步调用方式, 不使用UI反馈Feedback */
	public void executeSync(String api, HashMap<String, String> params, HashMap<String, String> connParams,
			INBSApiCallback callback) {
		// Runs the request on the caller's thread and calls onHandleMsg directly, so callbacks
		// fire before this method returns and the Handler is not used.
		if (null != api && null != callback) {
			this.callback = callback;
			StringBuffer buff = new StringBuffer();
			buff.append(NBSConstant.URL_WEBSITE).append(api).append("/");
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getResult(buff.toString(), params, connParams, null);
			onHandleMsg(msg);
		}
	}

	/**
	 * Order of checks: no network gives -100, a cancelled feedback gives a cancel result,
	 * otherwise a connection is opened and the status code decides the Result. isNBSUrl picks
	 * string reading plus an rs check, or byte reading. Exceptions are turned into error Results
	 * rather than thrown.
	 */
	private final Result getHttpResult(String url, HashMap<String, String> params,
			HashMap<String, String> connParams, String postContent, boolean isAonymous, boolean isHttps,
			boolean isNBSUrl) {
		Result resultBooks = null;
		String responsecode = "";
		try {
			if (!AndroidHardware.networkIsAvailable(this.context)) {
				resultBooks = Result.createErrorResult(new NBSError(-100, R.string.error_100));
			} else {
				if (null != uiFeedback && uiFeedback.isCanceled()) {
					resultBooks = Result.createCancelResult();
				} else {
					HttpURLConnection conn = null;
					int st = -1;
					String contentType = null;
					// Only URLs that URLHelper treats as its own get the isAonymous flag and the
					// https opener; other URLs always use a plain opener with the flag false.
					if (URLHelper.isTorsazaRequest(url)) {
						if (isHttps) {
							conn = URLHelper.openHttpsConn(isAonymous, url, params, connParams, postContent);
						} else {
							conn = URLHelper.openHttpConn(isAonymous, url, params, connParams, postContent);
						}
					} else {
						conn = URLHelper.openHttpConn(false, url, params, connParams, postContent);
					}
					// responsecode holds the request URL text, not the status; it is the URL later
					// given to CrashHandler for 400 and other failure statuses.
					st = conn.getResponseCode();
					if (conn.getURL() != null) {
						responsecode = conn.getURL().toString();
					}
					// Follows one redirect only, using the first Location header and dropping
					// postContent; a second 302 is not followed.
					if (st == 302) {
						String reConnurl = getReConnectUrl(conn);
						if (!StringUtil.isEmpty(reConnurl)) {
							conn = URLHelper.openHttpConn(isAonymous, reConnurl, params, connParams, null);
							st = conn.getResponseCode();
						}
					}
					// A 302 with no usable Location stays 302 and falls in this 200–399 range, so
					// its body is read like a normal reply.
					if (st >= 200 && st < 400) {
						contentType = conn.getHeaderField("Content-Type");
						// An octet-stream reply becomes a stream Result with no bytes attached;
						// the body is not read here.
						if (null != contentType && contentType.equalsIgnoreCase("application/octet-stream")) {
							resultBooks = Result.createStreamResult();
						} else {
							if (isNBSUrl) {
								resultBooks = dealWithResponseAsString(URLHelper.getInputStream(conn));
							} else {// 书城接口
								resultBooks = dealWithResponseAsBytes(URLHelper.getInputStream(conn), url);
							}
							// Only logs when the JSON rs field is not 1; the Result returned is
							// unchanged either way.
							if (isNBSUrl) {//NBS接口
								createAPi2ErrrorCodeExceptionResult(url, (String) resultBooks.getResult());
							}
						}
					} else {
						// Status 400 maps to -104; every other status outside 200–399, such as 404
						// or 500, maps to -103.
						if (st == 400) {
							resultBooks = createIllegalCharExceptionResult(isNBSUrl, responsecode, st);
						} else {
							resultBooks = createNull200ExceptionResult(isNBSUrl, responsecode, st);
						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException and ClientProtocolException are both IOExceptions, so their
			// handlers must come before the IOException one to get their own codes, e.g. a timeout
			// gives -106 instead of -103.
			resultBooks = createSocketTimeOutExceptionResult(isNBSUrl, url, e.getMessage());
		} catch (ClientProtocolException e) {
			resultBooks = createClientProtocolExceptionResult(isNBSUrl, url, e.getMessage());
		} catch (IOException e) {
			resultBooks = createIOExceptionResult(isNBSUrl, url, e.getMessage());
		} catch (Exception e) {
			resultBooks = createExceptionResult(isNBSUrl, url, e.getMessage());
		}
		return resultBooks;
	}

	/**
	 * readLine drops line breaks, so a multi-line body is joined into one line; read failures
	 * return -103.
	 */
	private Result dealWithResponseAsString(InputStream inputStream) {
		BufferedInputStream bis = null;
		BufferedReader br = null;
		Result resultBooks = null;
		String responseString = null;
		try {
			bis = new BufferedInputStream(inputStream, 2048);
			br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
			StringBuilder responseStr = new StringBuilder();
			String str = null;
			// An empty body yields an empty string Result, not an error.
			while ((str = br.readLine()) != null) {
				responseStr.append(str);
			}
			// UTF-8编码经常会编码后添加BOM作为文件标识符，导致解析JSON有问题
			if (responseStr.length() > 0 && responseStr.charAt(0) == 0xfeff) {
				// Drops exactly one leading U+FEFF so JSONObject can parse the text.
				responseString = responseStr.substring(1);
			} else {
				responseString = responseStr.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return Result.createErrorResult(new NBSError(-103, "读取数据IO例外"));
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		// When reading throws, an error result is returned from the catch instead of a string result.
		resultBooks = Result.createStringResult(responseString);
		return resultBooks;
	}

	/**
	 * [func] NBS HTTP-GET GET方式请求
	 * 
	 * @param url
	 *            请求URL
	 * @param params
	 *            HTTP参数
	 * @param connParams
	 *            连接参数
	 * @return Result 请求结果
	 */
	public final Result getHttpClient(String url, HashMap<String, String> params,
			HashMap<String, String> connParams, boolean isAnonymous) {
		// Apache HttpClient path: builds a client, appends query params to the URL and runs a GET.
		// isAnonymous both labels log messages and chooses string reading (true) or byte reading
		// (false). A null response gives -105; statuses map as in getHttpResult, 400 to -104 and
		// other non 200–399 to -103.
		Result resultBooks = null;
		HttpClient client = initHttpClient(url, connParams);
		url = setQueryParamter(url, params);
		HttpGet request = new HttpGet(url);
		HttpResponse response = getHttpResponse(url, client, request, isAnonymous);
		if (null == response) {
			if (null != request) {
				// The request is aborted and the connection manager shut down on both branches so
				// each call releases its own client.
				request.abort();
			}
			if (null != client) {
				client.getConnectionManager().shutdown();
			}
			String recordMsg = "httpResponse is null";
			CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "result_null");
			resultBooks = Result.createErrorResult(new NBSError(-105, "httpResponse is null"));
		} else {
			try {
				int recode = response.getStatusLine().getStatusCode();
				if (recode == 400) {
					resultBooks = createIllegalCharExceptionResult(isAnonymous, url, recode);
				} else if (recode < 200 || recode >= 400) {
					resultBooks = createNull200ExceptionResult(isAnonymous, url, recode);
				} else if (isAnonymous) {//nbs接口
					resultBooks = dealWithResponseAsString(URLHelper.getInputStreamNew(response.getEntity()));
				} else {//书城接口
					resultBooks = dealWithResponseAsBytes(URLHelper.getInputStreamNew(response.getEntity()), url);
				}
			} catch (IOException e) {
				resultBooks = createIOExceptionResult(isAnonymous, url, e.getMessage());
			}
			// Cleanup runs after the body has been fully read into the Result, so shutting down
			// here does not cut the read short.
			if (null != client) {
				if (null != request) {
					request.abort();
				}
				client.getConnectionManager().shutdown();
			}
		}
		return resultBooks;
	}

	/** 设置url中的查询参数 */
	private String setQueryParamter(String url, HashMap<String, String> params) {
		// Builds "?k=v&k=v" and appends it to the URL, e.g. {a:"1", b:"x y"} adds "?a=1&b=x+y" in
		// HashMap order; values are URL-encoded with the platform default charset, keys are not.
		if (null != params && !params.isEmpty()) {
			int count = params.size();
			int i = 1;
			StringBuffer buff = new StringBuffer();
			buff.append("?");
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// Entries with a null value are left out, but i still advances so the count of
				// pairs seen stays in step with count.
				if (null != entry.getValue()) {
					buff.append(entry.getKey()).append("=");
					buff.append(URLEncoder.encode(entry.getValue()));
					if (i < count) {
						buff.append("&");
					}
				}
				i++;
			}
			url += buff.toString();
		}
		return url;
	}

	/** 获取响应HttpResponse */
	private HttpResponse getHttpResponse(String url, HttpClient client, HttpGet request, boolean isAnonymous) {
		// Returns null when the network is down or execute throws; the create*Result calls here
		// are used only to log and report, and their Results are dropped.
		HttpResponse r = null;
		if (!AndroidHardware.networkIsAvailable(this.context)) {
			MLog.e(TAG, "Network unavailable" + url);
		} else {
			try {
				r = client.execute(request);
			} catch (SocketTimeoutException e) {
				createSocketTimeOutExceptionResult(isAnonymous, url, e.getMessage());
			} catch (ClientProtocolException e) {
				createClientProtocolExceptionResult(isAnonymous, url, e.getMessage());
			} catch (IOException e) {
				createIOExceptionResult(isAnonymous, url, e.getMessage());
			} catch (Exception e) {
				createExceptionResult(isAnonymous, url, e.getMessage());
			}
		}
		return r;
	}

	/** 获取返回数据 */
	private Result getHttpResponseData(HttpResponse response, String url, boolean getString,
			boolean isAnonymous) {
		// Statuses 200–399 with an entity are read as text or bytes as getString says; others give
		// -104 for 400 or -103, each reported to CrashHandler with the status.
		Result data = null;
		HttpEntity entity = response.getEntity(); // 获得返回对象
		int recode = response.getStatusLine().getStatusCode(); // 返回码
		if (recode >= 200 && recode < 400 && null != entity) {
			if (getString) {
				data = readAsString(url, response, isAnonymous);
			} else {
				data = readAsByte(url, response, isAnonymous);
			}
		} else {
			if (recode == 400) {
				data = Result.createErrorResult(new NBSError(-104, "包含特殊字符"));
				String msg = "接口返回code非200= " + recode;
				CrashHandler.dealWithExceptionNew(this.context, url, msg, "codeerror");
			} else {
				data = Result.createErrorResult(new NBSError(-103, "请求错误"));
				String msg = "接口返回code非200= " + recode;
				CrashHandler.dealWithExceptionNew(this.context, url, msg, "codeerror");
			}
		}
		return data;
	}

	/** 读取返回字节流 */
	private Result readAsByte(String url, HttpResponse response, boolean isAnonymous) {
		// Reads the whole entity into memory; fewer than 10 bytes counts as empty and gives -104.
		// Any exception leaves returnResult null, so callers get null rather than an error.
		InputStream inStream = null;
		ByteArrayOutputStream bos = null;
		Result returnResult = null;
		try {
			inStream = new BufferedInputStream(response.getEntity().getContent(), 2048);
			byte[] buffer = new byte[1024];
			int len = 0;
			bos = new ByteArrayOutputStream();
			while ((len = inStream.read(buffer)) > -1) {
				bos.write(buffer, 0, len);
			}
			byte[] data = bos.toByteArray();
			if (isDataEmpty(data, url)) {
				returnResult = Result.createErrorResult(new NBSError(-104, "接口返回数据为空"));
			} else {
				returnResult = Result.createStreamResult();
				returnResult.initResult(Result.FORMAT_STREAM, bos.toByteArray());
			}
		} catch (IOException e) {
			// 读取失败时返回已有结果
		} catch (Exception e) {
			// 读取失败时返回已有结果
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnResult;
	}

	// 读取回执，需要判断是否已取消
	private Result readAsString(String url, HttpResponse response, boolean isAong) {
		// Checks for cancellation after each line so a long reply can stop early with a cancel
		// Result. The joined text must be a JSON object whose integer rs equals 1 to succeed;
		// otherwise -103. Read or parse exceptions return null.
		InputStream inStream = null;
		BufferedReader reader = null;
		Result returnResult = null;
		try {
			inStream = new BufferedInputStream(URLHelper.getInputStreamNew(response.getEntity()), 2048);
			reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			String line = null;
			StringBuilder append = new StringBuilder();
			String dataString = null;
			while ((line = reader.readLine()) != null) {
				if (null != uiFeedback && uiFeedback.isCanceled()) { // 判断是否取消
					returnResult = Result.createCancelResult();
					return returnResult;
				} else {
					append.append(line);
				}
			}
			if (append.length() > 0 && append.charAt(0) == 0xfeff) {
				dataString = append.substring(1);
			} else {
				dataString = append.toString();
			}
			append = null;

			JSONObject json = new JSONObject(dataString);
			int state = json.getInt("rs");

			if (state != 1) {
				String msg = append + "";
				CrashHandler.dealWithExceptionNew(this.context, url, msg, "neterror");
				returnResult = Result.createErrorResult(new NBSError(-103, "请求返回失败"));
				return returnResult;
			} else {
				returnResult = Result.createStringResult(dataString);
				return returnResult;
			}
		} catch (IOException e) {
			// 读取失败时返回已有结果
		} catch (Exception e) {
			// 读取或解析失败时返回已有结果
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != inStream) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnResult;
	}

	/** 初始化HttpClient */
	private HttpClient initHttpClient(String url, HashMap<String, String> params) {
		// These 30-second values write the same parameter names HttpConnectionParams used in
		// createHttpClient, so they replace its 10-second timeouts.
		HttpClient client = createHttpClient();
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		client.getParams().setParameter("http.connection.timeout", 30000);
		client.getParams().setParameter("http.socket.timeout", 30000);
		return setConnectionPararmter(params, client);
	}

	/** 设置参数 */
	private HttpClient setConnectionPararmter(HashMap<String, String> connParams, HttpClient client) {
		// Each connParams pair is set as a raw client parameter, so a caller can override charset
		// or timeouts set just before.
		if (null != connParams && !connParams.isEmpty()) {
			Iterator<Map.Entry<String, String>> iter = connParams.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				client.getParams().setParameter(entry.getKey(), entry.getValue());
			}
		}
		return client;
	}

	/**
	 * Registers http on port 80 and https on 443 with MySSLSocketFactory behind a thread-safe
	 * connection manager. Any failure while building it falls back to a DefaultHttpClient with its
	 * default schemes and no timeouts set here.
	 */
	public static HttpClient createHttpClient() {
		try {

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty key store; SSLSocketFactory needs one to
			// be built.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Returns null when an unexpected exception escapes both paths, so callers must handle a null
	 * Result. The Dns flag is passed as the isAonymous argument to getHttpResult, and the string
	 * path with the rs check is always used.
	 */
	private final Result getResult(String url, HashMap<String, String> params, HashMap<String, String> connParams,
			String postContent) {
		Result resultBooks = null;
		try {
			// 是否可用DNS
			boolean isDNS = AppManager.getInstance().isDnsAvailable;
			/** 是否使用https */
			boolean isHttps = AppManager.getInstance().isHttpsAvailable;

			// The HttpClient path is taken only when all three hold: SDK below 19, a proxy is
			// detected, and the https flag is on.
			if (Build.VERSION.SDK_INT < 19 && ApplicationInfo.detectIfProxyExist(this.context) && isHttps) {
				resultBooks = getHttpClient(url, params, connParams, true);
			} else {
				resultBooks = getHttpResult(url, params, connParams, postContent, isDNS, isHttps, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBooks;
	}

	/**
	 * Each create*Result helper builds a log message tagged nbs or book by isNBSUrl, reports it
	 * through CrashHandler under a category, and returns an error Result with a fixed code.
	 */
	private Result createClientProtocolExceptionResult(boolean isNBSUrl, String url, String msg) {
		String recordMsg = (isNBSUrl ? "nbsGetHttpResponse ClientProtocolException" + msg : "bookGetHttpResponse ClientProtocolException"
				+ msg);
		CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "exception");
		return Result.createErrorResult(new NBSError(-103, "请求协议例外"));
	}

	/**
	 * Timeouts use -106 so they can be told apart from the -103 code most other failures share.
	 */
	private Result createSocketTimeOutExceptionResult(boolean isNBSUrl, String url, String msg) {
		String recordMsg = (isNBSUrl ? "nbsGetHttpResponse SocketTimeoutException" + msg : "bookGetHttpResponse SocketTimeoutException"
				+ msg);
		CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "timeout");
		// -106 is the timeout code that OnlineBookDataReqUtil picks its message by.
		return Result.createErrorResult(new NBSError(-106, "请求超时"));
	}

	private Result createIOExceptionResult(boolean isNBSUrl, String url, String msg) {
		String recordMsg = (isNBSUrl ? "nbsGetHttpResponse IOException" + msg : "bookGetHttpResponse IOException" + msg);
		MLog.e(TAG, recordMsg);
		CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "reponseerror");
		return Result.createErrorResult(new NBSError(-103, "读取数据IO例外"));
	}

	/** 考虑到部分情况下接口返回错误码，获取不到数据，但是http请求完成，不进入事件，上传接口 */
	private void createAPi2ErrrorCodeExceptionResult(String url, String jsonData) {
		// JSON parse errors, e.g. a null or non-JSON body, are caught and only printed, so this
		// check never changes the request outcome.
		try {
			MLog.e(TAG, jsonData);
			// The rs check applies only to URLs containing one of the three NBSConstant bases;
			// others are only logged.
			if (url.contains(NBSConstant.URL_WEBSITE) || url.contains(NBSConstant.URL_WEBSITE_V3)
					|| url.contains(NBSConstant.URL_BOOK_STORE)) {
				JSONObject json = new JSONObject(jsonData);
				int state = json.getInt("rs");
				if (state != 1) {
					String msg = "" + "  返回数据:" + jsonData;
					CrashHandler.dealWithExceptionNew(this.context, url, msg, "neterror");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike createNull200ExceptionResult, this reports to CrashHandler only for non-NBS requests;
	 * the second argument is passed as the URL.
	 */
	private Result createIllegalCharExceptionResult(boolean isNBSUrl, String responsecode, int st) {
		String recordMsg = (isNBSUrl ? "NBS接口返回code非200=" + st : "BOOk接口返回code非200" + st);
		MLog.e(TAG, recordMsg);
		if (!isNBSUrl)
			CrashHandler.dealWithExceptionNew(this.context, responsecode, recordMsg, "neterror");
		return Result.createErrorResult(new NBSError(-104, "包含特殊字符"));
	}

	private Result createNull200ExceptionResult(boolean isNBSUrl, String responsecode, int st) {
		String recordMsg = (isNBSUrl ? "NBS接口返回code非200=" + st : "BOOk接口返回code非200" + st);
		MLog.e(TAG, recordMsg);
		CrashHandler.dealWithExceptionNew(this.context, responsecode, recordMsg, "neterror");
		return Result.createErrorResult(new NBSError(-103, "请求错误"));
	}

	private Result createExceptionResult(boolean isNBSUrl, String url, String msg) {
		String recordMsg = (isNBSUrl ? "nbsGetHttpResponse Exception" + msg : "bookGetHttpResponse Exception" + msg);
		MLog.e(TAG, recordMsg);
		CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "reponseerror");
		return Result.createErrorResult(new NBSError(-103, "读取数据response例外"));
	}

	/**
	 * Returns true and reports when the data is empty per ValueUtil or has fewer than 10 bytes,
	 * e.g. a 9-byte body counts as empty and 10 bytes does not.
	 */
	private boolean isDataEmpty(byte[] data, String url) {
		boolean isEmpty = false;
		if (ValueUtil.isNotEmpty(data)) {
			if (data.length < 10) {
				String recordMsg = "接口返回数据异常" + data.toString();
				CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "reponseerror");
				isEmpty = true;
			}
		} else {
			String recordMsg = "接口返回数据为空";
			CrashHandler.dealWithExceptionNew(this.context, url, recordMsg, "reponseerror");
			isEmpty = true;
		}
		return isEmpty;
	}

	/** 获取重定向地址 */
	private String getReConnectUrl(HttpURLConnection urlconnection) {
		// Returns the first Location value, or null when the header map or the Location entry is
		// missing.
		Map<String, List<String>> params = null;
		String url = null;
		params = urlconnection.getHeaderFields();
		if (null != params) {
			List<String> list = params.get("Location");
			if (null != list) {
				url = params.get("Location").get(0);
			}
		}
		return url;
	}

	/** 同步获取书城数据，URL先做编码 */
	public final Result getSynResultNew(String url, HashMap<String, String> params,
			HashMap<String, String> connParams) {
		// Byte-reading variant: the URL is first encoded by encodeUrl and, when https is on,
		// rewritten by URLHelper. Unlike getSynResult, the HttpClient path here is gated on the
		// https flag, and Results are byte streams without the rs check. Exceptions, including
		// those from encodeUrl, give a null Result.
		Result resultBooks = null;
		try {
			// 是否可用DNS
			boolean isDNS = AppManager.getInstance().isDnsAvailable;
			/** 是否使用https */
			boolean isHttps = AppManager.getInstance().isHttpsAvailable;
			String replacedUrl = encodeUrl(url);
			if (isHttps) {
				replacedUrl = URLHelper.replaceBook2UrlWithHttps(replacedUrl);
			}
			/** 使用HttpClient的方式 */
			if (Build.VERSION.SDK_INT < 19 && ApplicationInfo.detectIfProxyExist(this.context) && isHttps) {
				resultBooks = getHttpClient(replacedUrl, params, connParams, false);
			} else {/** 使用URLHelper */
				resultBooks = getHttpResult(replacedUrl, params, connParams, null, isDNS, isHttps, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBooks;
	}

	/**
	 * Reads the stream into a byte array; fewer than 10 bytes gives -104, read failures give -103
	 * through the IO or generic helpers with the cause in the message.
	 */
	private Result dealWithResponseAsBytes(InputStream inputStream, String url) {
		BufferedInputStream bis = null;
		byte[] data = null;
		Result returnResult = null;
		ByteArrayOutputStream bos = null;
		try {
			bis = new BufferedInputStream(inputStream, 2048);
			byte[] buffer = new byte[1024];
			int len = 0;
			bos = new ByteArrayOutputStream();
			while ((len = bis.read(buffer)) > -1) {
				bos.write(buffer, 0, len);
			}
			data = bos.toByteArray();
			if (isDataEmpty(data, url)) {
				returnResult = Result.createErrorResult(new NBSError(-104, "接口返回数据为空"));
			} else {
				returnResult = Result.createStreamResult();
				returnResult.initResult(Result.FORMAT_STREAM, data);
			}
		} catch (IOException e) {
			returnResult = createIOExceptionResult(false, url, "读取数据IO例外:" + e.getMessage());
		} catch (Exception e) {
			returnResult = createExceptionResult(false, url, "读取response例外发生:" + e.getMessage());
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnResult;
	}

	/**
	 * Encodes only the part between "file/" and the first "?", e.g. ".../file/a b.txt?x=1" becomes
	 * ".../file/a%20b.txt?x=1". The URL must contain both "file/" and a "?" after it, or substring
	 * throws; an empty or null URL gives "".
	 */
	public String encodeUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return "";
		}
		int start = url.indexOf("file/");
		int end = url.indexOf("?");
		String temp1 = url.substring(0, start + 5);
		String temp2 = url.substring(start + 5, end);
		String temp3 = url.substring(end, url.length());
		try {
			url = temp1 + URLEncoder.encode(temp2, "UTF-8") + temp3;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// URLEncoder writes spaces as "+"; this turns every "+" in the whole URL, query included,
		// into "%20".
		url = url.replaceAll("\\+", "%20");
		return url;
	}

	/**
	 * Same routing as getResult except that the HttpClient path is gated on the Dns flag rather
	 * than the https flag, and no postContent is sent.
	 */
	public final Result getSynResult(String url, HashMap<String, String> params, HashMap<String, String> connParams) {
		Result resultBooks = null;
		try {
			// 是否可用DNS
			boolean isDNS = AppManager.getInstance().isDnsAvailable;
			/** 是否使用https */
			boolean isHttps = AppManager.getInstance().isHttpsAvailable;
			if (Build.VERSION.SDK_INT < 19 && ApplicationInfo.detectIfProxyExist(this.context) && isDNS) {
				resultBooks = getHttpClient(url, params, connParams, true);
			} else {
				resultBooks = getHttpResult(url, params, connParams, null, isDNS, isHttps, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBooks;
	}

	/**
	 * Checks state in the order error, cancel, OK; an OK stream Result calls onBinaryStream with
	 * null and an OK string Result calls OnParse with the text. A null Result hides the feedback
	 * but calls no callback.
	 */
	protected void onHandleMsg(Message msg) {//NOSONAR
		isOver = true;
		if (uiFeedback != null) { // 关闭界面反馈
			uiFeedback.hide();
		}
		if (callback != null) {
			Result result = (Result) msg.obj;
			if (result != null) {
				if (result.isError()) {
					callback.onFailed(result.error);
				} else if (result.isCancel()) {
					callback.onCancel(0);
				} else if (result.isOK()) {
					if (result.isStreamFormat()) {
						callback.onBinaryStream(null);
					} else if (result.isStringFormat()) {
						callback.OnParse(result.getResult());
					}
				}
			}
		}
	}

	/**
	 * Each init method sets all four fields, so a reused Result never keeps an old error or
	 * payload. state is one of the STATE constants and result holds a String, bytes or null.
	 */
	public static class Result {
		public static final int STATE_ERROR = 1;
		public static final int STATE_OK = 2;
		public static final int STATE_CANCEL = 3;

		public static final int FORMAT_NULL = 2;
		public static final int FORMAT_STRING = 1;
		public static final int FORMAT_STREAM = 2;

		public int state = STATE_ERROR;
		public int format = FORMAT_NULL;
		public NBSError error;
		public Object result;

		public Result() {
		}

		public Result(int format, Object result) {
			initResult(format, result);
		}

		public Result(NBSError error) {
			initError(error);
		}

		public Result(String result) {
			initResult(result);
		}

		public static Result createErrorResult(NBSError error) {
			return new Result(error);
		}

		public static Result createCancelResult() {
			Result cancelResult = new Result();
			return cancelResult.initCancel();
		}

		public static Result createStreamResult() {
			Result streamResult = new Result();
			return streamResult.initStreamResult();
		}

		public static Result createStringResult(String result) {
			return new Result(result);
		}

		public Result initCancel() {
			this.state = STATE_CANCEL;
			this.format = FORMAT_NULL;
			this.error = null;
			this.result = null;
			return this;
		}

		public Result initError(NBSError error) {
			this.state = STATE_ERROR;
			this.format = FORMAT_NULL;
			this.error = error;
			this.result = null;
			return this;
		}

		public Result initResult(int format, Object result) {
			this.state = STATE_OK;
			this.format = format;
			this.error = null;
			this.result = result;
			return this;
		}

		public Result initResult(String result) {
			return initResult(FORMAT_STRING, result);
		}

		public Result initStreamResult() {
			this.state = STATE_OK;
			this.format = FORMAT_STREAM;
			this.error = null;
			this.result = null;
			return this;
		}

		public int getState() {
			return state;
		}

		public int getFormat() {
			return format;
		}

		public Object getResult() {
			return result;
		}

		public boolean isOK() {
			return state == STATE_OK;
		}

		public boolean isError() {
			return state == STATE_ERROR;
		}

		public boolean isCancel() {
			return state == STATE_CANCEL;
		}

		public boolean isStringFormat() {
			return format == FORMAT_STRING;
		}

		public boolean isStreamFormat() {
			return format == FORMAT_STREAM;
		}
	}

	public static class MySSLSocketFactory extends SSLSocketFactory {//NOSONAR
		/**
		 * Sockets come from this context; init with null managers uses the platform's default key
		 * and trust managers for certificate checks.
		 */
		SSLContext sslContext = SSLContext.getInstance("SSL");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			// Layers TLS over an already connected socket, such as one through a proxy; verify
			// throws on a host name mismatch so the socket is not returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// 经代理建立的连接也需校验主机名
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket that the connection code connects later.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
