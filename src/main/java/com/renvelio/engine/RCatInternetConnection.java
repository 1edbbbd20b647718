/*
 * Answers connectivity questions in two ways. One probes a host with a TCP connect and, if that
 * fails, with InetAddress.isReachable. The other asks ConnectivityManager whether the mobile or
 * Wi-Fi network is in the CONNECTED state. Every probe swallows exceptions and reports false, so
 * an unknown host, a refused connection and a timeout all look the same to callers.
 */
package com.renvelio.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class RCatInternetConnection {
    static final int DEFAULT_PORT = 200;
    static final int CONNECTION_TIME_OUT_MS = 200;

    static boolean isHostReachable(String host) {
        try {
            // The TCP probe runs first and the host is resolved again for the second check. The
            // worst case is one 200 ms connect timeout plus one 200 ms isReachable wait, on top of
            // the name lookups.
            return isInetAdressReachable(InetAddress.getByName(host), DEFAULT_PORT)
                    || InetAddress.getByName(host).isReachable(CONNECTION_TIME_OUT_MS);
        } catch (Exception e) {
        }
        return false;
    }

    static boolean isInetAdressReachable(InetAddress inetAdress, int port) {
        try {
            SocketAddress sockaddr = new InetSocketAddress(inetAdress, port);
            Socket sock = new Socket();
            try {
                // A connect that completes within CONNECTION_TIME_OUT_MS counts as reachable; the
                // finally closes the socket whether the connect succeeded or threw.
                sock.connect(sockaddr, CONNECTION_TIME_OUT_MS);
                return true;
            } finally {
                sock.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    static boolean isAddressReachable(byte[] addr, int port) {
        try {
            // getByAddress throws for an array that is not 4 or 16 bytes long, and that case
            // yields false here.
            return isInetAdressReachable(InetAddress.getByAddress(addr), port);
        } catch (Exception e) {
        }
        return false;
    }

    static boolean isReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RCatGameActivity.getService(Context.CONNECTIVITY_SERVICE);
        // True when either network type is connected; no real host is contacted, so a connected
        // network without internet access still counts.
        return (isConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE)
                || isConnected(connectivityManager, ConnectivityManager.TYPE_WIFI));
    }

    static boolean isLocalWiFiReachable() {
        // Delegates to the Wi-Fi check, so local reachability here means only that Wi-Fi is
        // connected.
        return isReachableViaWiFi();
    }

    static boolean isReachableViaWWAN() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RCatGameActivity.getService(Context.CONNECTIVITY_SERVICE);
        return isConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE);
    }

    static boolean isReachableViaWiFi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RCatGameActivity.getService(Context.CONNECTIVITY_SERVICE);
        return isConnected(connectivityManager, ConnectivityManager.TYPE_WIFI);
    }

    // A device without that kind of network (a Wi-Fi-only tablet has no mobile one) has no info for it.
    private static boolean isConnected(ConnectivityManager connectivityManager, int networkType) {
        NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }
}
