/*
 * Stores a browser's local data in one SQLite database: settings, tabs, history, bookmarks,
 * downloads, ad and window events, news headlines, top sites and ads. Settings live as code/value
 * rows in the system table, and other writes read them back, so tab saving and history status
 * depend on them. The event tables work as a send queue: rows are inserted with analytics_sent 0,
 * read unsent oldest first, marked sent with a time, then purged. Many writers re-run their
 * table's CREATE TABLE IF NOT EXISTS first, and the time columns this class fills hold Unix
 * seconds.
 */
package in.torririx.yagi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.h0.AdSlot;
import in.torririx.yagi.h0.Article;
import in.torririx.yagi.h0.Campaign;
import in.torririx.yagi.h0.Creative;
import in.torririx.yagi.h0.ItemDetails;
import in.torririx.yagi.h0.KeyValue;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.h0.ProductInfo;
import in.torririx.yagi.h0.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate on first open, and calls onUpgrade or
 * onDowngrade whenever the stored version differs from the one passed in the constructor.
 */
public class YagiDatabaseHelper extends SQLiteOpenHelper {

    public YagiDatabaseHelper(Context context) {
        // Opens the database file named "YAGI" with the default cursor factory at schema version
        // 14. Changing the number makes the framework call onUpgrade or onDowngrade on the next
        // open, and both of those only re-run onCreate.
        super(context, "YAGI", null, 14);
    }

    /*
     * Create tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each statement uses IF NOT EXISTS, so running onCreate on a database that already has
        // these tables adds only the missing ones and leaves existing columns and rows unchanged.
        // A column added to one of these statements therefore never reaches a table that already
        // exists. The system table uses a plain INTEGER PRIMARY KEY, so SQLite assigns its ids
        // without AUTOINCREMENT.
        db.execSQL("CREATE TABLE IF NOT EXISTS system(id INTEGER PRIMARY KEY,code VARCHAR,avp VARCHAR,value VARCHAR,status INTEGER,time DATETIME)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar, custom_title varchar, url varchar, favicon text, status int, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar, url varchar, favicon text, status int DEFAULT 1, ghostmode int default 0, window int default 0, ip varchar, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tab (id INTEGER PRIMARY KEY AUTOINCREMENT, tag varchar(100), title varchar(255), url varchar(255), favicon text, source text, status int DEFAULT 1, ghostmode int default 0, close_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY AUTOINCREMENT, filename varchar(255), location varchar(255), source_website varchar(255), mimetype varchar(100), size int DEFAULT 0, status int DEFAULT 1, ghostmode int default 0, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ghostmode (id INTEGER PRIMARY KEY AUTOINCREMENT, uid varchar, action_start_time datetime, action_end_time datetime, millisecond_taken int default 0, status int DEFAULT 1, ghostmode int default 0, ip varchar, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS adaction (id INTEGER PRIMARY KEY AUTOINCREMENT, provider varchar, ad_id varchar, ad_action varchar, ad_type varchar, ad_extra varchar, status int DEFAULT 1, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS topheadlines (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id varchar, source_name varchar, title varchar, url varchar, author varchar, content varchar, url_to_image varchar, description varchar, published_at varchar, fetched_at varchar, status int DEFAULT 1, extra varchar, time datetime)");
        // category_id is UNIQUE, so a second insert with the same category id fails in
        // insertWindowCategory instead of adding a duplicate row.
        db.execSQL("CREATE TABLE IF NOT EXISTS window_category (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id int default 0 unique, category_name varchar, category_description varchar, category_avatar varchar, category_poster varchar, category_level varchar, category_followers int default 0, category_priority int default 0, status int DEFAULT 1, update_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS window_push (id INTEGER PRIMARY KEY AUTOINCREMENT, window_url varchar(1000), window_title varchar(1000), status int DEFAULT 1, ghostmode int default 0, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS window_click (id INTEGER PRIMARY KEY AUTOINCREMENT, username varchar, window_id int default 0, category_id int default 0, category_level varchar, ghostmode int default 0, status int DEFAULT 1, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS topsites (id INTEGER PRIMARY KEY AUTOINCREMENT, site_code varchar(100), site_title varchar(255), site_icon varchar(255), site_url varchar(1000), priority int DEFAULT 1, status int DEFAULT 1, time datetime)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ads (id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id int default 0, type varchar(25), label varchar(25), label_color varchar(25), icon varchar(500), title varchar(255), video varchar(255), content_provider varchar(255), image varchar(500), action_type varchar(100), action_text varchar(100), action_button varchar(50), link varchar(500), message varchar(500), status int DEFAULT 1, time datetime)");
    }

    /**
     * Overrides the framework default, which throws on a downgrade. Installing an older build
     * therefore keeps the existing data and only creates tables that are missing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.logDebug("on downgrade");
        onCreate(db);
    }

    /**
     * No data migration happens on upgrade: existing tables and their rows stay as they are, and
     * only tables missing from the file get created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * The code is bound as a parameter, while the value is quote-escaped and spliced into the SQL
     * text. Only an existing row is changed: if no row has this code, nothing is written and the
     * method still returns true, so saveSystemSetting has to have inserted the code first.
     */
    public boolean updateSystemValue(String code, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE system SET value = '" + AppUtils.escapeQuotes(value) + "' WHERE code = ?", new Object[]{code});
        return true;
    }

    /**
     * Inserts only when the code is absent, so calling it again with a new value keeps the old
     * stored value; updateSystemValue is what changes the value of an existing code. The status
     * and time columns stay null for these rows.
     */
    public void saveSystemSetting(PrefEntry data) {
        // insert values into the system table for the app
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("code", data.getCode());
        cValues.put("value", data.getValue());
        if (!hasSystemCode(data.getCode())) {
            db.insert("system", null, cValues);
        }
    }

    /**
     * Stores or refreshes a tab keyed by tag, but only while the matching restore setting is "1":
     * RESTORE_NORMALMODE_TAB for ghostmode 0 and RESTORE_GHOSTMODE_TAB for ghostmode 1. Any other
     * ghostmode value, or the setting being anything but "1", leaves the tab table untouched. Both
     * setting rows must already exist, because the result of getSystemValue is compared with
     * equals.
     */
    public void saveTab(String tag, String title, String url, String favicon, int status, int ghostmode) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Makes sure the table exists before hasTab and the insert or update run, including on
        // databases where onCreate has not produced it.
        db.execSQL("CREATE TABLE IF NOT EXISTS tab (id INTEGER PRIMARY KEY AUTOINCREMENT, tag varchar(100), title varchar(255), url varchar(255), favicon text, source text, status int DEFAULT 1, ghostmode int default 0, close_time datetime, time datetime)");

        // Seconds since the epoch, the unit that every time column written by this class holds and
        // that hasRecentWindowPush and deleteOldAdActions compare against.
        Long timestamp = System.currentTimeMillis() / 1000;

        // The escaped title is only written into the update's SQL text, which stores it unescaped;
        // the insert binds the title as it is, so readers see the same text either way.
        String newtitle = AppUtils.escapeQuotes(title);

        // TAB RESTORE LOGIC
        if (ghostmode == 0) { // NORMAL TAB
            // CHECK FOR TAB RESTORE (if on)
            if (getSystemValue("RESTORE_NORMALMODE_TAB").equals("1")) {
                // RESTORE TAB IS ON
                if (!hasTab(tag)) {
                    // First time this tag is seen, so a new row is added; its id comes from
                    // AUTOINCREMENT, and source and close_time stay null.
                    ContentValues cValues = new ContentValues();
                    cValues.put("tag", tag);
                    cValues.put("title", title);
                    cValues.put("url", url);
                    cValues.put("favicon", favicon);
                    cValues.put("status", status);
                    cValues.put("ghostmode", ghostmode);
                    cValues.put("time", timestamp);
                    db.insert("tab", null, cValues);
                } else {
                    // TAB HAS ALREADY BEEN ADDED, JUST UPDATE IT
                    db.execSQL("UPDATE tab SET title='" + newtitle + "',url=?,favicon=?,status='" + status + "',ghostmode='" + ghostmode + "',time='" + timestamp + "'  WHERE tag = ?", new Object[]{url, favicon, tag});

                }
            }
        } else if (ghostmode == 1) { // GHOST TAB
            // CHECK FOR TAB RESTORE (if on)
            if (getSystemValue("RESTORE_GHOSTMODE_TAB").equals("1")) {
                // RESTORE GHOSTMODE TAB IS ON
                if (!hasTab(tag)) {
                    // Same insert as the normal-mode branch. The stored ghostmode of 1 is what
                    // lets readers of getActiveTabs tell the two kinds of tab apart through the
                    // KeyValue type field.
                    ContentValues cValues = new ContentValues();
                    cValues.put("tag", tag);
                    cValues.put("title", title);
                    cValues.put("url", url);
                    cValues.put("favicon", favicon);
                    cValues.put("status", status);
                    cValues.put("ghostmode", ghostmode);
                    cValues.put("time", timestamp);
                    db.insert("tab", null, cValues);
                } else {
                    // TAB HAS ALREADY BEEN ADDED, JUST UPDATE IT
                    db.execSQL("UPDATE tab SET title='" + newtitle + "',url=?,favicon=?,status='" + status + "',ghostmode='" + ghostmode + "',time='" + timestamp + "'  WHERE tag = ?", new Object[]{url, favicon, tag});
                }
            }
        }


    }

    /**
     * Opens a ghost-mode session row. action_start_time and time get the same second, and
     * action_end_time stays null until updateGhostModeRecord runs for this uid. Status 1 and
     * analytics_sent 0 come from the column defaults.
     */
    public void insertGhostModeRecord(String uid, int millisecond_taken, String ip) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS ghostmode (id INTEGER PRIMARY KEY AUTOINCREMENT, uid varchar, action_start_time datetime, action_end_time datetime, millisecond_taken int default 0, status int DEFAULT 1, ghostmode int default 0, ip varchar, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");

        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("uid", uid);
        cValues.put("action_start_time", timestamp);
        cValues.put("millisecond_taken", millisecond_taken);
        cValues.put("ip", ip);
        cValues.put("time", timestamp);
        db.insert("ghostmode", null, cValues);
    }

    /**
     * Closes the session by uid: action_end_time is set to now, and millisecond_taken and status
     * are overwritten. Every row sharing the uid is updated, and nothing happens if none matches.
     */
    public void updateGhostModeRecord(String uid, int millisecond_taken, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE ghostmode SET action_end_time='" + System.currentTimeMillis() / 1000 + "', millisecond_taken='" + millisecond_taken + "', status='" + status + "' WHERE uid = ?", new Object[]{uid});
    }

    public void insertHistory(String title, String url, String favicon, int status, int ghostmode, int window, String ip) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar, url varchar, favicon text, status int DEFAULT 1, ghostmode int default 0, window int default 0, ip varchar, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        // Check if url is a file or not
        if (url.indexOf("file:///") == -1) {
            // not a local file
            Long timestamp = System.currentTimeMillis() / 1000;

            /*
             * int status 1=active,0=request_to_delete_history_analytics_sent,
             * 2=delete_immediately_analytics_sent - depending on the settings
             * for SAVE_NORMALMODE_HISTORY and SAVE_GHOSTMODE_HISTORY
             */
            if (ghostmode == 0) { // Not a ghost mode history
                // Example: status 1 is passed and the setting is "0", so the row is stored with
                // status 2. getActiveHistory skips that row, getUnsentHistory still returns it,
                // and deleteSentHistory removes it once markHistorySent has run.
                if (getSystemValue("SAVE_NORMALMODE_HISTORY").equals("0")) {
                    // SAVE SETTING FOR NORMALMODE HISTORY IS OFF. SO, NOT SAVING THIS HISTORY. MARKING IT AS TO DELETE IMMEDIATELY.
                    status = 2;
                }
            } else if (ghostmode == 1) { // From ghost mode
                // Same rule for ghost mode. A ghostmode value other than 0 or 1 keeps the caller's
                // status as given.
                if (getSystemValue("SAVE_GHOSTMODE_HISTORY").equals("0")) {
                    // SAVE SETTING FOR GHOSTMODE HISTORY IS OFF. SO, NOT SAVING THIS HISTORY. MARKING IT AS TO DELETE IMMEDIATELY.
                    status = 2;
                }
            }

            // The row is written even with status 2; the status only controls whether it shows as
            // active and when it can be purged after being sent.
            ContentValues cValues = new ContentValues();
            cValues.put("title", title);
            cValues.put("url", url);
            cValues.put("favicon", favicon);
            cValues.put("status", status);
            cValues.put("ghostmode", ghostmode);
            cValues.put("window", window);
            cValues.put("ip", ip);
            cValues.put("time", timestamp);
            db.insert("history", null, cValues);
        }

    }

    /**
     * Queues an ad event. analytics_sent defaults to 0, so getUnsentAdActions returns the row
     * until markAdActionSent is called, and getRecentAdClicks reads it when ad_action is "click".
     */
    public void insertAdAction(String provider, String ad_id, String ad_action, String ad_type, String ad_extra) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS adaction (id INTEGER PRIMARY KEY AUTOINCREMENT, provider varchar, ad_id varchar, ad_action varchar, ad_type varchar, ad_extra varchar, status int DEFAULT 1, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");

        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("provider", provider);
        cValues.put("ad_id", ad_id);
        cValues.put("ad_action", ad_action);
        cValues.put("ad_type", ad_type);
        cValues.put("ad_extra", ad_extra);
        cValues.put("time", timestamp);
        db.insert("adaction", null, cValues);
    }

    /**
     * Stores one headline with the fetch day in a text column. clearTopHeadlines empties the
     * table, so rows accumulate only between clears.
     */
    public void insertTopHeadline(String source_id, String source_name, String title, String url, String author, String content, String url_to_image, String description, String published_at) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS topheadlines (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id varchar, source_name varchar, title varchar, url varchar, author varchar, content varchar, url_to_image varchar, description varchar, published_at varchar, fetched_at varchar, status int DEFAULT 1, extra varchar, time datetime)");
        Long timestamp = System.currentTimeMillis() / 1000;

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1. Day and month are not zero-padded, so day 5
        // of the third month gives "5-3-" followed by the year.
        int month = cal.get(Calendar.MONTH) + 1; //Note: zero based!
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String calformat = day + "-" + month + "-" + year;

        ContentValues cValues = new ContentValues();
        cValues.put("source_id", source_id);
        cValues.put("source_name", source_name);
        cValues.put("title", title);
        cValues.put("url", url);
        cValues.put("author", author);
        cValues.put("content", content);
        cValues.put("url_to_image", url_to_image);
        cValues.put("description", description);
        cValues.put("published_at", published_at);
        cValues.put("fetched_at", calformat);
        cValues.put("time", timestamp);
        db.insert("topheadlines", null, cValues);

    }

    /**
     * Adds an ad row that getAds returns, newest first, while its status keeps its default of 1.
     */
    public void insertAd(int ad_id, String type, String label, String label_color, String icon, String title, String video, String content_provider, String image, String action_type, String action_text, String action_button, String link, String message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS ads (id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id int default 0, type varchar(25), label varchar(25), label_color varchar(25), icon varchar(500), title varchar(255), video varchar(255), content_provider varchar(255), image varchar(500), action_type varchar(100), action_text varchar(100), action_button varchar(50), link varchar(500), message varchar(500), status int DEFAULT 1, time datetime)");

        // get current timestamp
        Long timestamp = System.currentTimeMillis() / 1000;

        ContentValues cValues = new ContentValues();
        cValues.put("ad_id", ad_id);
        cValues.put("type", type);
        cValues.put("label", label);
        cValues.put("label_color", label_color);
        cValues.put("icon", icon);
        cValues.put("title", title);
        cValues.put("video", video);
        cValues.put("content_provider", content_provider);
        cValues.put("image", image);
        cValues.put("action_type", action_type);
        cValues.put("action_text", action_text);
        cValues.put("action_button", action_button);
        cValues.put("link", link);
        cValues.put("message", message);
        cValues.put("time", timestamp);
        db.insert("ads", null, cValues);
        // The helper's connection is closed here; the next getWritableDatabase or
        // getReadableDatabase call on this helper opens it again.
        db.close();
    }

    /**
     * Adds a download row. Status defaults to 1, which is the value getDownloads filters on, and
     * size is stored as an int.
     */
    public void insertDownload(String filename, String location, String source_website, String mimetype, int size, int ghostmode) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS download (id INTEGER PRIMARY KEY AUTOINCREMENT, filename varchar(255), location varchar(255), source_website varchar(255), mimetype varchar(100), size int DEFAULT 0, status int DEFAULT 1, ghostmode int default 0, time datetime)");

        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();

        cValues.put("filename", filename);
        cValues.put("location", location);
        cValues.put("source_website", source_website);
        cValues.put("mimetype", mimetype);
        cValues.put("size", size);
        cValues.put("ghostmode", ghostmode);
        cValues.put("time", timestamp);
        db.insert("download", null, cValues);
    }

    /**
     * Logs a pushed window URL with the current second, so hasRecentWindowPush can later tell
     * whether the same URL was pushed within a given number of seconds.
     */
    public void insertWindowPush(String url, String title, int ghostmode) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS window_push (id INTEGER PRIMARY KEY AUTOINCREMENT, window_url varchar(1000), window_title varchar(1000), status int DEFAULT 1, ghostmode int default 0, time datetime)");
        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("window_url", url);
        cValues.put("window_title", title);
        cValues.put("ghostmode", ghostmode);
        cValues.put("time", timestamp);
        db.insert("window_push", null, cValues);
    }

    /**
     * update_time and time receive the same second on insert. Because category_id is UNIQUE,
     * SQLiteDatabase.insert returns -1 for a repeated id instead of throwing, and the existing row
     * stays as it was. To replace a category, delete it with deleteWindowCategory first.
     */
    public void insertWindowCategory(int categoryId, String name, String description, String avatar, String poster, String level, int followers, int priority) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS window_category (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id int default 0 unique, category_name varchar, category_description varchar, category_avatar varchar, category_poster varchar, category_level varchar, category_followers int default 0, category_priority int default 0, status int DEFAULT 1, update_time datetime, time datetime)");

        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("category_id", categoryId);
        cValues.put("category_name", name);
        cValues.put("category_description", description);
        cValues.put("category_avatar", avatar);
        cValues.put("category_poster", poster);
        cValues.put("category_level", level);
        cValues.put("category_followers", followers);
        cValues.put("category_priority", priority);
        cValues.put("update_time", timestamp);
        cValues.put("time", timestamp);
        db.insert("window_category", null, cValues);
    }

    /**
     * Queues a window click for sending. analytics_sent defaults to 0, so getUnsentWindowClicks
     * picks the row up; the connection is closed after the insert.
     */
    public void insertWindowClick(String username, int window_id, int category_id, String category_level, int ghostmode) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS window_click (id INTEGER PRIMARY KEY AUTOINCREMENT, username varchar, window_id int default 0, category_id int default 0, category_level varchar, ghostmode int default 0, status int DEFAULT 1, analytics_sent int default 0, analytics_sent_time datetime, time datetime)");
        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("username", username);
        cValues.put("window_id", window_id);
        cValues.put("category_id", category_id);
        cValues.put("category_level", category_level);
        cValues.put("ghostmode", ghostmode);
        cValues.put("time", timestamp);
        db.insert("window_click", null, cValues);
        db.close();
    }

    /**
     * Adds a bookmark only when no row has exactly this URL. hasBookmarkUrl also creates the table
     * if it is missing, so the table exists by the time the insert runs. Status is left null,
     * which does not matter to getBookmarks because it filters on nothing.
     */
    public void insertBookmark(String title, String custom_title, String url, String favicon) {
        SQLiteDatabase db = this.getWritableDatabase();

        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("title", title);
        cValues.put("custom_title", custom_title);
        cValues.put("url", url);
        cValues.put("favicon", favicon);
        cValues.put("time", timestamp);

        if (!hasBookmarkUrl(url)) {
            db.insert("bookmark", null, cValues);
        }

    }

    // delete data
    public void deleteBookmark(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // hasBookmarkId also creates the bookmark table when it is missing, so the delete does not
        // run against an absent table; an unknown id deletes nothing.
        if (hasBookmarkId(id)) {
            db.delete("bookmark", "id = '" + id + "'", null);
        }
    }

    /**
     * Replaces title, custom_title and url of the row with this id; favicon and time keep their
     * stored values. Returns true whether or not a row matched.
     */
    public boolean updateBookmark(int id, String title, String custom_title, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE bookmark SET title=?, custom_title=?, url=? WHERE id = '" + id + "'", new Object[]{title, custom_title, url});
        return true;
    }

    /**
     * Removes only the database row for this id; no file on disk is touched here.
     */
    public void deleteDownload(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("download", "id = '" + id + "'", null);
    }

    /**
     * Deletes every row carrying this tag, so a tag stored more than once goes away in one call.
     */
    public void deleteTab(String tab) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("tab", "tag = ?", new String[]{String.valueOf(tab)});
    }

    /**
     * Marks one ghost-mode row as delivered at the current second. getUnsentGhostModes then skips
     * the row, and clearGhostModeSent can delete it.
     */
    public void markGhostModeSent(int ghostmode_row_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE ghostmode SET analytics_sent='1', analytics_sent_time='" + System.currentTimeMillis() / 1000 + "'  WHERE id = '" + ghostmode_row_id + "'");
    }

    /**
     * Logs the row id before the update, then closes the connection once the row is marked.
     */
    public void markWindowClickSent(int row_id) {
        AppUtils.logDebug(" mark id called " + Integer.toString(row_id));
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE window_click SET analytics_sent='1', analytics_sent_time='" + System.currentTimeMillis() / 1000 + "'  WHERE id = '" + row_id + "'");
        db.close();
    }

    /**
     * After this runs, getUnsentHistory skips the row; deleteSentHistory removes it only once its
     * status is also 0 or 2.
     */
    public void markHistorySent(int history_row_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE history SET analytics_sent='1', analytics_sent_time='" + System.currentTimeMillis() / 1000 + "'  WHERE id = '" + history_row_id + "'");
    }

    /**
     * Sent rows drop out of getUnsentAdActions and become eligible for deleteOldAdActions once
     * their insert time is more than three days old.
     */
    public void markAdActionSent(int row_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE adaction SET analytics_sent='1', analytics_sent_time='" + System.currentTimeMillis() / 1000 + "'  WHERE id = '" + row_id + "'");
    }

    /**
     * Status 0 hides the row from getActiveHistory. The row stays in the table until it is sent
     * and then purged by deleteSentHistory.
     */
    public void deactivateHistory(int history_row_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE history SET status='0' WHERE id = '" + history_row_id + "'");
    }

    /**
     * Sets every row whose status is not 0, such as 1 or 2, to 0, which empties the active history
     * list. Rows still unsent remain queued for getUnsentHistory.
     */
    public void resetHistoryStatus() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE history SET status='0' WHERE status != '0'");
    }


    // Fetch records
    // System
    public String getSystemValue(String code) {
        // Returns null when no row has the code. Callers that call equals on the result therefore
        // need that code row to exist.
        String val = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM system WHERE code = ?";
        Cursor selectCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code)});
        // When several rows share a code, the value of the first row the query returns is used.
        if (selectCursor != null && selectCursor.moveToFirst()) {
            val = selectCursor.getString(selectCursor.getColumnIndex("value"));
        }
        if (selectCursor != null) {
            selectCursor.close();
        }

        return val;
    }

    /**
     * Counts the matching rows and returns true for one or more rows with this code.
     */
    public boolean hasSystemCode(String code) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean hasCode = false;
        String selectQuery = "SELECT  * FROM system WHERE code=? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(code)});
        if (cursor.getCount() > 0) {
            hasCode = true;
        }
        cursor.close();
        return hasCode;
    }

    /**
     * Counts tabs with status 1 in both normal and ghost mode, and closes the connection before
     * returning.
     */
    public int countActiveTabs() {
        int count;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM tab WHERE status='1'";
        Cursor c = db.rawQuery(selectQuery, null);
        count = c.getCount();
        c.close();
        db.close();

        return count;
    }

    /**
     * Returns active tabs oldest first by id, each mapped onto a KeyValue: id, tag as key, title
     * as value, url as note, time as timestamp, status, and ghostmode as type. An empty list comes
     * back when no tab is active.
     */
    public ArrayList<KeyValue> getActiveTabs() {
        ArrayList<KeyValue> tabsArray = new ArrayList<KeyValue>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM tab WHERE status='1' order by id asc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                KeyValue pref = new KeyValue();
                pref.setId(c.getInt(c.getColumnIndex("id")));
                pref.setKey(c.getString(c.getColumnIndex("tag")));
                pref.setValue(c.getString(c.getColumnIndex("title")));
                pref.setNote(c.getString(c.getColumnIndex("url")));
                pref.setTimestamp(c.getLong(c.getColumnIndex("time")));
                pref.setStatus(c.getInt(c.getColumnIndex("status")));
                pref.setType(c.getInt(c.getColumnIndex("ghostmode")));

                tabsArray.add(pref);
            } while (c.moveToNext());
        }
        c.close();

        return tabsArray;
    }

    // bookmark
    public boolean hasBookmarkId(int id) {
        // Creates the table first, so a lookup on a fresh database returns false instead of
        // failing; the id is written into the SQL text directly.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar, custom_title varchar, url varchar, favicon text, status int, time datetime)");
        boolean hasId = false;
        String selectQuery = "SELECT  id FROM bookmark WHERE id='" + id + "' ";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            hasId = true;
        }
        cursor.close();
        return hasId;
    }

    /**
     * Exact string match on url, so a URL that differs only by a trailing slash or by letter case
     * counts as new.
     */
    public boolean hasBookmarkUrl(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title varchar, custom_title varchar, url varchar, favicon text, status int, time datetime)");
        boolean hasId = false;
        String selectQuery = "SELECT  id FROM bookmark WHERE url=? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            hasId = true;
        }
        return hasId;
    }

    // tab table
    public boolean hasTab(String tag) {
        // Matches any row with this tag, whatever its status or ghostmode, so saveTab updates
        // instead of inserting once a tag has been stored.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS tab (id INTEGER PRIMARY KEY AUTOINCREMENT, tag varchar(100), title varchar(255), url varchar(255), favicon text, source text, status int DEFAULT 1, ghostmode int default 0, close_time datetime, time datetime)");

        boolean hasTag = false;
        String selectQuery = "SELECT  id FROM tab WHERE tag =? ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tag)});
        if (cursor.getCount() > 0) {
            hasTag = true;
        }
        cursor.close();
        return hasTag;
    }

    /**
     * True when this URL was pushed strictly after now minus secondsago. Example: now 1,000,000
     * and secondsago 60 give a cutoff of 999,940, so a push at 999,941 counts and one at 999,940
     * does not.
     */
    public boolean hasRecentWindowPush(String url, int secondsago) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS window_push (id INTEGER PRIMARY KEY AUTOINCREMENT, window_url varchar(1000), window_title varchar(1000), status int DEFAULT 1, ghostmode int default 0, time datetime)");

        boolean hasUrl = false;
        String selectQuery = "SELECT  id FROM window_push WHERE window_url =? AND time > " + (System.currentTimeMillis() / 1000 - secondsago);
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(url)});
        if (cursor.getCount() > 0) {
            hasUrl = true;
        }
        return hasUrl;
    }

    /**
     * Returns unsent window clicks oldest first, mapped onto NativeSlot: id into
     * setImpressionCount, username into setPlacement, window_id into setClickCount, category_id
     * into setRating, category_level into setBrand, ghostmode into setViewCount and time into
     * setExpiry.
     */
    public ArrayList<NativeSlot> getUnsentWindowClicks() {
        ArrayList<NativeSlot> windowclickArray = new ArrayList<NativeSlot>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM window_click WHERE analytics_sent='0' order by id asc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                NativeSlot item = new NativeSlot();
                item.setImpressionCount(c.getInt(c.getColumnIndex("id")));
                item.setPlacement(c.getString(c.getColumnIndex("username")));
                item.setClickCount(c.getInt(c.getColumnIndex("window_id")));
                item.setRating(c.getInt(c.getColumnIndex("category_id")));
                item.setBrand(c.getString(c.getColumnIndex("category_level")));
                item.setViewCount(c.getInt(c.getColumnIndex("ghostmode")));
                item.setExpiry(c.getLong(c.getColumnIndex("time")));
                windowclickArray.add(item);
            } while (c.moveToNext());
        }
        // The connection is closed once all rows are read.
        db.close();
        return windowclickArray;
    }

    /**
     * A level of "public" or "private" limits the result to that category_level; any other
     * non-null string returns every active category. Results come newest first by id, and only
     * category_id, category_name and category_level are copied into each NativeSlot.
     */
    public ArrayList<NativeSlot> getWindowCategories(String level) {
        ArrayList<NativeSlot> windowcategoryArray = new ArrayList<NativeSlot>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM window_category WHERE status='1' ORDER BY id DESC";

        if (level.equals("public")) {
            selectQuery = "SELECT * FROM window_category WHERE status='1' AND category_level='public' ORDER BY id DESC";
        } else if (level.equals("private")) {
            selectQuery = "SELECT * FROM window_category WHERE status='1' AND category_level='private' ORDER BY id DESC";
        }

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                NativeSlot item = new NativeSlot();
                item.setRating(c.getInt(c.getColumnIndex("category_id")));
                item.setDescription(c.getString(c.getColumnIndex("category_name")));
                item.setBrand(c.getString(c.getColumnIndex("category_level")));
                windowcategoryArray.add(item);
            } while (c.moveToNext());
        }

        return windowcategoryArray;
    }

    /**
     * Returns active top sites, highest priority first; the query sets no order for rows with
     * equal priority. Columns go into Tag as follows: site_code into text, site_title into color,
     * site_icon into url and site_url into icon.
     */
    public ArrayList<Tag> getTopSites() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS topsites (id INTEGER PRIMARY KEY AUTOINCREMENT, site_code varchar(100), site_title varchar(255), site_icon varchar(255), site_url varchar(1000), priority int DEFAULT 1, status int DEFAULT 1, time datetime)");

        ArrayList<Tag> sitesArray = new ArrayList<>();
        String selectQuery = "SELECT * FROM topsites WHERE status='1' order by priority desc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Tag item = new Tag();
                item.setId(c.getInt(c.getColumnIndex("id")));
                item.setText(c.getString(c.getColumnIndex("site_code")));
                item.setColor(c.getString(c.getColumnIndex("site_title")));
                item.setUrl(c.getString(c.getColumnIndex("site_icon")));
                item.setIcon(c.getString(c.getColumnIndex("site_url")));
                sitesArray.add(item);
            } while (c.moveToNext());
        }
        c.close();

        return sitesArray;
    }

    /**
     * Adds one site; its priority sets its place in getTopSites, which lists higher values first.
     * The connection is closed after the insert.
     */
    public void insertTopSite(String site_code, String site_title, String site_icon, String site_url, int priority) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS topsites (id INTEGER PRIMARY KEY AUTOINCREMENT, site_code varchar(100), site_title varchar(255), site_icon varchar(255), site_url varchar(1000), priority int DEFAULT 1, status int DEFAULT 1, time datetime)");
        Long timestamp = System.currentTimeMillis() / 1000;
        ContentValues cValues = new ContentValues();
        cValues.put("site_code", site_code);
        cValues.put("site_title", site_title);
        cValues.put("site_icon", site_icon);
        cValues.put("site_url", site_url);
        cValues.put("priority", priority);
        cValues.put("time", timestamp);
        db.insert("topsites", null, cValues);
        db.close();
    }

    /**
     * Removes all top-site rows regardless of status, then closes the connection.
     */
    public void clearTopSites() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("topsites", null, null);
        db.close();
    }

    /**
     * 86400 seconds per day times 3 is 259,200 seconds. Example: now 1,000,000 gives a cutoff of
     * 740,800, so sent actions with a time below that are deleted, while unsent actions are kept
     * however old they are.
     */
    public void deleteOldAdActions() {
        SQLiteDatabase db = this.getWritableDatabase();
        long time_back = 86400 * 3; // 3 days
        db.delete("adaction", "analytics_sent='1' AND time < '" + (System.currentTimeMillis() / 1000 - time_back) + "' ", null);
    }

    /**
     * Deletes every headline row, whatever its fetched_at value.
     */
    public void clearTopHeadlines() {
        SQLiteDatabase db = this.getWritableDatabase();
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; //Note: zero based!
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String calformat = day + "-" + month + "-" + year;

        // clear all records
        db.delete("topheadlines", null, null);
    }

    /**
     * Deletes only clicks already marked sent, so unsent ones stay queued, then closes the
     * connection.
     */
    public void clearSentWindowClicks() {
        AppUtils.logDebug("m del all click");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("window_click", "analytics_sent='1'", null);
        db.close();
    }

    /**
     * Removes the category with this id, which lets insertWindowCategory store that id again.
     */
    public void deleteWindowCategory(int category_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("window_category", "category_id='" + category_id + "'", null);
        db.close();
    }

    /**
     * Empties the ads table, whatever the status of each row.
     */
    public void clearAds() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("ads", null, null);
        db.close();
    }

    /**
     * Removes ghost-mode rows already sent; unsent rows, including sessions without an end time,
     * remain.
     */
    public void clearGhostModeSent() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("ghostmode", "analytics_sent='1'", null);
    }

    /**
     * Keeps rows that are unsent or still active (status 1). Active history therefore survives
     * being sent and disappears only after deactivateHistory or resetHistoryStatus has set its
     * status to 0.
     */
    public void deleteSentHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("history", "analytics_sent='1' AND (status = '0' OR status='2')", null);
    }

    /**
     * Returns the newest clicks first, skipping ad_type FB_INTERSTITIAL. A limit below 1 is raised
     * to 1, so a limit of 0 or -5 returns at most one row. Rows map onto AdSlot in the same way as
     * in getUnsentAdActions.
     */
    public ArrayList<AdSlot> getRecentAdClicks(int limit) {
        if (limit < 1) {
            limit = 1;
        }
        ArrayList<AdSlot> adaction_clicks_array = new ArrayList<AdSlot>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM adaction WHERE ad_action='click' AND ad_type != 'FB_INTERSTITIAL' order by id desc limit " + limit;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {

                AdSlot pref = new AdSlot();
                pref.setPriority(c.getInt(c.getColumnIndex("id")));
                pref.setCaption(c.getString(c.getColumnIndex("provider")));
                pref.setCode(c.getString(c.getColumnIndex("ad_id")));
                pref.setUrl(c.getString(c.getColumnIndex("ad_type")));
                pref.setTitle(c.getString(c.getColumnIndex("ad_action")));
                pref.setSubtitle(c.getString(c.getColumnIndex("ad_extra")));
                pref.setTimestamp(c.getLong(c.getColumnIndex("time")));

                adaction_clicks_array.add(pref);
            } while (c.moveToNext());
        }

        return adaction_clicks_array;
    }

    /**
     * Returns unsent ad actions oldest first, mapped onto AdSlot: id into priority, provider into
     * caption, ad_id into code, ad_type into url, ad_action into title, ad_extra into subtitle and
     * time into timestamp.
     */
    public ArrayList<AdSlot> getUnsentAdActions() {
        ArrayList<AdSlot> adactionArray = new ArrayList<AdSlot>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM adaction WHERE analytics_sent='0' order by id asc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                AdSlot pref = new AdSlot();
                pref.setPriority(c.getInt(c.getColumnIndex("id")));
                pref.setCaption(c.getString(c.getColumnIndex("provider")));
                pref.setCode(c.getString(c.getColumnIndex("ad_id")));
                pref.setUrl(c.getString(c.getColumnIndex("ad_type")));
                pref.setTitle(c.getString(c.getColumnIndex("ad_action")));
                pref.setSubtitle(c.getString(c.getColumnIndex("ad_extra")));
                pref.setTimestamp(c.getLong(c.getColumnIndex("time")));

                adactionArray.add(pref);
            } while (c.moveToNext());
        }

        return adactionArray;
    }

    /**
     * Returns downloads with status 1, newest first. The id becomes the download id,
     * source_website the url, and time the updated value.
     */
    public ArrayList<ProductInfo> getDownloads() {
        ArrayList<ProductInfo> downloadsArray = new ArrayList<ProductInfo>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM download WHERE status='1' order by id DESC";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                ProductInfo pref = new ProductInfo();
                pref.setFileName(c.getString(c.getColumnIndex("filename")));
                pref.setDownloadId(c.getInt(c.getColumnIndex("id")));
                pref.setLocation(c.getString(c.getColumnIndex("location")));
                pref.setUrl(c.getString(c.getColumnIndex("source_website")));
                pref.setMimeType(c.getString(c.getColumnIndex("mimetype")));
                pref.setUpdated(c.getLong(c.getColumnIndex("time")));
                pref.setStatus(c.getInt(c.getColumnIndex("status")));
                pref.setFileSize(c.getInt(c.getColumnIndex("size")));

                downloadsArray.add(pref);
            } while (c.moveToNext());
        }

        return downloadsArray;
    }

    /**
     * Returns the history shown to the user: rows with status 1 and window 0, newest first. Status
     * 2 rows and rows with a non-zero window value are left out.
     */
    public ArrayList<Creative> getActiveHistory() {
        ArrayList<Creative> historyArray = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM history WHERE status='1' AND window='0' order by id desc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Creative item = new Creative();
                item.setId(c.getInt(c.getColumnIndex("id")));
                item.setTitle(c.getString(c.getColumnIndex("title")));
                item.setUrl(c.getString(c.getColumnIndex("url")));
                item.setFavicon(c.getString(c.getColumnIndex("favicon")));
                item.setTime(c.getLong(c.getColumnIndex("time")));
                item.setStatus(c.getInt(c.getColumnIndex("status")));
                item.setGhostMode(c.getInt(c.getColumnIndex("ghostmode")));
                item.setWindow(c.getInt(c.getColumnIndex("window")));
                historyArray.add(item);
            } while (c.moveToNext());
        }
        return historyArray;
    }

    /**
     * Returns every unsent row oldest first, whatever its status, so rows with status 0 and 2 are
     * still sent; favicon is not copied here.
     */
    public ArrayList<Creative> getUnsentHistory() {
        ArrayList<Creative> historyArray = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM history WHERE analytics_sent='0' order by id asc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Creative item = new Creative();
                item.setId(c.getInt(c.getColumnIndex("id")));
                item.setTitle(c.getString(c.getColumnIndex("title")));
                item.setUrl(c.getString(c.getColumnIndex("url")));
                item.setTime(c.getLong(c.getColumnIndex("time")));
                item.setStatus(c.getInt(c.getColumnIndex("status")));
                item.setGhostMode(c.getInt(c.getColumnIndex("ghostmode")));
                item.setWindow(c.getInt(c.getColumnIndex("window")));
                historyArray.add(item);
            } while (c.moveToNext());
        }
        return historyArray;
    }

    /**
     * Returns unsent ghost-mode sessions oldest first, mapped onto Campaign: id into budget, uid
     * into name, start and end times into start and end date, millisecond_taken into clicks, time
     * into timestamp, status into score and ghostmode into impressions.
     */
    public ArrayList<Campaign> getUnsentGhostModes() {
        ArrayList<Campaign> ghostmodeArray = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM ghostmode WHERE analytics_sent='0' order by id asc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Campaign item = new Campaign();
                item.setBudget(c.getInt(c.getColumnIndex("id")));
                item.setName(c.getString(c.getColumnIndex("uid")));
                item.setStartDate(c.getLong(c.getColumnIndex("action_start_time")));
                item.setEndDate(c.getLong(c.getColumnIndex("action_end_time")));
                item.setClicks(c.getInt(c.getColumnIndex("millisecond_taken")));
                item.setTimestamp(c.getLong(c.getColumnIndex("time")));
                item.setScore(c.getInt(c.getColumnIndex("status")));
                item.setImpressions(c.getInt(c.getColumnIndex("ghostmode")));
                ghostmodeArray.add(item);
            } while (c.moveToNext());
        }
        return ghostmodeArray;
    }

    /**
     * Recreates the ads table if it is missing, then reads active ads newest first into Article.
     * The Article field names do not match the columns they carry: for example, id goes into
     * priority, title into slug, link into url and message into imageUrl, so check each setter
     * below before reading a field back.
     */
    public ArrayList<Article> getAds() {

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS ads (id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id int default 0, type varchar(25), label varchar(25), label_color varchar(25), icon varchar(500), title varchar(255), video varchar(255), content_provider varchar(255), image varchar(500), action_type varchar(100), action_text varchar(100), action_button varchar(50), link varchar(500), message varchar(500), status int DEFAULT 1, time datetime)");

        ArrayList<Article> adsArray = new ArrayList<Article>();
        String selectQuery = "SELECT * FROM ads WHERE status='1' order by id desc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Article item = new Article();
                item.setPriority(c.getInt(c.getColumnIndex("id")));
                item.setRank(c.getInt(c.getColumnIndex("ad_id")));
                item.setAuthor(c.getString(c.getColumnIndex("type")));
                item.setSummary(c.getString(c.getColumnIndex("label")));
                item.setSource(c.getString(c.getColumnIndex("label_color")));
                item.setCategory(c.getString(c.getColumnIndex("icon")));
                item.setSlug(c.getString(c.getColumnIndex("title")));
                item.setThumbnail(c.getString(c.getColumnIndex("video")));
                item.setPublishedAt(c.getString(c.getColumnIndex("content_provider")));
                item.setLanguage(c.getString(c.getColumnIndex("image")));
                item.setRegion(c.getString(c.getColumnIndex("action_type")));
                item.setTag(c.getString(c.getColumnIndex("action_text")));
                item.setHeadline(c.getString(c.getColumnIndex("action_button")));
                item.setUrl(c.getString(c.getColumnIndex("link")));
                item.setImageUrl(c.getString(c.getColumnIndex("message")));
                item.setTimestamp(c.getLong(c.getColumnIndex("time")));

                adsArray.add(item);
            } while (c.moveToNext());
        }
        c.close();

        return adsArray;
    }

    /**
     * Returns all bookmarks newest first, with no status filter. custom_title is carried in the
     * tag field and favicon in the icon field.
     */
    public ArrayList<ItemDetails> getBookmarks() {
        ArrayList<ItemDetails> bookmarksArray = new ArrayList<ItemDetails>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM bookmark order by id desc";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                ItemDetails pref = new ItemDetails();
                pref.setBookmarkId(c.getInt(c.getColumnIndex("id")));
                pref.setTitle(c.getString(c.getColumnIndex("title")));
                pref.setTag(c.getString(c.getColumnIndex("custom_title")));
                pref.setUrl(c.getString(c.getColumnIndex("url")));
                pref.setIcon(c.getString(c.getColumnIndex("favicon")));
                pref.setTimestamp(c.getLong(c.getColumnIndex("time")));

                bookmarksArray.add(pref);
            } while (c.moveToNext());
        }

        return bookmarksArray;
    }
}
