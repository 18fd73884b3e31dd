/*
 * Acts as the app's home screen. On first creation it loads stored settings, shows a license
 * dialog on a first start, sets up the PayPal library on a background thread, and opens the
 * databases in an AsyncTask. That task also seeds demo data and loads taxes, discounts, products
 * and the Z report into the shared Model. Each menu tile is then wired to its activity, and the
 * products, tax, discount, reporting, settings and store tiles pass through an optional password
 * prompt. Sync starts in onCreate and restarts on every SyncSettings change; onDestroy stops sync,
 * auto-backup and any pending database task.
 */
package at.garlavia.tshop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.DiscountDataSource;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.persist.TaxDataSource;
import at.garlavia.tshop.sync.PingTask;
import at.garlavia.tshop.sync.SyncClientTask;
import at.garlavia.tshop.sync.SyncServerTask;

import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.callback.Callback;
import com.paypal.android.MEP.PayPal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StartActivity extends Activity {

	private PingTask pingTask;
	/**
	 * The last client sync run created by the scheduler; stopSync cancels it and resets it to
	 * null.
	 */
	private SyncClientTask clientTask;
	/**
	 * The listening sync server. While it is non-null startSync will not start a second one;
	 * stopSync stops it and clears the field.
	 */
	private SyncServerTask serverTask;
	private PropertyChangeListener syncListener;
	/**
	 * Kept so onDestroy can cancel a database load that is still running; it stays null when the
	 * databases were already open.
	 */
	private AsyncTask<Void,Void,Void> openDatabase;
	private static final int server = 1;
	private static final String appID = "APP-YOUR_PAYPAL_APP_ID";
	/**
	 * Message codes the PayPal init thread sends to hRefresh.
	 */
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	public static String resultTitle;
	public static String resultInfo;
	public static String resultExtra;
	
	/**
	 * Runs client sync at a fixed rate. startSync creates a new executor each time it schedules,
	 * and stopSync shuts the current one down with interrupts.
	 */
	ScheduledExecutorService  scheduler;
	
	/**
	 * Built with no Looper argument while the activity is constructed, so it is bound to the main
	 * thread and the backup copy runs there too.
	 */
	private Handler autoBackupHandler = new Handler();
	private Runnable autoBackupRunner;
	
	@SuppressLint("InflateParams")
	protected void startIntentWithcheckAuthority(final Intent i)
	{
		if (Model.getInstance().getSettings().isCheckPassword())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.password);
			LayoutInflater inflater = LayoutInflater.from(this);
			// The null root is needed because the view has no parent yet and AlertDialog adds it
			// later; this is why the InflateParams lint warning is suppressed.
			View pwdView = inflater.inflate(R.layout.passworddialog, null);
			final TextView pwd = (TextView)pwdView.findViewById(R.id.pwd);
			
			builder.setView(pwdView);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if(Model.getInstance().getSettings().checkPassword(pwd.getText().toString()))
					{
						startActivity(i);
					}
				}
			});
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();	
		}
		else
		{
			startActivity(i);
		}
	}

  @SuppressLint("HandlerLeak")
  Handler hRefresh = new Handler() {
    public void handleMessage(Message msg) {
    	switch (msg.what) {
		case INITIALIZE_SUCCESS:
			Log.d("TabShop", "PayPal Init Successfull!");
			Model.getInstance().getSettings().setPaypalInitialized(true);
			break;
		case INITIALIZE_FAILURE:
			Log.e("TabShop", "PayPal Init Failed!");
			Model.getInstance().getSettings().setPaypalInitialized(false);
			break;
		default:
			break;
		}
    }
  };
		  
    /**
     * If any one of the ten permissions is missing, all ten are requested together. The request
     * code only tags the result callback.
     */
    private void RequestPermissions(){
    	if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
    			ContextCompat.checkSelfPermission(this, android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH,
    				android.Manifest.permission.BLUETOOTH_ADMIN,android.Manifest.permission.GET_ACCOUNTS,
    				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE,
    				android.Manifest.permission.INTERNET,android.Manifest.permission.READ_PHONE_STATE,android.Manifest.permission.ACCESS_WIFI_STATE,
    				android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CHANGE_WIFI_STATE},12321232);
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		Utils.setTitle(this);

		// The permission request is asynchronous, so onCreate continues at once, and the crash log
		// and backups may start before the user answers.
		RequestPermissions();
		
		// Model is a process-wide singleton, so a recreated activity skips reloading settings and
		// reopening the databases once the model is marked ready.
		if (!Model.getInstance().isModelReady())
		{

			// The main settings and SyncSettings share the "Preferences" file; the Google Sheets
			// settings use a file of their own.
			Model.getInstance().getSettings().loadSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE),this);
			SyncSettings.getInstance().loadSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE));
			GoogleSheetsSyncSettings.getInstance().loadSettings(getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
			
			// Checked here, before the database task clears the flag, so the license dialog shows
			// while the task seeds the demo data.
			if (Model.getInstance().getSettings().isFirstStart())
			{
				onFirstStart();
			}
			AppRater.app_launched(this);
			initPayPalLibrary();
			
			//Check if DB's already are initialized, if not reinitialize them
			if (!Model.isDBReady())
			{
				// The task is the only place that sets the model-ready flag, and onDestroy can
				// cancel it through this field.
				openDatabase = new OpenDatabaseTask();
				openDatabase.execute();
			}
		}

		// Any sync setting change stops and restarts both the client schedule and the server.
		// Each instance registers its own listener and removes it in onDestroy.
		syncListener = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent event)
				{
					Log.d("TabShop","SyncTasks Restart");
					stopSync();
					startSync();
				}
			};
		SyncSettings.getInstance().addPropertyChangeListener(syncListener);

		// The crash log path must be set before logString writes the session marker.
		File dir = new File(Model.getInstance().getSettings().getFileslocation());
		if (dir != null)
		{
			CrashLog.getInstance().setPath(dir.getPath());
			CrashLog.getInstance().logString("Session start");
		}
		
		LinearLayout productsLayout = (LinearLayout) findViewById(R.id.products);
		productsLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				// Products, tax, discount, reporting, settings and store go through the password
				// check; cashier, invoices, inventory and accounts open directly.
				Intent i = new Intent(StartActivity.this.getApplicationContext(), ProductsActivity.class);
				startIntentWithcheckAuthority(i);
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout taxLayout = (LinearLayout) findViewById(R.id.tax);
		taxLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), ManageTaxesActivity.class);
				startIntentWithcheckAuthority(i);
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout discountLayout = (LinearLayout) findViewById(R.id.discount);
		discountLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), ManageDiscountsActivity.class);
				startIntentWithcheckAuthority(i);				
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout cashierLayout = (LinearLayout) findViewById(R.id.cashier);
		cashierLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				// Taps are ignored until the database task has opened the databases, because the
				// cashier screen needs them.
				if (Model.isDBReady())
				{
					Intent i = new Intent(StartActivity.this.getApplicationContext(), CashierActivity.class);
					startActivity(i);
				}
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout invoicesLayout = (LinearLayout) findViewById(R.id.invoices);
		invoicesLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), InvoicesActivity.class);
				startActivity(i);
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout inventoryLayout = (LinearLayout) findViewById(R.id.inventory);
		inventoryLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), InventoryActivity.class);
				startActivity(i);
				Callback.onClick_EXIT();
			}
		});
		
	    LinearLayout accounts = (LinearLayout) findViewById(R.id.accounts);
	    accounts.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		Callback.onClick_ENTER(v);
	    		Intent i = new Intent(StartActivity.this.getApplicationContext(), AccountListActivity.class);
	    		startActivity(i);
	    		Callback.onClick_EXIT();
	    	}
	    });	     
		
		LinearLayout reportingLayout = (LinearLayout) findViewById(R.id.reporting);
		reportingLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), ReportingActivity.class);
  		        startIntentWithcheckAuthority(i);
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settings);
		settingsLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), SettingsActivity.class);
  		        startIntentWithcheckAuthority(i);
				Callback.onClick_EXIT();
			}
		});
		
		LinearLayout inAppStoreLayout = (LinearLayout) findViewById(R.id.inappstore);
		inAppStoreLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				Intent i = new Intent(StartActivity.this.getApplicationContext(), InAppStoreActivity.class);
  		        startIntentWithcheckAuthority(i);
				Callback.onClick_EXIT();
			}
		});

		LinearLayout quitLayout = (LinearLayout) findViewById(R.id.quit);
		quitLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Callback.onClick_ENTER(v);
				// This closes only this activity; onDestroy then stops sync and backups.
				finish();
				Callback.onClick_EXIT();
			}
		});
		
		// Sync and auto-backup start on every creation, after the listener is registered, so later
		// setting changes restart sync.
		startSync();
		if (Model.getInstance().getSettings().isAutoBackup()){
			startAutoBackup();
		}
	}
	/**
	 * The first backup runs 5 seconds after start, and each run then reschedules itself after the
	 * backup interval in minutes. For example, an interval of 30 gives 30*60*1000 = 1,800,000 ms.
	 * Each run copies the app's databases directory into a new external-storage folder named after
	 * Date.toString().
	 */
	private void startAutoBackup(){
		
		autoBackupRunner = new Runnable(){
			@Override
			public void run() {
				
				Date d = new Date();
       		    File dstDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "TabShopBackup" + File.separatorChar + d.toString() + File.separatorChar);
       		    File appDir = getFilesDir();
       		    // The databases path is derived from the files path, so for example
       		    // /data/user/0/app/files becomes /data/user/0/app/databases. String.replace
       		    // changes every occurrence of "files" in the path.
       		    String srcDir = appDir.getAbsolutePath().replace("files", "databases");
       		    Utils.copyFiles(new File(srcDir),dstDir);
				// Reposting from inside run keeps the loop going until stopAutoBackup removes the
				// callback.
				autoBackupHandler.postDelayed(this, Model.getInstance().getSettings().getBackupInterval()*60*1000);
			}
		};
		
		autoBackupHandler.postDelayed(autoBackupRunner, 5000);
	}
	
	/**
	 * Called from onDestroy; it removes the pending post of the backup runnable, which ends the
	 * self-rescheduling loop.
	 */
	private void stopAutoBackup(){
		autoBackupHandler.removeCallbacks(autoBackupRunner);
	}
	
	/**
	 * Shows the bundled license HTML in a dialog that can't be cancelled and whose only button
	 * just closes it. It then sets US tax mode from the default locale, turns on checkout image
	 * printing and stores the settings. show() does not block, so the settings are written while
	 * the dialog is still open.
	 */
	private void onFirstStart()
	{
		WebView licenseView = new WebView(this);
		Dynatrace.registerWebView(licenseView);
		 try
		 {
			InputStream inputStream = getResources().getAssets().open("license.html");
		    // The buffer is sized with available() and filled by a single read. Any exception here
		    // leaves the WebView empty, and the dialog is still shown.
		    byte[] bytes = new byte[inputStream.available()];
		    inputStream.read(bytes);
		    String licenseText = new String(bytes);
		    licenseView.loadData(licenseText, "text/html; charset=UTF-8", null);
		 }
         catch (Exception e)
         {
        	 
         }
		 		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("TabShop License Agreement");
		builder.setView(licenseView);
		builder.setCancelable(false);
		builder.setPositiveButton("I agree", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}			
		});
		
		AlertDialog dialog = builder.create();
	    dialog.show();

		
		//Initialization for US tax calculation
		Model.getInstance().getSettings().setUSTaxMode(false);
		Locale locale = Locale.getDefault();
		if (locale != null)
		{
			// Only a default country of exactly "US" turns US tax mode on: en_US does, while en_GB
			// or es_MX leave it off.
			if(locale.getCountry().equals("US"))
			{
				Model.getInstance().getSettings().setUSTaxMode(true);
			}
		}
		
		Model.getInstance().getSettings().setCheckoutImagePrint(true);
		Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE));
	}
	
	/**
	 * Runs initLibrary on a new thread and posts the outcome to hRefresh, so the settings are
	 * updated on the main thread.
	 */
	private void initPayPalLibrary()
	{
		Thread libraryInitializationThread = new Thread()
	      {
	          @Override
	          public void run()
	          {
	              // initializing library can take some time - so occur in background
	              // instead of blocking the UI.
	              initLibrary();
	              if (PayPal.getInstance().isLibraryInitialized())
	              {
	            	  hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
	              }
	              else
	              {
	            	  hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
	              }
	          }
	      };
	      libraryInitializationThread.start();
	}

	/**
   * Initializes the PayPal library once, using the configured locale.
   */
  private void initLibrary() {
          // getInstance is null until initWithAppID has run, so the setup below happens once per
          // process. Later calls skip it, and the thread only reports the library's status.
          PayPal pp = PayPal.getInstance();
          if (pp == null)
          {  // first time initialization
             pp = PayPal.initWithAppID(this, appID, server);
             String isoLang = Model.getInstance().getSettings().getLocale().getLanguage();
             String isoCountry = Model.getInstance().getSettings().getLocale().getCountry();
             // The language is built as language_country from the settings locale, so for example
             // de and AT give "de_AT".
             pp.setLanguage(isoLang + "_" + isoCountry); // Sets the language for the library.
             pp.setFeesPayer(1); 
             pp.setShippingEnabled(false);
             pp.setDynamicAmountCalculationEnabled(false);
          }
   }

	/**
	 * Decodes a bundled image and writes it as a PNG under the same name in the files directory,
	 * where the demo products refer to it. PNG ignores the quality value. An IOException is only
	 * printed, and the caller still creates the product.
	 */
	private void copyBitmapFromAsset(String name)
	{
		try
		{
			Bitmap bmp = BitmapFactory.decodeStream(getAssets().open(name));
			File filesdir = getFilesDir();
			if (filesdir != null)
			{
				FileOutputStream fs = new FileOutputStream(new File(filesdir, name));				
				bmp.compress(Bitmap.CompressFormat.PNG, 90, fs); 
				fs.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Seeds a first install with one tax at 0.1 and one discount at 0.2, then four products that
	 * all use that tax. Burger and coke also carry the discount's id, while cake and cookie pass
	 * -1 in that place and go in /Sweets. It runs on the database task's background thread, after
	 * openDatabases.
	 */
	private void loadDemoModel()
	{
		TaxDataSource tds = Model.getInstance().getTaxDatabase();
		Tax t = tds.createTax("VAT", new BigDecimal("0.1"));
		
		DiscountDataSource dds = Model.getInstance().getDiscountDatabase();
		Discount d = dds.createDiscount("SpecialSale", new BigDecimal("0.2")); 
		
		copyBitmapFromAsset("cake.png");
		copyBitmapFromAsset("cookie.png");
		copyBitmapFromAsset("burger.png");
		copyBitmapFromAsset("coke.png");
		
		ProductDataSource pds = Model.getInstance().getProductDatabase();
		pds.createProduct("1", "Cake", "Sweet cake", 2.99, 1.0, t.getId(), -1, 100, "/Sweets", 0, "cake.png");
		pds.createProduct("2", "Cookie", "Sweet cookie", 1.99, 1.0, t.getId(), -1, 100, "/Sweets", 0, "cookie.png");
		pds.createProduct("3", "Burger", "Meat Burger", 3.99, 1.5, t.getId(), d.getId(), 100, "", 0, "burger.png");
		pds.createProduct("4", "Coke", "Soft Drink", 1.75, 1.0, t.getId(), d.getId(), 100, "", 0, "coke.png");
	}

	@Override
	protected void onStop()
	{
		Callback.onStop(this);
		super.onStop();
	}
	 @Override
		protected void onResume()
		{
			Callback.onResume(this);
			super.onResume();
		}
	@Override
	protected void onDestroy()
	{
		// The listener is removed first so that a settings change during teardown cannot restart
		// sync after stopSync.
		SyncSettings.getInstance().removePropertyChangeListener(syncListener);
		stopSync();
		stopAutoBackup();
		if (openDatabase != null)
		{
			// cancel(true) interrupts the background thread, and a cancelled AsyncTask runs
			// onCancelled instead of onPostExecute.
			openDatabase.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Opens the databases off the main thread and seeds demo data on a first start. It then loads
	 * taxes, discounts, products and the Z report in that order before marking the model ready.
	 * Progress text is posted through a Handler created in onPreExecute, which runs on the main
	 * thread, because the dialog must not be touched from doInBackground.
	 */
	private class OpenDatabaseTask extends AsyncTask<Void,Void,Void>
	{
		private ProgressDialog progressDialog;
		private Handler myHandler;

	     @Override
	     protected void onPreExecute()
	     {
	         progressDialog = ProgressDialog.show(StartActivity.this,getResources().getString(R.string.open_database), 
	        		 getResources().getString(R.string.open_database),true);
	         myHandler = new Handler();
	     }

	     @Override
	    protected Void doInBackground(Void... params)
	    {
			try
			{
				Model.openDatabases(StartActivity.this);
				// The first-start flag is cleared and stored only after the demo data is written,
				// so an exception before this point seeds the data again on the next launch.
				if(Model.getInstance().getSettings().isFirstStart())
				{
					loadDemoModel();
					Model.getInstance().getSettings().setFirstStart(false);
					Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", Context.MODE_PRIVATE));
				}
				 if (progressDialog != null)
				 {
					 myHandler.post(new Runnable() {
			              public void run() {
			            	  progressDialog.setMessage("Load taxes");
			              }
			          });

				 }
				Model.getInstance().loadTaxes(StartActivity.this);
				if (progressDialog != null){
					  myHandler.post(new Runnable() {
				              public void run() {
				            	  progressDialog.setMessage("Load discounts");
				              }
				          });
				}
				Model.getInstance().loadDiscounts(StartActivity.this);
				if (progressDialog != null){
					  myHandler.post(new Runnable() {
				              public void run() {
				            	  progressDialog.setMessage("Load products");
				              }
				          });
				}

				
				Model.getInstance().loadProducts(StartActivity.this);
				Model.getInstance().loadZReport(StartActivity.this);
				// Any exception above is only printed, so the model stays not ready while
				// onPostExecute still closes the dialog.
				Model.getInstance().setModelReady(true);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        progressDialog.dismiss();
	        super.onPostExecute(result);
	    }
	}

	/**
	 * When sending is enabled, schedules a new SyncClientTask every sync interval in milliseconds,
	 * with the first run after one interval; for example, 60000 runs once a minute. When receiving
	 * is enabled, starts a SyncServerTask on the configured port. The listener calls this right
	 * after stopSync, so the new settings take effect.
	 */
	private void startSync(){
		Log.d("TabShop","Start Synchronization");
		if (clientTask == null && SyncSettings.getInstance().isSendSync())
		{
			scheduler = Executors.newSingleThreadScheduledExecutor();
			
			scheduler.scheduleAtFixedRate(new Runnable() {
				  public void run() 
				  {
					  // Exceptions are caught inside run because an uncaught one would cancel all
					  // later runs scheduled by scheduleAtFixedRate.
					  try{
							Log.d("TabShop","Exec Client Synchronization");
							String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					                Settings.Secure.ANDROID_ID); 
						    clientTask = new SyncClientTask(null,android_id);
			        		clientTask.execute();
					  }
					  catch (Exception e) {
							Log.d("TabShop",String.valueOf(e.getMessage()));
					  }
				  }
				}, SyncSettings.getInstance().getSyncInterval(), SyncSettings.getInstance().getSyncInterval(), TimeUnit.MILLISECONDS);
		}
		if (serverTask == null && SyncSettings.getInstance().isReceiveSync())
		{
			Log.d("TabShop","Start Server Synchronization");
			serverTask = new SyncServerTask(SyncSettings.getInstance().getServerPort());
			serverTask.start();
		}
	}
	
	/**
	 * Stops the server, cancels the latest client task and interrupts the scheduler. The task
	 * fields are set back to null so that startSync's checks allow new ones.
	 */
	private void stopSync(){
		
		Log.d("TabShop","Stop Synchronization");
		
		if (serverTask != null)
		{
			serverTask.stop();
			serverTask = null;
		}
		if (clientTask != null)
		{
			clientTask.cancel(true);
			clientTask = null;	
		}
		if (scheduler != null)
		{
			scheduler.shutdownNow();
			
		}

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
