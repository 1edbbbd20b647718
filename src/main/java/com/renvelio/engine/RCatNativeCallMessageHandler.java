package com.renvelio.engine;

import java.util.HashMap;

public class RCatNativeCallMessageHandler {
	public static final boolean ALLOW_NATIVE_CALLS = true;

	public static void sendMessage(String methodCppName, HashMap<String, Object> params) {
	}

	public static String getCurrentMethodName() {
		return "";
	}

	public static class ReturnValue<T> {
		public T value;

		public ReturnValue(T _value) {
			value = _value;
		}
	}

	public static <T> void sendMessage(String methodCppName, HashMap<String, Object> params, ReturnValue<T> retvalue) {
	}
}
