/*
 * Sends analytics logs to the report URL and interprets the reply, and holds helpers used across
 * the SDK: permission and network checks, SHA-1 and MD5 hex digests, and session bookkeeping in
 * KeyValueStore. postLog builds a body from a signature prefix plus the Base64 log. On HTTP 200 it
 * wraps the JSON reply in a LogReporter, whose status drives isSuccess and isRetryable.
 * newSessionId derives an id from DeviceInfo's ccid and the current second and records the session
 * time, while isPauseTimeout compares a stored pause time against one hour.
 */
package com.cocos.analytics.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one server reply; the parsed status decides isSuccess and isRetryable.
 */
public class LogReporter {
	/**
	 * Status parsed from the reply: 0 means success, and 101–104 are the rejection codes named
	 * below.
	 */
	private int status = 0;

	/**
	 * Throws JSONException if the reply is not JSON or lacks an integer status; postLog catches
	 * this and returns null.
	 */
	public LogReporter(String responseStr) throws JSONException {
		JSONObject response = new JSONObject(responseStr);
		status = response.getInt("status");
		String msg = "";
		switch (status) {
			case 101:
				msg = "missing appID";
				break;
			case 102:
				msg = "app not exist";
				break;
			case 103:
				msg = "app sign error";
				break;
			case 104:
				msg = "json format invalid";
				break;
		}
		// Only the four known rejection codes are logged; any other non-zero status passes
		// silently but still fails isSuccess.
		if (!TextUtils.isEmpty(msg)) {
			Logger.logError("response failed: " + msg);
		}
	}

	/**
	 * Returns the lowercase hex SHA-1 of the message's platform-default bytes, 40 chars long, or
	 * an empty string if SHA-1 is unavailable.
	 */
	static String sha1(String message) {
		String returnedStr = "";
		try {
			MessageDigest md_sha1 = MessageDigest.getInstance("SHA-1");
			md_sha1.update(message.getBytes());
			byte[] b = md_sha1.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				int a = b[i] & 0XFF;
				String code = Integer.toHexString(a);
				// Pads single-digit hex, e.g. byte 0x0A gives "a" and becomes "0a", keeping
				// exactly two chars per byte.
				if (code.length() < 2) {
					buf.append(0);
				}

				buf.append(code);
			}
			returnedStr = buf.toString();
		} catch (NoSuchAlgorithmException ex) {

		}

		return returnedStr;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		if (ctx == null) {
			Logger.logError("context is null");
			return false;
		}
		// req permission
		if (!hasPermission(ctx, Manifest.permission.INTERNET)) {
			Logger.logError("android.permission.INTERNET permission should be added into AndroidManifest.xml.");
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// querying the network state needs android.permission.ACCESS_NETWORK_STATE
			if (!hasPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE)) {
				Logger.logError("android.permission.ACCESS_NETWORK_STATE permission should be added into AndroidManifest.xml.");
				return false;
			}
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();

			if (networkinfo == null || !networkinfo.isAvailable()) {
				Logger.logWarning("Network is not available.");
				return false;
			}
			return true;
		}
		return false;
	}

	static boolean hasPermission(Context ctx, String permission) {
		if (ctx == null||permission.equals("")) {
			Logger.logWarning("Incorrect permission");
			return false;
		}
		return PackageManager.PERMISSION_GRANTED == ctx.getPackageManager().checkPermission(permission, ctx.getPackageName());
	}

	/**
	 * Returns null whenever the reply is not HTTP 200 or any step throws, including when the reply
	 * cannot be parsed.
	 */
	public static LogReporter postLog(String log) {
		LogReporter reporter = null;
		Logger.logDebug("post log: " + log);
		try {
			URL url = new URL(AppConfig.getReportUrl());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(10000);

			conn.setDoOutput(true);
			conn.connect();

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Base64.DEFAULT inserts line breaks into longer output, and those breaks are part of
			// what is signed and sent.
			String encoded = Base64.encodeToString(log.getBytes(), Base64.DEFAULT);
			String signature = sha1(encoded + AppConfig.getSignKey());
			// The body is the first 32 of the signature's 40 hex chars followed directly by the
			// encoded log, with no separator, giving a fixed-length prefix that ends at char 32.
			out.writeBytes(signature.substring(0, 32) + encoded);
			out.flush();
			out.close();

			int resCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == resCode) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					builder.append(str);
				}
				reader.close();
				reporter = new LogReporter(builder.toString());
			} else {
				Logger.logError("response code = " + resCode);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return reporter;
	}

	/**
	 * Times are in seconds, and a stored 0 means no pause was recorded. E.g. a pause at 1000 with
	 * now at 4601 gives 3601 > 3600, so the result is true; exactly one hour later is still false.
	 */
	public static boolean isPauseTimeout(Context ctx) {
		long now = System.currentTimeMillis() / 1000;
		long pauseTime = new KeyValueStore(ctx).getLong("pause_time", 0);
		return 0 != pauseTime && now - pauseTime > 3600;
	}

	/**
	 * Stores the id under "session_id" and saves the session time in the same call, so both
	 * reflect the same moment.
	 */
	public static String newSessionId(Context ctx) {
		String sid = md5(DeviceInfo.getCcid(ctx) + DeviceInfo.getFormattedTime());
		new KeyValueStore(ctx).putString("session_id", sid);
		saveSessionTime(ctx);
		return sid;
	}

	/**
	 * Uses the same hex encoding as sha1 but with MD5, giving 32 chars; failures are logged and
	 * yield an empty string.
	 */
	private static String md5(String message) {
		String returnedStr = "";
		try {
			MessageDigest md_md5 = MessageDigest.getInstance("MD5");
			md_md5.update(message.getBytes());
			byte[] b = md_md5.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				int a = b[i] & 0XFF;
				String code = Integer.toHexString(a);
				if (code.length() < 2) {
					buf.append("0");
				}

				buf.append(code);
			}
			returnedStr = buf.toString();
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return returnedStr;
	}

	public static void saveSessionTime(Context ctx) {
		new KeyValueStore(ctx).putLong("session_save_time", System.currentTimeMillis() / 1000);
	}

	public boolean isSuccess() {
		return 0 == status;
	}

	/**
	 * Only the four rejection codes are final; any other non-success status, e.g. 500 in the body,
	 * counts as retryable.
	 */
	public boolean isRetryable() {
		return 101 != status && 102 != status && 103 != status && 104 != status;
	}
}
