/*
 * Fetches a fresh Google OAuth token, with the spreadsheet-feed and Drive scopes, for the account
 * name passed as the first argument, and delivers it to a delegate on the UI thread. The token
 * held in the sync settings is cleared first, so getToken does not return that cached value.
 * Errors set a message for failed(). A recoverable auth error starts the sign-in intent under
 * REQ_SIGN_IN_REQUIRED.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class ReceiveTokenTask extends AsyncTask<String, Void, Void> {
    /**
     * Request code for the sign-in intent started on UserRecoverableAuthException; the activity's
     * onActivityResult can match the result by it.
     */
    public static final int REQ_SIGN_IN_REQUIRED = 55664;

    private Activity activity;
    private ReceiveTokenDelegate receiver;
    private final String SCOPE = "oauth2:https://spreadsheets.google.com/feeds" +
            " https://www.googleapis.com/auth/drive";
    private boolean success = false;
    private String token = null;
    /**
     * Stays empty unless an IO or auth error supplies a message, and is passed as is to failed().
     */
    private String msg = "";

    public ReceiveTokenTask(Activity activity, ReceiveTokenDelegate receiver){
        this.activity = activity;
        this.receiver = receiver;
    }

    @Override
    protected Void doInBackground(String... accountName) {
        try {
            GoogleAuthUtil.clearToken(activity, GoogleSheetsSyncSettings.getInstance().getAccessToken());
                Log.d("TabShop", "Request a new Google oAuth Token!");
                token = GoogleAuthUtil.getToken(activity, accountName[0], SCOPE);
                success = true;
                Log.d("TabShop", "Successfully received a new Google oAuth Token!");
        } catch (IOException transientEx) {
            // network or server error
            CrashLog.getInstance().logException(transientEx);
            // The exception message can be null, and failed() then receives null.
            msg = transientEx.getMessage();
        } catch (UserRecoverableAuthException e) {
            // Recover
            activity.startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);

        } catch (GoogleAuthException authEx) {
            CrashLog.getInstance().logException(authEx);
            msg = authEx.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // A UserRecoverableAuthException also ends here with success false and msg still empty, so
        // failed("") fires after the sign-in screen has been launched.
        if(success){
            receiver.tokenReceived(token);
        }else{
            receiver.failed(msg);
        }
    }

    public interface ReceiveTokenDelegate {
        void tokenReceived(String token);
        void failed(String message);
    }
}
