/*
 * Holds static helpers: MD5 request signing for query maps and POST bodies, a parser that tries a
 * fixed series of date formats, relative date labels built from string and plural resources, email
 * and phone validation, dp-to-pixel conversion, JSON-to-collection conversion, WebView cookie
 * clearing and drawable recolouring. getSign and signPostRequestMap both build a plain string from
 * request fields plus the app secret and hash it with md5. Each turns an md5 failure into a
 * JSONException. format_time_with_intervals uses the millisecond thresholds declared at the top
 * and falls back to format_time for locale dates.
 */
package foodie.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lordalio.Foodie.R;

import foodie.InternalConfig;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private static final long SEC_IN_MIN = 60;
    private static final long MS_IN_SEC = 1000;
    private static final long MS_IN_MIN = MS_IN_SEC * SEC_IN_MIN;
    /**
     * Millisecond thresholds for format_time_with_intervals: 150 minutes is 9,000,000, 90 minutes
     * is 5,400,000 and 55 minutes is 3,300,000.
     */
    private static final long TWO_HOUR_DIFF_END = 150 * MS_IN_MIN;
    private static final long HOUR_DIFF_END = 90 * MS_IN_MIN;
    private static final long HOUR_DIFF_START = 55 * MS_IN_MIN;
    /**
     * Evaluated left to right as 60,000 * 4 = 240,000, then / 3 = 80,000 ms, so no fraction is
     * lost.
     */
    private static final long MINUTE_DIFF = MS_IN_MIN * 4/3;
    /**
     * 40,000 ms; anything more recent reads as a moment ago.
     */
    private static final long MOMENT_DIFF = MS_IN_SEC * 40;
    /**
     * Spans six days: 1000 * 60 * 60 * 24 * 6 = 518,400,000 ms. Only times closer than this get
     * today, yesterday or tomorrow style labels.
     */
    private static final long MS_IN_WEEK = MS_IN_SEC * 60 * 60 * 24 * 6;

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset. It returns null if the digest is unavailable, and both signing methods turn that
     * null into a JSONException.
     */
    public static String md5(final String str) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            return null;
        }
        digest.update(str.getBytes());

        byte[] bytes = digest.digest();

        String output = new String();
        for (int i = 0; i < bytes.length; i++) {
            // %02x zero-pads and prints a negative byte as its unsigned value (byte -1 becomes
            // "ff"), so every byte adds exactly two characters.
            output += String.format("%02x", bytes[i]);
        }

        return output;
    }

    public static void openBrowserWithUrl(Activity activity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(i);
    }

    public static String getDeviceLanguageWithFallback(Context context) {
        // Only the language code is compared, e.g. "fi" is returned if it is in the supported
        // list. Otherwise the language of the configured default locale is returned.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        boolean found = false;
        List<String> languages = InternalConfig.Companion.getSupportedLanguages();

        for (int i = 0; i < languages.size(); i++) {
            if (language.contentEquals(languages.get(i)))
                found = true;
        }

        if (found)
            return language;
        else
            return InternalConfig.Companion.getLocale().getLanguage();
    }

    /**
     * Signs as md5(last endpoint segment + each key and value in sorted key order + appSecret).
     * For example, "api/recipes/" with {trId=7, q=milk, appSecret=S} gives the base
     * "recipesqmilktrId7S". Both trId and appSecret must be present, or a JSONException is thrown.
     */
    public static String getSign(String endpoint, HashMap<String, String> queryParams)
            throws JSONException {

        if (!queryParams.containsKey("trId") || !queryParams.containsKey("appSecret")) {
            throw new JSONException("Missing parameters for signing.");
        }

        // A trailing slash is dropped first, so the last real path segment is kept rather than an
        // empty string.
        if (endpoint.endsWith("/"))
            endpoint = endpoint.substring(0, endpoint.length() - 1);

        if (endpoint.lastIndexOf('/') != -1)
            endpoint = endpoint.substring(endpoint.lastIndexOf('/') + 1);

        StringBuilder builder = new StringBuilder();
        builder.append(endpoint);
        String appsecret = queryParams.get("appSecret");
        // appSecret is removed from the caller's map itself. It is absent from that map after this
        // call and never appears among the sorted pairs.
        queryParams.remove("appSecret");

        ArrayList<String> keyValues = new ArrayList<>();
        for (String key : queryParams.keySet()) {
            keyValues.add(key);
        }

        // Natural String order is case-sensitive, so uppercase keys sort before lowercase ones.
        Collections.sort(keyValues);
        for (String key : keyValues) {
            builder.append(key);
            builder.append(queryParams.get(key));
        }

        String base = builder.append(appsecret).toString();
        String sign = md5(base);
        if (sign == null) {
            throw new JSONException("Could not sign a request.");
        }
        return sign;
    }

    /**
     * Tries a fixed sequence of formats and returns the first that parses. It returns null for
     * null input or when all fail. The literal-Z, comma and date-only formats are read as UTC; the
     * dotted and plain forms need a trailing offset or " UTC".
     */
    public static Date parse_time(String time) {
        SimpleDateFormat format;
        Locale US = new Locale("US");
        if (time == null) {
            return null;
        }

        String fmt = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        format = new SimpleDateFormat(fmt, US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        TimeZone hr = TimeZone.getTimeZone("Europe/Helsinki");
        // Sets the process-wide default time zone on every non-null call. This affects later
        // formatters created without an explicit zone, such as those in format_date and
        // getCurrentDate.
        TimeZone.setDefault(hr);
        boolean success;

        Date parseTime = null;
        try {
            // parse(String) accepts a matching prefix and ignores trailing text, which is why the
            // formats ending in a literal Z are tried before the looser ones.
            parseTime = format.parse(time);
        } catch (ParseException ex) {
            // try the next one
        }
        if (parseTime != null) {
            return parseTime;
        }

        // 2016-05-13T19:00:00,000
        fmt = "yyyy-MM-dd'T'HH:mm:ss,SSS";
        format = new SimpleDateFormat(fmt, US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        parseTime = null;
        try {
            parseTime = format.parse(time);
        } catch (ParseException ex) {
            // try the next one
        }
        if (parseTime != null) {
            return parseTime;
        }

        fmt = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        format = new SimpleDateFormat(fmt, US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        parseTime = null;
        try {
            parseTime = format.parse(time);
        } catch (ParseException ex) {
            // try the next one
        }
        if (parseTime != null) {
            return parseTime;
        }

        // Probes with a ParsePosition to see where a date-time with milliseconds ends, trying a
        // space instead of T if the first pattern fails. Example: "2016-05-13T19:00:00.000+03:00"
        // fails the three formats above and stops here at index 23. It leaves "+03:00" and is
        // reparsed in GMT+03:00, giving 16:00 UTC.
        fmt = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        format = new SimpleDateFormat(fmt, US);
        success = true;
        ParsePosition pos = new ParsePosition(0);
        format.parse(time, pos);
        if (pos.getErrorIndex() != -1) {
            fmt = "yyyy-MM-dd HH:mm:ss.SSS";
            format = new SimpleDateFormat(fmt, US);
            pos = new ParsePosition(0);
            format.parse(time, pos);
            if (pos.getErrorIndex() != -1) {
                success = false;
            }
        }

        if (success) {
            // remaining text is a zone offset such as "+03:00" or " UTC"
            String token = time.substring(pos.getIndex());
            TimeZone tz = null;
            // Only a six-character remainder such as "+03:00", or exactly " UTC", selects a zone.
            // Any other remainder leaves tz and parseTime null, so the next stage runs.
            if (token.length() == 6) {
                tz = TimeZone.getTimeZone("GMT" + token);
            } else if (token.equals(" UTC")) {
                tz = TimeZone.getTimeZone("UTC");
            }
            if (tz != null) {
                format.setTimeZone(tz);
                try {
                    parseTime = format.parse(time);
                } catch (ParseException ex) {
                    // try the next one
                    parseTime = null;
                }
            }
        }

        if (parseTime != null) {
            return parseTime;
        }

       // 2016-06-14T16:14:37
        fmt = "yyyy-MM-dd'T'HH:mm:ss";
        // Same probe-then-offset logic for strings without milliseconds. For "2016-06-14 16:14:37
        // UTC", the T pattern fails, the space pattern stops at index 19 and " UTC" selects UTC.
        format = new SimpleDateFormat(fmt, US);
        success = true;
        pos = new ParsePosition(0);
        format.parse(time, pos);
        if (pos.getErrorIndex() != -1) {
            fmt = "yyyy-MM-dd HH:mm:ss";
            format = new SimpleDateFormat(fmt, US);
            pos = new ParsePosition(0);
            format.parse(time, pos);
            if (pos.getErrorIndex() != -1) {
                success = false;
            }
        }

        if (success) {
            String token = time.substring(pos.getIndex());
            TimeZone tz = null;
            if (token.length() == 6) {
                tz = TimeZone.getTimeZone("GMT" + token);
            } else if (token.equals(" UTC")) {
                tz = TimeZone.getTimeZone("UTC");
            }
            if (tz != null) {
                format.setTimeZone(tz);
                try {
                    parseTime = format.parse(time);
                } catch (ParseException ex) {
                    // try the next one
                    parseTime = null;
                }
            }
        }

        if (parseTime != null) {
            return parseTime;
        }

        // Last stage: a plain date is read as midnight UTC. If this fails too, parseTime stays
        // null and null is returned.
        fmt = "yyyy-MM-dd";
        format = new SimpleDateFormat(fmt, US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            parseTime = format.parse(time);
        } catch (ParseException ex) {
        }
        return parseTime;
    }

    public static String format_date(Date date, String fmtstr) {
        // Uses the default locale and time zone, so the same Date can print differently on
        // differently configured devices.
        SimpleDateFormat format = new SimpleDateFormat(fmtstr);
        return format.format(date);
    }

    public static String format_time(Date time, boolean needs_date, boolean needs_time) {
        DateFormat format;
        // Dates use the locale's LONG style and times its SHORT style; asking for neither yields
        // an empty string.
        if (needs_date && needs_time) {
            format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        } else if (needs_time) {
            format = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else if (needs_date) {
            format = DateFormat.getDateInstance(DateFormat.LONG);
        } else {
            return "";
        }
        return format.format(time);
    }

    /**
     * Past times up to 150 minutes get a moment, minute or hour phrase and return at once. Other
     * times within six days may get today, yesterday, tomorrow or the two-day names, and the rest
     * get the long date. The short time is appended when needs_time is set.
     */
    public static String format_time_with_intervals(
            Context context, Date time, boolean only_dates, boolean needs_time) {
        String retval = "";

        Date now_time = new Date();
        long now = now_time.getTime();
        long delta = now - time.getTime();

        // allow only non-negative durations, set delta to something positive
        // if we allow only in the future
        if (delta < 0 && !only_dates) {
            // Future times are treated as 39,999 ms ago, which lands in the moment-ago case,
            // unless only_dates is set. Only with only_dates do future times reach the future
            // branch; a delta of exactly 0 also goes there and reads today.
            delta = MOMENT_DIFF - 1;
        }

        /* returns information if event has already passed or will occur in the future */
        /* NOTE: The values '0' and 'getDay()' just use weekday number instead of 1 - 7. */

        // check if it's past event
        if (delta > 0) {

            if (delta < MOMENT_DIFF) {
                // less than ~ 40 seconds
                return context.getResources().getString(R.string.moment_ago);
            } else if (delta < MINUTE_DIFF) {
                // less than a 1 and 1/3 minutes
                int min = 1;
                return String.format(context.getResources().getQuantityString(
                        R.plurals.minutes_ago, min), min);
            } else if (delta < HOUR_DIFF_START) {
                // less than 55 minutes
                int minutes = (int) (delta / MS_IN_MIN);
                // Whole minutes, truncated: a delta of 630,000 ms (10.5 minutes) shows 10.
                return String.format(context.getResources().getQuantityString(
                        R.plurals.minutes_ago, minutes), minutes);
            } else if (delta < HOUR_DIFF_END) {
                // less than 90 minutes
                int hours = 1;
                return String.format(context.getResources().getQuantityString(
                        R.plurals.hours_ago, hours), hours);
            } else if (delta < TWO_HOUR_DIFF_END) {
                // less than 150 minutes
                int hours = 2;
                return String.format(context.getResources().getQuantityString(
                        R.plurals.hours_ago, hours), hours);
            } else {
                int nowWeekday = now_time.getDay();
                // Weekday difference with wrap-around. With now on Monday (1) and time on Saturday
                // (6), 1 + 7 - 6 = 2, the day before yesterday. Date.getDay counts Sunday as 0, in
                // the default time zone.
                int day_diff = (nowWeekday < time.getDay() ? nowWeekday + 7 : nowWeekday) - time.getDay();

                // A time exactly seven days back also has day_diff 0; the six-day limit keeps it
                // from reading as today and leaves it to the long date.
                if (delta < MS_IN_WEEK) {
                    if (day_diff == 0)
                        retval = context.getResources().getString(R.string.today);
                    else if (day_diff == 1)
                        retval = context.getResources().getString(R.string.yesterday);
                    else if (day_diff == 2)
                        retval = context.getResources().getString(R.string.day_before_yesterday);
                }
            }

            // future events
        } else {
            delta = -delta;
            int timeWeekday = time.getDay();
            // Mirror of the past case: now Saturday (6) and time Monday (1) gives 1 + 7 - 6 = 2,
            // the day after tomorrow.
            int day_diff = (timeWeekday < now_time.getDay() ? timeWeekday + 7 : timeWeekday) - now_time.getDay();

            if (delta < MS_IN_WEEK) {
                if (day_diff == 0)
                    retval = context.getResources().getString(R.string.today);
                else if (day_diff == 1)
                    retval = context.getResources().getString(R.string.tomorrow);
                else if (day_diff == 2)
                    retval = context.getResources().getString(R.string.day_after_tomorrow);
            }
        }

        // Any time without a day label falls back to the long locale date.
        if (retval.equals(""))
            retval = format_time(time, true, false);

        // Only the day-label and long-date paths reach this point; the minute and hour phrases
        // returned earlier never get a time appended.
        if (needs_time) {
            retval += " ";
            retval += format_time(time, false, true);
        }

        return retval;
    }

    public static Long trId() {
        // A new SecureRandom is created on each call, and Math.abs is applied to its next long.
        Random randomGenerator = new SecureRandom();
        return Math.abs(randomGenerator.nextLong());
    }

    /**
     * Null gives false; otherwise the whole sequence, not just part of it, must match the platform
     * email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Null gives false; otherwise the whole sequence must match the platform phone pattern.
     */
    public static boolean isValidNumber(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int DEFAULT_DENSITY = 160;
        // Scales by the density bucket relative to 160 dpi: at 480 dpi, 10 dp gives 10 * 3 = 30
        // px, returned unrounded.
        return dp * ((float) metrics.densityDpi / DEFAULT_DENSITY);
    }

    /**
     * Converts one JSONObject level into String pairs. Nested arrays and objects are converted
     * recursively and then dropped, as are numbers, booleans and JSON null, because only String
     * values are put in the map.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            if (value instanceof String) {
                map.put(key, (String)value);
            }
        }
        return map;
    }

    /**
     * Unlike toMap, every element is kept: nested arrays become lists, and nested objects become
     * maps holding only their String values.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {

            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static void clearCookies(Context context) {
        // remove all WebView cookies
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Signs as md5(trId + skey + appSecret) in that order, e.g. trId 42, skey "abc" and appSecret
     * "S" give md5("42abcS"). All three fields must be present, or a JSONException is thrown.
     */
    public static String signPostRequestMap(JSONObject postBody) throws JSONException {
        if (!postBody.has("skey") || !postBody.has("trId") || !postBody.has("appSecret")) {
            throw new JSONException("Missing parameters for signing.");
        }

        StringBuilder builder = new StringBuilder();

        String trId = String.valueOf(postBody.get("trId"));
        String skey = String.valueOf(postBody.get("skey"));
        String appsecret = String.valueOf(postBody.get("appSecret"));
        // appSecret is removed from the body object passed in, so after signing that object no
        // longer contains it.
        postBody.remove("appSecret");

        builder.append(trId);
        builder.append(skey);
        builder.append(appsecret);

        String base = builder.toString();
        String sign = md5(base);
        if (sign == null) {
            throw new JSONException("Could not sign a request.");
        }


        return sign;
    }

    public static String getFormattedChainName(String chainName) {
        // Turns a chain name into a lowercase key: hyphens become underscores, apostrophes and
        // spaces vanish and lowercase ä becomes a. For example, "Fresh-Mart's Kauppa" becomes
        // "fresh_martskauppa".
        return chainName.replace("-", "_").replace("'", "").replace("ä", "a").replace(" ", "").toLowerCase();
    }

    public static String getCurrentDate() {
        // Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        return df.format(c.getTime());
    }

    public static String getOneMonthFromNow() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        // Calendar.add clamps to the last day of a shorter month, so 31 January becomes the end of
        // February.
        c.add(Calendar.MONTH, 1);
        return df.format(c.getTime());
    }

    /**
     * Returns the full weekday name in the device locale, e.g. "2016-05-13" gives "Friday" in
     * English.
     */
    public static String getDayName(String date) {
        // Date format of the date in the String
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = null;

        try {
            tempDate = inFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat outFormat;
        outFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        return outFormat.format(tempDate);
    }

    public static Drawable changeDrawableStroke(Drawable drawable, int color) {
        // The drawable must be a GradientDrawable, or the cast throws ClassCastException. It is
        // changed in place and the same object is returned, with a stroke 2 pixels wide.
        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
        gradientDrawable.setStroke(2, color);
        return gradientDrawable;
    }

    public static Drawable changeDrawableSolid(Drawable drawable, int color) {
        // Fill and the 2-pixel stroke get the same colour, so the border blends into the fill.
        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
        gradientDrawable.setStroke(2, color);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static Drawable changeDrawableColor(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colours, tinting the whole shape with
        // one colour; the drawable is changed in place.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        drawable.setColorFilter(porterDuffColorFilter);
        return drawable;
    }

    public static int convertDpToPx(Context context, int dp) {
        // Unlike convertDpToPixel, this uses xdpi, the measured horizontal density, and rounds:
        // with xdpi 320, 8 dp gives round(8 * 2) = 16 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static String getDisplayableDateString(String dateTimeStr) {
        if (dateTimeStr != null) {
            try {
                // Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed, in the default
                // time zone, so milliseconds and offsets are ignored. A shorter string or a parse
                // error is caught and yields an empty string, as does null.
                Date date = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(dateTimeStr.substring(0,19));
                return (new SimpleDateFormat(InternalConfig.Companion.getDATE_FORMAT(), InternalConfig.Companion.getLocale())).format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }
}
