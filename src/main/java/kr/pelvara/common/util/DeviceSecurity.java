/*
 * Reports two device conditions: whether the device appears rooted and whether the active network
 * runs over a VPN. Root detection first tries to start su, then searches the file system, then
 * checks a fixed list of paths. It stores a negative search result in Prefs so that later calls
 * return false at once. The VPN check reads the active network's capabilities through
 * ConnectivityManager and treats any failure as no VPN.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import kr.pelvara.common.common.AppContextHolder;

public class DeviceSecurity {
    /**
     * Fixed locations checked by anyFileExists when the find search gives nothing; a match must be
     * a regular file, not a directory.
     */
    private static final String rootPaths[] = new String[]{
            "/system/bin/su",
            "/system/xbin/su",
            "/system/app/SuperUser.apk",
            "/data/data/com.noshufou.android.su",
    };


    /**
     * Takes only the first line of "find" output, and only if it is ready right after the process
     * starts. The search is then stopped.
     */
    private static boolean findSuBinary() {
        boolean result = false;

        try {
            Process p = Runtime.getRuntime().exec("find / -name su");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                if (br.ready()) {
                    String line = br.readLine();
                    result = line.contains("/su");
                }
            } finally {
                p.destroy();
            }

        } catch (Exception e) {
        }

        // Falls back to the path list when find produced no ready line, threw (including when
        // readLine returned null), or its first line held no "/su".
        return result ? result : anyFileExists(rootPaths);
    }

    private static boolean anyFileExists(String[] paths) {
        boolean found = false;

        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static boolean isRooted() {
        // The stored flag defaults to true, so the checks run until one pass has stored false;
        // from then on this returns false without checking anything.
        if (!Prefs.getBoolean("rooting.device", true)) {
            return false;
        }
        try {
            // Only whether su starts matters; the shell it started is ended at once.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
        }

        boolean rooted = findSuBinary();
        // Only reached when starting su threw; a stored true keeps the full checks running on the
        // next call, a stored false ends them.
        Prefs.putBoolean("rooting.device", rooted);

        return rooted;

    }

    /**
     * Returns false below API 23 (M), when there is no ConnectivityManager or no capabilities for
     * the active network, or when any call throws.
     */
    public static boolean isVpnActive() {
        boolean active = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }

            // True only when the active network has the VPN transport, whatever other transports
            // it also reports.
            active = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception exception) {

        }

        return active;
    }
}
