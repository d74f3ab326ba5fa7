/*
 * Static wrappers around android.util.Log; w, d, i and v print only when either public flag is
 * true, while e always prints.
 */
package brasaria.tools.android.logs;

import android.util.Log;

/**
 * Log管理类
 * 
 */
public class Logs {
	/**
	 * Both flags start false, so only errors are logged until a caller sets one.
	 */
	public static boolean isShowLog = false;
	public static boolean isShowLog_1 = false;

	public static void w(String tag, String msg) { // 警告信息

		if (isShowLog || isShowLog_1)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg) { // 错误信息
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {// 调试信息

		if (isShowLog || isShowLog_1)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {// 信息提示

		if (isShowLog || isShowLog_1)
			Log.i(tag, msg);

	}

	public static void v(String tag, String msg) {// 详细信息

		if (isShowLog || isShowLog_1)
			Log.v(tag, msg);
	}

}
