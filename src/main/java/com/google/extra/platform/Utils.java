/*
 * Keeps the application context passed to init and reads platform values through it: the package
 * name, named entries from the manifest's application meta-data, and the device and subscriber ids
 * from the telephony service. Every getter reads the static context, so init must run first. The
 * meta-data and telephony getters return an empty string when a value is missing or its lookup
 * fails.
 */
package com.google.extra.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

/**
 * The game's platform values: its package, its project ids from the manifest's meta-data, and the
 * device's ids. The game calls init(Context) at start.
 */
public final class Utils {
	private static Context context;

	public static void init(Context ctx) {
		// The application context is stored rather than the one passed in, so the static field
		// does not hold on to a passed Activity.
		context = ctx.getApplicationContext();
	}

	public static String get_package_name() {
		return context.getPackageName();
	}

	public static String get_prjid() {
		return metaData("prjid");
	}

	public static String get_lsn() {
		return metaData("lsn");
	}

	public static String get_mmid() {
		return metaData("mmid");
	}

	public static String get_appid() {
		return metaData("appid");
	}

	public static String get_imei() {
		try {
			// A null manager gives a NullPointerException, and a SecurityException is also a
			// RuntimeException, so both end in the empty string below.
			return orEmpty(telephony().getDeviceId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String get_imsi() {
		try {
			return orEmpty(telephony().getSubscriberId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String metaData(String name) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// String.valueOf turns any stored type into text; for example, an integer entry 1001
			// comes back as "1001". A missing bundle or key gives "".
			return (metaData == null || metaData.get(name) == null) ? "" : String.valueOf(metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
