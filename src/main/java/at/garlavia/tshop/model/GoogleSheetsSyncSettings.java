package at.garlavia.tshop.model;

import android.content.SharedPreferences;

/**
 * Singleton holding the spreadsheet sync settings. accessToken is never loaded or stored with the
 * preferences, so it lasts only as long as this instance.
 */
public class GoogleSheetsSyncSettings {
    private static final GoogleSheetsSyncSettings instance = new GoogleSheetsSyncSettings();

    public static GoogleSheetsSyncSettings getInstance() {
        return instance;
    }

    private String accountName;
    private String spreadsheetName;
    private String accessToken;
    private boolean isSyncEnabled;

    /**
     * Names of the worksheets used inside the spreadsheet.
     */
    public static final String INVOICEPOSITIONS_WORKSHEETNAME = "invoicepositions";
    public static final String INVOICES_WORKSHEETNAME = "invoices";
    public static final String STOCK_WORKSHEETNAME = "stock";
    public static final String TAXES_WORKSHEETNAME = "taxes";
    public static final String DISCOUNTS_WORKSHEETNAME = "discounts";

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


    /**
     * Missing keys leave both names null and sync disabled.
     */
    public void loadSettings(SharedPreferences sp) {
        setSpreadsheetName(sp.getString("spreadsheetName", null));
        setAccountName(sp.getString("accountName", null));
        setIsSyncEnabled(sp.getBoolean("syncEnabled", false));
    }

    /**
     * Null names are not written, so clearing a name in memory keeps its previously stored value.
     * commit() writes synchronously.
     */
    public void storeSettings(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        if (getSpreadsheetName() != null) {
            editor.putString("spreadsheetName", getSpreadsheetName());
        }
        if (getAccountName() != null) {
            editor.putString("accountName", getAccountName());
        }
        editor.putBoolean("syncEnabled", isSyncEnabled());
        editor.commit();

    }


}
