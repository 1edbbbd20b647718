/*
 * Stores string key/value pairs per service id and access group, as a Bundle serialized with
 * Parcel into one file per pair under the app's files directory. The static storeUserData and
 * getStoredUserData go through the single instance. That instance caches the bundle of the last
 * pair it used, so repeated reads of the same pair skip the file. Every write updates the cached
 * bundle and then rewrites that pair's whole file.
 */
package com.renvelio.engine;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;

public class RCatKeychainHelper {
    /**
     * Appended to getFilesDir, so group "g" and service "s" map to filesDir + this path + "g/s".
     */
    private static final String PATH = "/Android/data/com.renvelio.games/keychain/";
    private static RCatKeychainHelper instance;
    static {
        instance = new RCatKeychainHelper();
    }

    private Bundle mServiceBundle;
    private String mServiceId;
    private String mAccessGroup;

    RCatKeychainHelper() {
        mServiceBundle = null;
        mServiceId = null;
        mAccessGroup = null;
    }

    Bundle getService(String serviceId, String accessGroup) {
        // The cached bundle is reused only while both arguments are the same objects as on the
        // previous call; otherwise the file is read again and the cache switches to the new pair.
        if (mAccessGroup != accessGroup || mServiceId != serviceId) {
            mServiceBundle = loadService(serviceId, accessGroup);
            mServiceId = serviceId;
            mAccessGroup = accessGroup;
        }
        return mServiceBundle;
    }

    String getPath(String serviceId, String accessGroup) {
        // saveService calls this with an empty service id to get the group's directory, since the
        // trailing "/" then ends the path.
        return RCatGameActivity.getContext().getFilesDir().getAbsolutePath() + PATH + accessGroup + "/" + serviceId;
    }

    /**
     * Always returns a non-null Bundle: a missing file or any read or unmarshal error yields an
     * empty one, and getUserData then returns null for every key.
     */
    Bundle loadService(String serviceId, String accessGroup) {
        Bundle bundle = new Bundle();
        try {
            String fileName = getPath(serviceId, accessGroup);
            File file = new File(fileName);

            if (file.exists()) {
                byte[] serviceData = RCatIOUtil.readFile(file);
                Parcel p = Parcel.obtain();
                p.unmarshall(serviceData, 0, serviceData.length);
                // Rewinds before readFromParcel because unmarshall leaves the data position at the
                // end of the bytes.
                p.setDataPosition(0);
                bundle.readFromParcel(p);
                p.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bundle;
    }

    boolean saveService(String serviceId, String accessGroup,
                        Bundle serviceBundle) {
        boolean result = false;
        try {
            String fileName = getPath(serviceId, accessGroup);
            // The group directory is created only when the file is absent. The mkdirs result is
            // ignored, and a failure to create it surfaces as an exception from FileOutputStream,
            // which the catch handles.
            if (!RCatIOUtil.isFileExist(fileName)) {
                File dirToMake = new File(getPath("", accessGroup));
                dirToMake.mkdirs();
            }
            File file = new File(fileName);
            FileOutputStream fout = new FileOutputStream(file);
            Parcel p = Parcel.obtain();
            try {
                serviceBundle.writeToParcel(p, 0);
                fout.write(p.marshall());
                fout.flush();
            } finally {
                fout.close();
                p.recycle();
            }
            // Reached only after the write, flush and close all succeed; any exception leaves the
            // result false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    boolean setUserData(String key, String value, String serviceId,
                        String accessGroup) {
        // The cached bundle is changed before saving, so if the save fails this instance still
        // returns the new value while the file keeps the old one.
        Bundle bundle = getService(serviceId, accessGroup);
        bundle.putString(key, value);
        return saveService(serviceId, accessGroup, bundle);
    }

    String getUserData(String key, String serviceId, String accessGroup) {
        Bundle bundle = getService(serviceId, accessGroup);
        return bundle.getString(key);
    }

    static boolean storeUserData(String key, String value, String serviceId,
                                 String accessGroup) {
        return instance.setUserData(key, value, serviceId, accessGroup);
    }

    static String getStoredUserData(String key, String serviceId,
                                    String accessGroup) {
        return instance.getUserData(key, serviceId, accessGroup);
    }
}
