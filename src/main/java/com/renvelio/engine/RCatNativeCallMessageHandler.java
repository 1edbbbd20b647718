/*
 * Forwards a method name and a parameter map to native code, and ALLOW_NATIVE_CALLS gates both
 * overloads. The three-argument form stores the native result in a ReturnValue holder, which stays
 * unchanged when calls are disabled.
 */
package com.renvelio.engine;

import java.util.HashMap;

public class RCatNativeCallMessageHandler {
	public static final boolean ALLOW_NATIVE_CALLS = true;

	public static void sendMessage(String methodCppName, HashMap<String, Object> params) {
		if (ALLOW_NATIVE_CALLS)
			nativeSendMessage(methodCppName, params);
	}

	/**
	 * Lets a Java method pass its own name as methodCppName.
	 */
	public static String getCurrentMethodName() {
		// [0] is this method, [1] the method that called it.
		return new Throwable().getStackTrace()[1].getMethodName();
	}

	public static class ReturnValue<T> {
		public T value;

		public ReturnValue(T _value) {
			value = _value;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void sendMessage(String methodCppName, HashMap<String, Object> params, ReturnValue<T> retvalue) {
		if (ALLOW_NATIVE_CALLS)
			retvalue.value = (T) nativeSendMessage(methodCppName, params);
	}

	private static native Object nativeSendMessage(String methodCppName, HashMap<String, Object> params);
}
