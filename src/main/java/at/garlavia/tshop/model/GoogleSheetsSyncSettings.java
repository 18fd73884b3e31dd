/*
 * Holds the spreadsheet sync settings: account name, spreadsheet name, access token, an enabled
 * flag and the feed URL. loadSettings fills them from SharedPreferences and storeSettings writes
 * them back under the same keys. The worksheet name constants name the sheets for invoice
 * positions, invoices, stock, taxes and discounts.
 */
package at.garlavia.tshop.model;

import android.content.SharedPreferences;

/**
 * Singleton holding the spreadsheet sync settings.
 */
public class GoogleSheetsSyncSettings {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same field values.
     */
    private static final GoogleSheetsSyncSettings instance = new GoogleSheetsSyncSettings();

    public static GoogleSheetsSyncSettings getInstance() {
        return instance;
    }

    /**
     * Until loadSettings runs, the names and token are null and sync is disabled.
     */
    private String accountName;
    private String spreadsheetName;
    private String accessToken;
    private boolean isSyncEnabled;
    /**
     * Spreadsheets feed that all sheet tasks start from; every other URL comes from its links.
     */
    private String feedUrl = DEFAULT_FEED_URL;

    public static final String INVOICEPOSITIONS_WORKSHEETNAME = "invoicepositions";
    public static final String INVOICES_WORKSHEETNAME = "invoices";
    public static final String STOCK_WORKSHEETNAME = "stock";
    public static final String TAXES_WORKSHEETNAME = "taxes";
    public static final String DISCOUNTS_WORKSHEETNAME = "discounts";

    /**
     * Used both as the field's initial value and as the fallback when no feedUrl is stored.
     */
    public static final String DEFAULT_FEED_URL = "https://spreadsheets.google.com/feeds/spreadsheets/private/full";

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isSyncEnabled() {
        return isSyncEnabled;
    }

    public void setIsSyncEnabled(boolean isSyncEnabled) {
        this.isSyncEnabled = isSyncEnabled;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }


    public String getSpreadsheetName() {
        return spreadsheetName;
    }

    public void setSpreadsheetName(String spreadsheetName) {
        this.spreadsheetName = spreadsheetName;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }


    /**
     * Missing keys load as null for the names and the token, false for the flag and
     * DEFAULT_FEED_URL for the feed. Every load therefore overwrites all five fields, including
     * ones set in memory beforehand.
     */
    public void loadSettings(SharedPreferences sp) {
        setSpreadsheetName(sp.getString("spreadsheetName", null));
        setAccountName(sp.getString("accountName", null));
        setIsSyncEnabled(sp.getBoolean("syncEnabled", false));
        setFeedUrl(sp.getString("feedUrl", DEFAULT_FEED_URL));
        setAccessToken(sp.getString("accessToken", null));
    }

    public void storeSettings(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        // Null strings are skipped rather than written. Clearing a value in memory leaves the old
        // stored value in place, and the next loadSettings brings it back.
        if (getSpreadsheetName() != null) {
            editor.putString("spreadsheetName", getSpreadsheetName());
        }
        if (getAccountName() != null) {
            editor.putString("accountName", getAccountName());
        }
        editor.putBoolean("syncEnabled", isSyncEnabled());
        editor.putString("feedUrl", getFeedUrl());
        if (getAccessToken() != null) {
            editor.putString("accessToken", getAccessToken());
        }
        // commit writes synchronously, and its boolean success result is ignored.
        editor.commit();

    }


}
