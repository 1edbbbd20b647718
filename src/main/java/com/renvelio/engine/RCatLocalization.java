/*
 * Looks up user-facing strings in native code by tag. The constants are the tags the Java side
 * asks for, such as the billing dialog texts that RCatIAPHelperGooglePlay.showDialog builds.
 */
package com.renvelio.engine;

public class RCatLocalization {
    public static String getStringLocalized(String stringTag) {
        return nativeGetStringLocalized(stringTag);
    }

    private static native String nativeGetStringLocalized(String stringTag);

    public static final String BILLING_TITLE = "str_iap_billing_warning_title";
    public static final String BILLING_NOT_SUPPORTED = "str_iap_billing_not_supported";
    public static final String SUBSCRIPTION_NOT_SUPPORTED = "str_iap_subsription_not_supported";
    public static final String CONFIRMATION = "str_interface_ok";
    public static final String CANCEL = "str_interface_cancel";
}
