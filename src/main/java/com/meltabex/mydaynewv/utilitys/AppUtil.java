package com.meltabex.mydaynewv.utilitys;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

	/**
	 * The versionName of this package, or "" when the package manager does not know it.
	 */
	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
