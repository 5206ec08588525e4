/*
 * Singleton that sends crash-log JSON to a log endpoint through an asynchronous POST.
 * startUploadLog must run first, because it sets the context that the no-argument upLoadLogNew
 * uses, and it also loads the stored last-upload time. Both upload methods pretty-print the JSON
 * with formatJson before posting. Both treat a response whose "code" field is "200" as success.
 */
package com.torsaza.framework.os.android.service;

import android.content.Context;

import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.DateUtils;
import com.torsaza.framework.os.android.util.FileUtils;
import com.torsaza.framework.os.android.util.HttpUtils;
import com.torsaza.framework.os.android.util.JsonUtils;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

public class LogUploadService {

	public static LogUploadService INSTANCE = null;

	private Context ctx;
	private String upLoadLog = null;// 上次上传记录时间

	public static synchronized LogUploadService getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new LogUploadService();
		}

		return INSTANCE;
	}

	public void startUploadLog(Context context) {

		ctx = context;

		upLoadLog = SharedPreferenceUtils.getSP(
				this.ctx,
				"com.torsaza.framework",
				"upLoadLog", "");
	}

	public void upLoadLogNew() {

		try {

			String result = CrashHandler.String2JsonNew(ctx);

			if (!StringUtil.isEmpty(result)) {

				result = formatJson(result);

				String url = logUrl();
				HttpUtils.doPostAsyn(url, result, new HttpUtils.CallBack() {

					@Override
					public void onRequestComplete(String result) {

						String code = JsonUtils.getJsonStr(result, "code");

						// After a "200" response, this variant records the upload time and deletes
						// log.txt so the same log is not sent again. A failed upload leaves both
						// untouched.
						if ("200".equals(code)) {
							try {
								// 将当前时间存起来
								SharedPreferenceUtils.inputSP(ctx,
										"com.torsaza.framework",
										"upLoadLog",
										DateUtils.getCurrentTime());
								// 删除log文件
								FileUtils.deleteFile(CrashHandler.LOG_PATH
										+ "log.txt");

							} catch (Exception e) {
								e.printStackTrace();
							}
							System.out.println("上传Log日志成功...");
						}

					}
				});

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts caller-supplied JSON; unlike the no-argument variant, it records no upload time and
	 * deletes no file.
	 */
	public void upLoadLogNew(String result) {
		try {
			if (!StringUtil.isEmpty(result)) {
				result = formatJson(result);
				String url = logUrl();
				HttpUtils.doPostAsyn(url, result, new HttpUtils.CallBack() {
					@Override
					public void onRequestComplete(String result) {
						String code = JsonUtils.getJsonStr(result, "code");
						if ("200".equals(code)) {
							System.out.println("上传Log日志成功...");
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** The log endpoint: the setting "torsaza.log.url" (e.g. a replacement server's), else the log host. */
	private static String logUrl() {
		String url = System.getProperty("torsaza.log.url");
		return StringUtil.isEmpty(url) ? "http://logs.example/api/logapi/newput" : url;
	}

	/**
	 * Adds a newline and tabs after each opener and comma and before each closer, and copies
	 * string literals verbatim. For example, {"a":[1,2]} becomes "{", then "a":[ at one tab, 1,
	 * and 2 at two tabs, ] at one tab and } at none. Null or empty input gives an empty string,
	 * and whitespace already in the input is kept.
	 */
	public static String formatJson(String jsonStr) {
		if (null == jsonStr || "".equals(jsonStr))
			return "";
		StringBuilder sb = new StringBuilder();
		char last = '\0';
		char current = '\0';
		int indent = 0;
		boolean inString = false;
		boolean escaped = false;
		for (int i = 0; i < jsonStr.length(); i++) {
			last = current;
			current = jsonStr.charAt(i);
			// Inside a string, an escaped quote such as \" does not end it, so braces and commas
			// in string values are never reformatted.
			if (inString) {
				sb.append(current);
				if (escaped) {
					escaped = false;
				} else if (current == '\\') {
					escaped = true;
				} else if (current == '"') {
					inString = false;
				}
				continue;
			}
			switch (current) {
			case '"':
				inString = true;
				sb.append(current);
				break;
			case '{':
			case '[':
				sb.append(current);
				sb.append('\n');
				indent++;
				addIndentBlank(sb, indent);
				break;
			case '}':
			case ']':
				sb.append('\n');
				indent--;
				addIndentBlank(sb, indent);
				sb.append(current);
				break;
			case ',':
				sb.append(current);
				if (last != '\\') {
					sb.append('\n');
					addIndentBlank(sb, indent);
				}
				break;
			default:
				sb.append(current);
			}
		}

		return sb.toString();
	}

	/**
	 * A zero or negative indent, as produced by unbalanced closers, appends nothing.
	 */
	private static void addIndentBlank(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append('\t');
		}
	}

}
