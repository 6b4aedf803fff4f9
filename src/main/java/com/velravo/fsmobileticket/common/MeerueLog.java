/*
 * Wraps android.util.Log behind one static level threshold: each method logs only when LogLevel is
 * at or below that method's own level.
 */
package com.velravo.fsmobileticket.common;

import android.util.Log;

public class MeerueLog {

	public static final int LogLevel_All = 0;
	public static final int LogLevel_Verbose = 1;
	public static final int LogLevel_Debug = 2;
	public static final int LogLevel_Info = 3;
	public static final int LogLevel_Warning = 4;
	public static final int LogLevel_Error = 5;

	/**
	 * With this Info default, d and v calls are dropped while i, w and e are logged.
	 */
	private static int LogLevel = LogLevel_Info;

	public static void d(String tag, String contents) {

		if (LogLevel > LogLevel_Debug)
			return;

		Log.d(tag, contents);
	}

	public static void e(String tag, String contents) {

		if (LogLevel > LogLevel_Error)
			return;

		Log.e(tag, contents);
	}

	public static String getTraceString() {
		StackTraceElement[] traces = new Exception().getStackTrace();
		StackTraceElement target = traces[2];
		String tmps[] = target.getClassName().split("\\.");
		String cls = tmps[tmps.length - 1];
		String mtd = target.getMethodName();
		int line = target.getLineNumber();
		return "[" + cls + "." + mtd + "." + line + "] ";
	}

	public static void i(String tag, String contents) {

		if (LogLevel > LogLevel_Info)
			return;

		Log.i(tag, contents);
	}

	public static void v(String tag, String contents) {

		if (LogLevel > LogLevel_Verbose)
			return;

		Log.v(tag, contents);
	}

	public static void w(String tag, String contents) {

		if (LogLevel > LogLevel_Warning)
			return;

		Log.w(tag, contents);
	}
}
