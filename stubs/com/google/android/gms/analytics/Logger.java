// Stand-in for Google's analytics logger, which the registries here do not serve. It logs nothing itself.
package com.google.android.gms.analytics;

public class Logger {

	public enum LogLevel {
		VERBOSE
	}

	public void setLogLevel(LogLevel level) {
	}
}
