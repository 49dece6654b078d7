/*
 * Static helpers for an Android SDK. They sum file sizes under a directory, format byte counts,
 * convert dp to pixels, scale bitmaps, check wifi or mobile connectivity, and read the app's
 * version name or code. The nested Url class sends a URL string to a screen. tel and mailto links
 * go to system ACTION_VIEW intents, YouTube links go to the YouTube app or YouTubeVideoPlayer, and
 * other links go to the system browser or SAWebBrowser. Both entry points share isFromYoutube and
 * extractYoutubeId, so a change to host matching affects both routes.
 */
package com.veltabex.framework.arise.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.URLUtil;

import com.veltabex.framework.arise.videoplayer.YouTubeVideoPlayer;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * Every member is static, so callers use these helpers without creating an instance.
 */
public class SAUtils {

    /**
     * Log tag shared by these helpers and by the nested Url class, which reads it from the
     * enclosing scope.
     */
    private static final String TAG = "SA-sdk.Utils";

    /**
     * Returns the total byte length of all regular files under the directory, recursing into
     * subdirectories; directory entries themselves add nothing. Null, missing or non-directory
     * input throws rather than returning zero, so callers can tell an empty folder from a bad
     * path.
     */
    public static long directorySize(File directory) throws IllegalArgumentException {
        if (directory == null) {
            throw new IllegalArgumentException("Cannot compute size of null directory");
        }

        if (!directory.exists()) {
            throw new IllegalArgumentException("Cannot compute size of non-existed directory");
        }

        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("Cannot compute size of non-directory File object");
        }

        long totalSize = 0;
        // listFiles returns null when the directory cannot be listed, so an unreadable directory
        // counts as zero bytes instead of failing the whole sum.
        File[] childFiles = directory.listFiles();
        if (childFiles == null) {
            return totalSize;
        }

        for (File file : childFiles) {
            if (file.isDirectory()) {
                totalSize += directorySize(file);
            } else {
                totalSize += file.length();
            }
        }

        return totalSize;
    }

    /**
     * Formats a byte count with two decimals in the largest 1024-based unit that fits. For
     * example, 1536 gives log(1536)/log(1024) ≈ 1.06, floored to index 1, then 1536/1024 = "1.50
     * KB"; 500 gives index 0 and "500.00 Bytes".
     */
    public static String byteToString(long bytes) {
        DecimalFormat df = new DecimalFormat("0.00");

        double k = 1024;
        String[] sizes = {"Bytes", "KB", "MB", "GB", "TB"};
        int i;
        String out;

        // Zero is handled apart because Math.log(0) is negative infinity and gives no usable unit
        // index; it reads "Empty" rather than a number.
        if (bytes == 0) {
            out = "Empty";
        } else {
            // The unit index is the floor of the base-1024 logarithm, so 1024 up to just under
            // 1048576 lands on index 1 (KB).
            i = (int) Math.floor(Math.log(bytes) / Math.log(k));
            out = df.format(bytes / Math.pow(k, i)) + " " + sizes[i];
        }

        return out;
    }

    /**
     * Multiplies by the screen density and truncates toward zero, so 16 dp at density 2.75 gives
     * 44, and 3 dp at density 1.5 gives 4, not 5.
     */
    public static int dp2Px(@NonNull Context context, int dp) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Cannot convert dp to pixels from null context");
        }

        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Scales the whole bitmap to newWidth by newHeight; the height comes before the width in the
     * parameter list. Any failure, including a null bitmap, is logged and yields null, so callers
     * must check the result.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        Bitmap resizedBitmap = null;

        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            // Scale factors are target over source, so shrinking a 200x100 bitmap to 100 wide and
            // 50 high gives 0.5 on both axes.
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();

            matrix.postScale(scaleWidth, scaleHeight);
            // Passing false for the filter flag samples pixels without bilinear filtering.
            resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        } catch (Exception e) {
            Log.e(TAG, "Error when resizing bitmap image", e);
            e.printStackTrace();
        }
        return resizedBitmap;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static boolean checkInternetState(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo returns null for a network type the device lacks, hence the null
            // checks below.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiInfo != null && wifiInfo.isConnected()) {
                return true;
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            SALog.e(TAG, "Error while detecting internet state", e);
        }

        return false;
    }

    /**
     * Gets the current application's version name.
     *
     * @param context The context of the application.
     * @return a nullable {@link String} that indicates the application's version name.
     */
    @SuppressWarnings("unused")
    public static String getVersionName(@NonNull Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Cannot retrieve application version name from null context.");
        }

        String versionName;

        try {
            String pkgName = context.getPackageName();
            // Flags 0 requests only the basic package info, which already carries versionName and
            // versionCode.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SALog.e(TAG, "PackageManager.NameNotFoundException occurred while trying to get the application version name", e);
            versionName = null;
        }

        return versionName;
    }

    /**
     * Gets the current application's version code.
     *
     * @param context The context of the application.
     * @return an integer indicating the application's version code. A return value of '-1' means
     * that the version code could not be retrieved.
     */
    @SuppressWarnings("unused")
    public static int getVersionCode(@NonNull Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Cannot retrieve application version code from null context.");
        }

        int versionCode;

        try {
            String pkgName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            // The same lookup as getVersionName, but the failure sentinel is -1 instead of null
            // because the result is a primitive int.
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            SALog.e(TAG, "PackageManager.NameNotFoundException occurred while trying to get the application version code", e);
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Groups URL helpers: file-name guessing, opening a URL in the system browser or in the SDK's
     * own screens, and YouTube detection and id extraction.
     */
    public static class Url {
        /**
         * The trailing slash is part of the prefix; openInAppBrowser strips it before dialing.
         */
        protected static final String URI_SCHEME_TEL = "tel:/";
        protected static final String URI_SCHEME_MAIL = "mailto:";
        /**
         * Compared exactly, ignoring case, against the URL host, so youtube.com without www,
         * m.youtube.com and youtu.be are not recognised.
         */
        protected static final String DOMAIN_YOUTUBE = "www.youtube.com";

        /**
         * Delegates to URLUtil.guessFileName with no Content-Disposition and no MIME type, so the
         * name comes from the URL alone; null or empty input throws instead.
         */
        public static String guessFileNameFromUrl(@NonNull String urlString) throws IllegalArgumentException {
            if (urlString == null) {
                throw new IllegalArgumentException("Cannot guess the file name from null URL.");
            }

            if (urlString.isEmpty()) {
                throw new IllegalArgumentException("Cannot guess the file name from empty URL.");
            }

            return URLUtil.guessFileName(urlString, null, null);
        }

        /**
         * Open an URL in the device's installed browser application
         *
         * @param context The context of the application
         * @param url     An {@link String} instance
         */
        public static void openDeviceBrowser(@NonNull Context context, @NonNull String url) {
            if (context == null) {
                SALog.e(TAG, "Cannot open device browser from a null context.");
            } else if (url == null || url.isEmpty()) {
                SALog.e(TAG, "Cannot open device browser from an invalid URL.");
            } else {
                // YouTube links first try the YouTube app through the vnd.youtube scheme. Control
                // falls through to the plain intent below only if no id can be extracted or no app
                // handles that scheme.
                if (isFromYoutube(url)) {
                    final String videoId = extractYoutubeId(url);

                    if (videoId != null && !videoId.isEmpty()) {
                        //start the video on YouTube app if available
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));

                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                            context.startActivity(intent);

                            // Returning here keeps the generic intent below from opening the same
                            // link a second time.
                            return;
                        } catch (ActivityNotFoundException e) {
                            // No app handles vnd.youtube, so the error is logged and the URL is
                            // opened below as an ordinary link.
                            SALog.e(TAG, "ActivityNotFoundException occurred when opening Youtube URL.", e);
                        }
                    }
                }

                // This launch has no try block, so an ActivityNotFoundException for a URL no app
                // can view reaches the caller.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                context.startActivity(intent);
            }
        }

        /**
         * Picks a target by URL form, in this order: tel and mailto links go to a system
         * ACTION_VIEW intent, YouTube links go to YouTubeVideoPlayer, and anything else goes to
         * SAWebBrowser. autoplay, callback and delay reach only the two in-app screens.
         */
        public static void openInAppBrowser(@NonNull Context context, @NonNull String url, boolean autoplay, boolean callback, int delay) {
            if (context == null) {
                SALog.e(TAG, "Cannot open in-app browser from a null context.");
            } else if (url == null || url.isEmpty()) {
                SALog.e(TAG, "Cannot open in-app browser from an invalid URL.");
            } else {
                if (url.startsWith(URI_SCHEME_TEL)) {
                    final StringBuilder stringBuilder = new StringBuilder(url);

                    // Index 4 is the slash right after "tel:", so "tel:/12345" becomes
                    // "tel:12345".
                    stringBuilder.deleteCharAt(4);

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuilder.toString()));

                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                    context.startActivity(intent);
                } else if (url.startsWith(URI_SCHEME_MAIL)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                    context.startActivity(intent);
                } else if (isFromYoutube(url)) {
                    final String videoId = extractYoutubeId(url);

                    // If no id can be taken from the path, nothing is opened and nothing is
                    // logged.
                    if (videoId != null && !videoId.isEmpty()) {
                        final Bundle arguments = new Bundle();

                        // YouTubeVideoPlayer gets plain keys here, while the KEY_ names below
                        // match what SAFragmentGeneralWebBrowser reads from its arguments; each
                        // set must stay in step with its reader.
                        arguments.putString("videoId", videoId);
                        arguments.putBoolean("autoplay", autoplay);
                        arguments.putBoolean("callback", callback);
                        arguments.putInt("delay", delay);

                        final Intent intent = new Intent(context, YouTubeVideoPlayer.class);

                        intent.putExtras(arguments);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                        context.startActivity(intent);
                    }
                } else {
                    final Bundle arguments = new Bundle();

                    arguments.putString("KEY_URL", url);
                    arguments.putBoolean("KEY_AUTOPLAY", autoplay);
                    arguments.putBoolean("KEY_CALLBACK", callback);
                    arguments.putInt("KEY_DELAY", delay);

                    final Intent intent = new Intent(context, SAWebBrowser.class);

                    intent.putExtras(arguments);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                    context.startActivity(intent);
                }
            }
        }

        /**
         * Open an URL in a in-app browser instance
         *
         * @param context The context of the application
         * @param url     An {@link String} instance
         */
        public static void openInAppBrowser(Context context, String url) {
            // Defaults are autoplay on, no callback and delay -1; with a delay that is not
            // positive, the browser fragment never schedules its auto-close.
            openInAppBrowser(context, url, true, false, -1);
        }

        /**
         * Checks if an URL is from Youtube
         *
         * @param url An {@link URL} instance
         * @return True if it's from Youtube. False otherwise.
         */
        public static boolean isFromYoutube(URL url) {
            if (url == null) {
                return false;
            } else {
                final String urlHost = url.getHost();

                return (urlHost == null) ? null : urlHost.equalsIgnoreCase(DOMAIN_YOUTUBE);
            }
        }

        /**
         * Checks if an URL is from Youtube
         *
         * @param url An {@link URL} in an string format
         * @return True if it's from Youtube. False otherwise.
         */
        public static boolean isFromYoutube(String url) {
            if (url == null || url.isEmpty()) {
                return false;
            } else {
                boolean isFromYoutube;

                try {
                    final URL urlObject = new URL(url);

                    isFromYoutube = isFromYoutube(urlObject);
                } catch (MalformedURLException e) {
                    SALog.e(TAG, "MalformedURLException occurred while checking if URL is from Youtube", e);
                    isFromYoutube = false;
                }

                return isFromYoutube;
            }
        }

        /**
         * Extracts the last path segment of a Youtube URL as the video id
         *
         * @param url An {@link URL} in an string format
         * @return the video id, or null if the URL is not from Youtube
         */
        public static String extractYoutubeId(String url) {
            if (!isFromYoutube(url)) {
                return null;
            } else {
                return url.substring(url.lastIndexOf("/") + 1);
            }
        }
    }
}
