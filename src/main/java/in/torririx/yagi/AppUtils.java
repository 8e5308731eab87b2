/*
 * Static helpers shared across the app: a lazily built Volley request queue, URL and text
 * normalisation (adding a scheme, escaping stray '%' and '+' before URL-decoding, doubling
 * apostrophes), host and top-level-domain extraction, input checks, byte-size and timestamp
 * formatting, and device and package lookups. Its mutable static state is the request queue and
 * the two public settings. getDeviceId hashes through md5, isNotOnionUrl goes through
 * getTopLevelDomain and then getDomain, and checkStoragePermission logs through logDebug, which
 * does nothing.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static String baseUrl = "https://data.appsite.example/";
    /**
     * 180 minutes, i.e. 180 × 60 × 1000 = 10,800,000 ms, which fits in an int.
     */
    public static int cacheTimeoutMillis = 180 * 60 * 1000; // milliseconds

    private final static Pattern httpPattern = Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE);
    /**
     * Each label has 1–63 letters, digits or hyphens, may not start or end with a hyphen, and is
     * followed by a dot; a final label of 2–6 letters follows. For example, "news.example.com"
     * matches, while "-a.com" and "example" do not.
     */
    private final static Pattern VALID_DOMAIN_ADDRESS_REGEX =
            Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$");
    /**
     * Built on the first getRequestQueue call and reused after that.
     */
    private static RequestQueue requestQueue;

    /** The app's one Volley queue: every call shares its threads instead of starting a queue of its own. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized on the class, so two threads can't both see null and build
        // two queues. The application context is passed so the queue does not keep the caller's
        // Activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }


    @SuppressLint("RestrictedApi")
    public static String addHttpIfMissing(String url) {
        Preconditions.checkNotNull(url);
        Matcher m = httpPattern.matcher(url);
        if (!m.find()) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * The output is PNG, which is lossless, so the quality argument has no effect. Base64.DEFAULT
     * wraps the output with line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Escapes '%' and '+' characters that do not look like the start of an
     * encoded sequence, so the string can be URL-decoded afterwards.
     */
    public static String escapeStrayPercentAndPlus(String statement) {

        // A null statement throws inside the try, and the null is returned unchanged.
        try {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            int len = statement.length();
            int lookahead;
            char c, second;
            String next;
            while (i < len) {
                c = statement.charAt(i++);
                lookahead = i + 1;
                // At the end of input, next is "", so the hex test fails and a trailing '%' or '+'
                // is escaped.
                next = i < len ? Character.valueOf(statement.charAt(i)).toString() : "";
                // A space marks "past the end", so a real space two places on also escapes the
                // character; for example, "%A b" becomes "%25A b".
                second = lookahead < len ? statement.charAt(lookahead) : ' ';
                if (c == '%') {
                    // Only uppercase A–F and digits 2–9 count as a hex lead. So "%20" stays, while
                    // "%e9" becomes "%25e9" and "50% off" becomes "50%25 off".
                    if (!next.matches("[A-F2-9]") || second == ' ' || second == '%') {
                        sb.append("%25"); // STRAY %, PAD INSTEAD
                        continue;
                    }
                } else if (c == '+') {
                    // A '+' that is kept here is later turned into a space by URL-decoding; an
                    // escaped one decodes back to '+'. For example, "a+b" becomes "a%2Bb".
                    if (!next.matches("[A-F2-9]") || second == ' ' || second == '+') {
                        sb.append("%2B");
                        continue;
                    }
                }
                sb.append(c);
            }

            // Reached only when the whole loop finishes; any exception leaves the input as it was.
            statement = sb.toString();
        } catch (Exception ignored) {
        }

        return statement;
    }

    /**
     * This method can be used to escape apostrophe (') from any string
     *
     * @param raw Input string
     * @return Sanitized string
     */
    public static String escapeQuotes(String raw) {
        // For example, O'Brien becomes O''Brien, the SQL string-literal form. A null raw throws.
        return raw.replaceAll("'", "''");
    }

    /**
     * Divides by 1024 until the value drops below 1024. For example, 1536 at precision 1 gives
     * "1.5 KB", and 500 gives "500.0 bytes". The default locale picks the decimal separator.
     */
    public static String formatBytes(double bytes, int precision) {
        String units[] = new String[]{"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        int i = 0;
        for (i = 0; i < units.length; i++) {
            if (bytes < 1024) break;
            bytes = bytes / 1024;
        }
        return String.format("%." + precision + "f", bytes) + " " + units[i];
    }

    /**
     * Prefers ANDROID_ID, then the first non-null Build field in the order below, and returns its
     * 32-hex-digit md5. When the chosen value is null or empty, the raw ANDROID_ID (then null or
     * "") comes back unhashed.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = androidId;

        if (androidId != null) {
            deviceId = androidId;
        } else if (Build.MODEL != null) {
            deviceId = Build.MODEL;
        } else if (Build.BRAND != null) {
            deviceId = Build.BRAND;
        } else if (Build.MANUFACTURER != null) {
            deviceId = Build.MANUFACTURER;
        } else if (Build.DEVICE != null) {
            deviceId = Build.DEVICE;
        } else if (Build.PRODUCT != null) {
            deviceId = Build.PRODUCT;
        } else if (Build.SERIAL != null) {
            deviceId = Build.SERIAL;
        } else {
            deviceId = "";
        }

        if (deviceId == null || deviceId.equals("")) {
            return androidId;
        } else {
            return AppUtils.md5(deviceId);
        }
    }

    /**
     * The same raw value getDeviceId starts from, without hashing.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getTopLevelDomain(String url) {
        String domain = getDomain(url);
        String tld = "";

        try {
            tld = domain.substring(domain.lastIndexOf(".") + 1);
        } catch (Exception ex) {
            tld = "";
        }

        return tld;
    }

    public static String getDomain(String url) {
        String domain = "";
        try {
            URI uri = new URI(url);
            domain = uri.getHost();

            if (domain != null) {
                return domain.startsWith("www.") ? domain.substring(4) : domain;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return domain;
    }

    /**
     * Reads the int versionCode from this app's own package info; 0 if the lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    /**
     * null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    /**
     * The literal text "null" also counts as blank after trimming, so " null " is blank but "NULL"
     * is not.
     */
    public static boolean isBlank(String string) {
        return (string == null || string.trim().equals("null") ||
                string.trim().length() <= 0);
    }

    /**
     * True only when none of < > ' " / ; , . ` % appears; "" passes, and a null text throws. The
     * pattern is compiled again on every call.
     */
    public static boolean isSafeText(String text) {
        Pattern rule = Pattern.compile("^[^<>'\\\"/;,.`%]*$");
        Matcher matcher = rule.matcher(text);
        return matcher.matches();
    }

    /**
     * On API 23 and above, a missing grant returns false at once and starts the system request
     * with code 1, so the answer arrives later in the Activity's permission callback. context must
     * then be an Activity, or the cast throws. Below API 23, the grant is taken as given.
     */
    public static boolean checkStoragePermission(Context context) {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                AppUtils.logDebug("Permission is granted");
            } else {
                hasPermission = false;
                AppUtils.logDebug("Permission is revoked");
                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            hasPermission = true;
            AppUtils.logDebug("Permission is granted");
        }

        return hasPermission;
    }

    /**
     * Trims before matching Android's WEB_URL pattern; a string of only spaces reaches the matcher
     * as "".
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.equals("")) {
            return false;
        }
        url = url.trim();
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Allows 4 to 15 characters: a lowercase letter, then 3–14 lowercase letters, digits or
     * underscores. matches() needs the whole string, so "ab_1" passes while "Ab12" and "abc" fail.
     */
    public static boolean isValidUsername(String username) {
        Pattern rule = Pattern.compile("^[a-z]{1}[a-z0-9_]{3,14}");
        Matcher matcher = rule.matcher(username);
        return matcher.matches();
    }

    /**
     * A plain substring test, so the text may appear anywhere in the URL, query included.
     */
    public static boolean isAppWebPage(String url) {
        if (url.contains("appsite.example/w/")) {
            return true;
        }
        return false;
    }

    // Debug logging is disabled.
    public static void logDebug(String message) {
    }

    /**
     * Each digest byte becomes two lowercase hex digits, 32 characters in all. The word is encoded
     * in the platform default charset; "" is returned if MD5 is unavailable.
     */
    public static String md5(String word) {
        String key = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(word.getBytes());

            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(String.format("%02x", byteData[i] & 0xFF));
            }

            key = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return key;
    }

    public static boolean isNotOnionUrl(String url) {
        String host = AppUtils.getTopLevelDomain(url);

        return (!host.equals("onion"));
    }

    /**
     * Takes seconds and multiplies by 1000 for Date; for example, 60 becomes 60000 ms. Uses a
     * 12-hour clock with AM/PM, in the default locale and time zone.
     */
    public static String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mma");
        return sdf.format(date);
    }
}
