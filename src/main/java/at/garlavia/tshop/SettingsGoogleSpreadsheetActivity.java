/*
 * Runs the screen that links a Google account and a spreadsheet, and applies the taxes, discounts
 * and products returned by the receive tasks to the Model. Connecting opens the account picker;
 * its result starts a token task whose delegate stores the token and the account name. Choosing a
 * spreadsheet fetches a list and shows a picker dialog, and the picked sheet is then initialized;
 * success enables the sync controls. State lives in the GoogleSheetsSyncSettings singleton, loaded
 * in onCreate and saved to the "GoogleSheetsSyncSettings" preferences after changes and in onStop.
 * Sync, list and initialization failures each request a fresh access token.
 */
package at.garlavia.tshop;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.sync.googlespreadsheet.InitializeSpreadsheetTask;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveDiscountsTask;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveSpreadsheetsTask;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveStockTask;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveTaxesTask;
import at.garlavia.tshop.sync.googlespreadsheet.ReceiveTokenTask;

import com.dynatrace.android.callback.Callback;
import com.google.android.gms.common.AccountPicker;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class SettingsGoogleSpreadsheetActivity extends Activity {
	
	/**
	 * Account picked in this instance. It stays empty until the picker returns and is kept apart
	 * from the stored name until a token arrives.
	 */
	String mAccountName = "";
	/**
	 * Request code matched in onActivityResult to recognise the account picker's result.
	 */
	public static final int REQ_PICK_GOOGLE_ACCOUNT = 55663;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_spreadsheet_settings);
		Utils.setTitle(this);
		
		// Set before any task can start, so a spreadsheet list that arrives later can still show
		// its dialog; onDestroy clears it.
		running = true;
		
		// Loads the shared settings before updateValues reads them.
		GoogleSheetsSyncSettings.getInstance().loadSettings(this.getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));

		// Runs before the checkbox listener below is attached, so its setChecked call does not
		// store the settings again.
		updateValues();
		
		Button connectButton = (Button)findViewById(R.id.connectAccount);
		connectButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				pickAccount();
				Callback.onClick_EXIT();
			}
		});
		
		Button selectButton = (Button)findViewById(R.id.selectSpreadsheet);
		selectButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// Without a stored account name the click does nothing; updateValues also disables
				// this button when the name is null or empty.
				if( GoogleSheetsSyncSettings.getInstance().getAccountName() != null )
					chooseSpreadsheet();
				Callback.onClick_EXIT();
			}
		});
		
		Button triggerSync = (Button)findViewById(R.id.doSync);
		triggerSync.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				Button syncButton = (Button)findViewById(R.id.doSync);
				// Stays disabled until the stock task reports success or failure; the tax and
				// discount tasks never touch it.
				syncButton.setEnabled(false);
				syncStock();
				Callback.onClick_EXIT();
			}
		});
		
		CheckBox doSyncCheckBox = (CheckBox)findViewById(R.id.syncSpreadsheetEnabled);
		doSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores at once because only the flag changes here. Later updateValues calls,
				// e.g. from onResume, also fire this when the stored value differs from the box.
				GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(isChecked);
				GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));
			}
		});
	}
	
	/**
	 * Read by showSheetSelectorDialog, so a spreadsheet list that arrives after onDestroy opens no
	 * dialog.
	 */
	private volatile boolean running = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
	}
	
    /**
     * Delegate for tokens fetched after an account pick or a re-authorization. It is the only
     * place that commits mAccountName to the settings, and it then refreshes the UI so the select
     * button becomes enabled.
     */
    ReceiveTokenTask.ReceiveTokenDelegate tokenReceiver = new ReceiveTokenTask.ReceiveTokenDelegate() {
    	
		@Override
		public void tokenReceived(String token) {
			GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
			GoogleSheetsSyncSettings.getInstance().setAccountName(mAccountName);
			GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));
			updateValues();
		}

		@Override
		public void failed(String msg) {
			Toast.makeText(SettingsGoogleSpreadsheetActivity.this, msg, Toast.LENGTH_LONG).show();
		}
    };
    
    /**
     * Request code for a re-authorization result; onActivityResult then fetches a token for
     * mAccountName or for the stored account.
     */
    static private final int REQ_ACCESS_TOKEN_AFTER_USER_AUTH = 55664;

	/**
	 * Fetches a token for the account already stored and saves only the token. Failure is ignored,
	 * so the old token stays in place.
	 */
	private void receiveNewAccessToken() {
    	ReceiveTokenTask task = new ReceiveTokenTask(this, new ReceiveTokenTask.ReceiveTokenDelegate() {
			
			@Override
			public void tokenReceived(String token) {
				GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
				GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));
			}
			
			@Override
			public void failed(String msg) {
			}
		});
    	
    	task.execute(GoogleSheetsSyncSettings.getInstance().getAccountName());
	}

	
	private void syncStock() {
		// The tax, discount and stock tasks are started one after another without waiting, each
		// with the same stored token, and each reports through its own delegate.
		ReceiveTaxesTask taxTask = new ReceiveTaxesTask(new ReceiveTaxesTask.ReceiveTaxesDelegate() {
			
			@Override
			public void taxesReceived(List<Tax> taxes) {
				
				if( taxes != null ) {
					for( Tax t : taxes ){
						// Entries with a null name or percent are skipped. Each remaining tax
						// replaces the local tax with the same id by deleting it and adding it
						// back.
						if( t == null || t.getName() == null || t.getPercent() == null )
							continue;
						
						Model.getInstance().deleteTax(t);
						Model.getInstance().addTax(t.getId(), t.getName(), t.getPercent());
					}
				}
			}
			
			@Override
			public void failed() {
				receiveNewAccessToken();
			}
		});
		taxTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
		
		ReceiveDiscountsTask discountTask = new ReceiveDiscountsTask(new ReceiveDiscountsTask.ReceiveDiscountsDelegate() {
			
			@Override
			public void discountsReceived(List<Discount> discounts) {
				  
				if( discounts != null ) {
					for( Discount d : discounts ){
						// Discounts follow the same rule as taxes: a null name or percent is
						// skipped, otherwise the discount is deleted and re-added by id.
						if( d == null || d.getName() == null || d.getPercent() == null )
							continue;
						
						Model.getInstance().deleteDiscount(d);
						Model.getInstance().addDiscount(d.getId(), d.getName(), d.getPercent());
					}
				}
			}
			
			@Override
			public void failed() {
				receiveNewAccessToken();
			}
		});
		discountTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
	
		
		// Passed to ReceiveStockTask empty; nothing here reads it afterwards.
		Dictionary<String, BigDecimal> updateSet = new Hashtable<String, BigDecimal>();
		
		ReceiveStockTask stockTask = new ReceiveStockTask(updateSet, new ReceiveStockTask.ReceiveStockDelegate() {
			
			@Override
			public void stockReceived(List<Product> products) {

				if( products != null ) {
					for( Product p : products ){
						// Each non-null product replaces the local product with its id, and every
						// field is copied as received.
						if( p == null )
							continue;
						
						Model.getInstance().deleteProduct( p.getId() );
						Model.getInstance().createProduct( p.getId(), p.getTitle(), p.getDescr(), p.getPrice(), p.getCost_price(), p.getStockQty(), p.getTax(), p.getDiscount(), p.getCategory(), p.getAttribute(), p.getImageFileName() );
					}
				}
				
				// Re-enabled after the products are applied, whatever the tax and discount tasks
				// did.
				Button syncButton = (Button)findViewById(R.id.doSync);
				syncButton.setEnabled(true);
			}
			
			@Override
			public void failed() {
				Button syncButton = (Button)findViewById(R.id.doSync);
				syncButton.setEnabled(true);
				// Fetches a new token but does not retry the sync; pressing the sync button starts
				// it again.
				receiveNewAccessToken();
			}
		});
		stockTask.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
		
	}

	private void initializeSpreadsheet() {
		// Only this success path enables the checkbox, and it or a finished stock sync enables the
		// button; updateValues only ever disables them.
		InitializeSpreadsheetTask task = new InitializeSpreadsheetTask(new InitializeSpreadsheetTask.InitializeSpreadsheetDelegate() {
			
			@Override
			public void succeeded() {
				Button triggerSync = (Button)findViewById(R.id.doSync);
				CheckBox enableSync = (CheckBox)findViewById(R.id.syncSpreadsheetEnabled);
				triggerSync.setEnabled(true);
				enableSync.setEnabled(true);

			}
			
			@Override
			public void failed() {
				// Refreshes the UI from settings that already hold the chosen name, then renews
				// the token. The sync controls stay as they were.
				updateValues();

				receiveNewAccessToken();
			}
		});
		
		// Passes the token and the spreadsheet name as the task's two parameters, in that order.
		task.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken(), 
				GoogleSheetsSyncSettings.getInstance().getSpreadsheetName());
	}

	private void updateValues() {
		Button selSp = (Button)findViewById(R.id.selectSpreadsheet);
		// The select button needs a non-empty account name; "" disables it just as null does.
		if( GoogleSheetsSyncSettings.getInstance().getAccountName() != null && !GoogleSheetsSyncSettings.getInstance().getAccountName().equals("") ) {
			selSp.setEnabled(true);
		}
		else {
			selSp.setEnabled(false);
		}
		
		TextView account = (TextView)findViewById(R.id.connectedAccount);
		// Text is replaced only when a value exists, so a null setting leaves whatever the view
		// already showed.
		if( GoogleSheetsSyncSettings.getInstance().getAccountName() != null )
			account.setText( GoogleSheetsSyncSettings.getInstance().getAccountName() );

		TextView spreadsheet = (TextView)findViewById(R.id.chosenSpreadsheet);
		if( GoogleSheetsSyncSettings.getInstance().getSpreadsheetName() != null )
			spreadsheet.setText( GoogleSheetsSyncSettings.getInstance().getSpreadsheetName() );

		CheckBox doSyncCheckBox = (CheckBox)findViewById(R.id.syncSpreadsheetEnabled);
		doSyncCheckBox.setChecked(GoogleSheetsSyncSettings.getInstance().isSyncEnabled());
		
		Button triggerSync = (Button)findViewById(R.id.doSync);
		CheckBox enableSync = (CheckBox)findViewById(R.id.syncSpreadsheetEnabled);

		// Disables the sync controls when either name is null. The opposite case does not enable
		// them; that is left to initializeSpreadsheet and the stock sync.
		if( GoogleSheetsSyncSettings.getInstance().getSpreadsheetName() == null || GoogleSheetsSyncSettings.getInstance().getAccountName() == null ) {
			triggerSync.setEnabled(false);
			enableSync.setEnabled(false);
		}
	}

	private void pickAccount() {
		 // Limits the picker to Google accounts and always shows it, even when the device has only
		 // one account.
		 Intent intent = AccountPicker.newChooseAccountIntent(null, null,
         new String[]{"com.google", "com.google"}, true, null, null, null, null);
		 
		 startActivityForResult(intent, REQ_PICK_GOOGLE_ACCOUNT);
	}
	
	private void chooseSpreadsheet() {
		ReceiveSpreadsheetsTask task = new ReceiveSpreadsheetsTask(new ReceiveSpreadsheetsTask.ReceiveSpreadsheetsDelegate() {
			
			@Override
			public void spreadsheetsReceived(List<String> spreadsheets) {
				showSheetSelectorDialog(spreadsheets);
			}
			
			@Override
			public void failed(String msg) {
				receiveNewAccessToken();
				Toast.makeText(SettingsGoogleSpreadsheetActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
		
		task.execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
	}
	
	private void showSheetSelectorDialog( List<String> spreadsheets ) {
		// The list callback can arrive after the activity is destroyed, when a dialog would have
		// no window to attach to.
		if( !running ) {
			return;
		}
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select Spreadsheet");
        
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for( String sheet : spreadsheets ) {
        	arrayAdapter.add(sheet);
        }

        builderSingle.setNegativeButton("cancel",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }); 

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the chosen title at once. updateValues then displays it, and
                // initializeSpreadsheet prepares the sheet; its success enables syncing.
                String strName = arrayAdapter.getItem(which);
                GoogleSheetsSyncSettings.getInstance().setSpreadsheetName(strName);
    			GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));
    			
    			updateValues();
    			
    			initializeSpreadsheet(); 
            }
        });
        builderSingle.show();
	}
	
	@Override
	protected void onResume() {
		Callback.onResume(this);
		super.onResume();
		// Refreshes the UI every time the screen comes back, for example after the account picker
		// closes.
		updateValues();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unmatched results are ignored, so the stored account and token stay
		// unchanged.
		if( requestCode == REQ_PICK_GOOGLE_ACCOUNT && resultCode == RESULT_OK ) {
			// Held in the field until tokenReceiver stores it together with the token.
			mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			
			ReceiveTokenTask task = new ReceiveTokenTask(this, tokenReceiver);
			task.execute(mAccountName);
		}
		else if( requestCode == REQ_ACCESS_TOKEN_AFTER_USER_AUTH && resultCode == RESULT_OK ) {
	        // Reuses mAccountName from the last pick made in this instance, else the stored account.
	        if ("".equals(mAccountName))
	            mAccountName = GoogleSheetsSyncSettings.getInstance().getAccountName();
	        ReceiveTokenTask task = new ReceiveTokenTask(this, tokenReceiver);
	        task.execute(mAccountName);
		}
	}
	
	@Override
	protected void onStop() {
		Callback.onStop(this);
		super.onStop();
		
		Log.d("TabShop", "STOP Google Spreadsheet sync settings page");
		// Saves the shared settings again each time the screen stops.
		GoogleSheetsSyncSettings.getInstance().storeSettings(getSharedPreferences("GoogleSheetsSyncSettings",MODE_PRIVATE));
	}

	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
	
}
