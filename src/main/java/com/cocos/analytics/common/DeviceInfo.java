/*
 * Gathers device and environment facts for analytics reports through static methods that return a
 * string or a code. Each falls back to an empty string, or network type 0, when a value is
 * missing, a permission is not granted or a lookup throws. Several values are computed once and
 * kept in static fields for the life of the process. The ccid is also written to KeyValueStore, so
 * later runs return the same identifier. LogReporter supplies the permission checks and SHA-1
 * hashing, and it calls getCcid and getFormattedTime to build session ids.
 */
package com.cocos.analytics.common;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DeviceInfo {
	/**
	 * An empty string means not yet computed, so getCcid, getModel and getManufacturer recompute
	 * whenever their cached value is still empty.
	 */
	private static String ccid = "";
	private static String model = "";
	private static String manufacturer = "";
	/**
	 * Null means not yet looked up; getDeviceInfoByKey fills these lazily, and a lookup that
	 * yields null is tried again on the next call.
	 */
	private static String androidId;
	private static String buildInfo;
	private static String macAddress;

	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		Logger.logInfo("Language : " + language);
		if (language == null) {
			language = "";
		}
		return language;
	}

	/**
	 * Builds width*height in pixels of the default display, e.g. "1080*1920".
	 */
	public static String getResolution(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		Logger.logInfo("resolution : " + (dm.widthPixels + "*" + dm.heightPixels));
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * Returns one raw identifier part for getCcid by key ("build", "androidid" or "macaddress"),
	 * caching each in its static field after the first lookup; an unknown key is logged and yields
	 * an empty string.
	 */
	private static String getDeviceInfoByKey(Context ctx, String key) {
		String ret = "";
		switch (key) {
			case "build": {
				if (buildInfo == null) {
					// to gen a unique id
					buildInfo = "0" + (char) (Build.BOARD.length() % 10) + "0" + (char) (Build.BRAND.length() % 10) + "0" + (char) (Build.CPU_ABI.length() % 10) + "0" + (char) (Build.DEVICE.length() % 10) + "0" + (char) (Build.MANUFACTURER.length() % 10) + "0" + (char) (Build.MODEL.length() % 10) + "0"
							+
							(char) (Build.PRODUCT.length() % 10) + "0" + (char) (Build.TAGS.length() % 10) + "0" + (char) (Build.TYPE.length() % 10) + "0" + (char) (Build.USER.length() % 10);
				}
				ret = buildInfo;
			}
			break;
			case "androidid": {
				if (androidId == null) {
					androidId = getAndroidId(ctx);
				}
				ret = androidId;
			}
			break;
			case "macaddress": {
				if (macAddress == null) {
					WifiManager m = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = m.getConnectionInfo();
					// If this is null, the next call queries again, and string concatenation in
					// getCcid turns the null into the text "null".
					macAddress = info.getMacAddress();
				}
				ret = macAddress;
			}
			break;
			default: {
				Logger.logError("Requested string unknown " + key);
			}
			break;
		}
		return ret;
	}

	/**
	 * Upper-cases only the first character, so "samsung" becomes "Samsung"; null or empty input
	 * returns an empty string.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	// 0 offline, 1 wifi, 2 2G, 3 3G, 4 4G, 5 other mobile
	public static int getNetworkType(Context ctx) {
		// Without this permission the result is 0 even when a network exists, so callers cannot
		// tell that case from offline.
		if (!LogReporter.hasPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE)) {
			Logger.logError("android.permission.ACCESS_NETWORK_STATE permission should be added into AndroidManifest.xml.");
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();

			if (networkinfo == null || !networkinfo.isAvailable()) {
				return 0;
			}

			// Wi-Fi is checked before mobile, so a connected or connecting Wi-Fi returns 1 even
			// while mobile data is also up.
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null) {
				NetworkInfo.State state = wifi.getState();
				if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
					return 1;
				}
			}

			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) {
				NetworkInfo.State state = mobile.getState();
				String strSubTypeName = mobile.getSubtypeName();
				if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
					// The generation comes from the active network's subtype, while the connected
					// test above uses the mobile network's state.
					switch (networkinfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							return 2;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return 3;
						case TelephonyManager.NETWORK_TYPE_LTE:
							return 4;
						// Unlisted subtypes fall back to the subtype name: the three named 3G
						// standards map to 3 and anything else to 5.
						default:
							if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
								return 3;
							} else {
								return 5;
							}
					}
				}
			}
		}
		// Reached when there is no connectivity service, or when neither Wi-Fi nor mobile is
		// connected or connecting.
		return 0;
	}

	public static String getOsVersion() {
		String version = Build.VERSION.RELEASE;
		Logger.logInfo("OS Version : " + version);
		if (version == null) {
			version = "";
		}
		return version;
	}

	/**
	 * Returns the value saved under "uid", or an empty string if none has been stored.
	 */
	public static String getUid(Context ctx) {
		return new KeyValueStore(ctx).getString("uid", "");
	}

	/**
	 * Uses Locale.US so the digits stay ASCII, and any formatting exception yields an empty
	 * string. newSessionId hashes this value, so two sessions created within the same second on
	 * one device get the same id.
	 */
	static String getFormattedTime() {
		String sDate = "";
		try {
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sDate = dateFormat.format(date);
		} catch (Exception e) {
		}
		return sDate;
	}

	public static String getManufacturer() {
		// A manufacturer that is empty after capitalizing and trimming is recomputed on every
		// call.
		if (manufacturer.equals("")) {
			manufacturer = capitalize(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
			manufacturer = manufacturer.trim();
		}
		return manufacturer;
	}

	public static String getCcid(Context ctx) {
		// Looks in the memory cache first, then the persisted "ccid", then computes a fresh hash.
		// The hash is stored, so later process starts reuse it even if the MAC or Android ID
		// changes.
		if (ccid.equals("")) {
			try {
				KeyValueStore st = new KeyValueStore(ctx);
				String stored = st.getString("ccid", "");
				if (!stored.equals("")) {
					ccid = stored;
				} else {
					// Joins build, Android ID and MAC with "-", hashes the result with SHA-1 to 40
					// hex chars and upper-cases them.
					ccid = LogReporter.sha1(getDeviceInfoByKey(ctx, "build") + "-" +
							getDeviceInfoByKey(ctx, "androidid") + "-" +
							getDeviceInfoByKey(ctx, "macaddress")).toUpperCase();
					st.putString("ccid", ccid);
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return ccid;
	}

	public static String getModel() {
		if (model.equals("")) {
			model = capitalize(Build.MODEL != null ? Build.MODEL : "");
			model = model.trim();
		}
		return model;
	}

	/**
	 * Returns the last cached GPS fix as "lat|lon", e.g. "31.2|121.5", without requesting a new
	 * fix; the result is empty when the permission or a cached fix is missing.
	 */
	public static String getLocation(Context ctx) {
		String loc = "";
		try {
			if (LogReporter.hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) {
				LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (location != null) {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					loc = lat + "|" + lon;
				}
				Logger.logDebug("getLocation : " + loc);
			}
		} catch (SecurityException se) {
			Logger.logException(se);
		}
		return loc;
	}

	/**
	 * Returns TelephonyManager's operator code, or an empty string when that is null or the lookup
	 * throws.
	 */
	public static String getNetworkOperator(Context ctx) {
		String no = "";
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();
			if (operator != null) {
				no = operator;
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return no;
	}

	/**
	 * May return null; getDeviceInfoByKey leaves a null result uncached, so it asks again on the
	 * next call.
	 */
	public static String getAndroidId(Context ctx) {
		return Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the telephony device identifier only when READ_PHONE_STATE is granted; otherwise, or
	 * if the call throws, it returns an empty string.
	 */
	public static String getDeviceId(Context ctx) {
		String deviceId = "";
		try {
			if (LogReporter.hasPermission(ctx, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				if (imei != null) {
					deviceId = imei;
				}
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return deviceId;
	}
}
