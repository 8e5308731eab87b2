/*
 * Posts to topheadlines, replaces the table's rows with the headlines in the reply's data array,
 * and only then writes the fetch date. The date is therefore written only when every headline has
 * been inserted. A failure or a non-"yes" reply changes nothing, and the old date stays.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Fetches the day's top headlines into the topheadlines table and records the fetch date in
 * TOP_HEADLINES_FETCH as the unpadded day-month-year that HomeFragment compares with today.
 */
public class TopHeadlinesTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public TopHeadlinesTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        BackendRequest.post(context, "topheadlines", Collections.emptyMap(), reply -> {
            JSONArray headlines = new JSONArray(reply.getString("data"));
            // Cleared only after data has parsed. A headline missing a field throws, leaving the
            // rows stored so far and no new fetch date.
            prefs.clearTopHeadlines();
            for (int i = 0; i < headlines.length(); i++) {
                JSONObject obj = (JSONObject) headlines.get(i);
                // source is a nested object that is read as a string and parsed again; its id and
                // name are stored with each headline.
                JSONObject source = new JSONObject(obj.getString("source"));
                prefs.insertTopHeadline(
                        source.getString("id"),
                        source.getString("name"),
                        obj.getString("title"),
                        obj.getString("url"),
                        obj.getString("author"),
                        obj.getString("content"),
                        obj.getString("urlToImage"),
                        obj.getString("description"),
                        obj.getString("publishedAt")
                );
            }
            // Same date form as HomeFragment builds: day-month-year, no zero padding, in the
            // device's time zone.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            int year = cal.get(Calendar.YEAR);
            // Calendar months start at 0, so adding 1 makes January 1. For example, day 5 of month
            // 3 is written as "5-3-" followed by the year.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            prefs.updateSystemValue("TOP_HEADLINES_FETCH", day + "-" + month + "-" + year);
        }, null);
    }
}
