/*
 * Settings screen that loads values from the Model settings singleton into its widgets in onCreate
 * and writes them back in saveAndFinish, which then stores them in the private "Preferences"
 * shared preferences and closes the activity. Buttons open sub-screens, and several of them go to
 * the in-app store instead when the pro version or a feature flag is missing. Some listeners
 * change settings straight away: the directory chooser, the table-name dialog, unchecking the
 * password box and the register button. Text edits reach the settings only through saveAndFinish,
 * which the finish menu item calls. The nested AsyncTask registers the device with the
 * Authorize.Net gateway, and mRegisterTask makes sure only one such task runs at a time.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.ui.DirectoryChooserDialog;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.auth.PasswordAuthentication;
import net.authorize.data.mobile.MobileDevice;
import net.authorize.mobile.Transaction;
import net.authorize.mobile.TransactionType;

/**
 * Settings activity.
 */
public class SettingsActivity extends Activity {

    /**
     * Holds the running registration task, or null when none runs; the register button starts a
     * task only while this is null, and onPostExecute and onCancelled set it back to null.
     */
    private AuthorizeRegisterDeviceTask mRegisterTask = null;

    /**
     * Create settings activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Utils.setTitle(this);

        // Each button lookup is null-checked, so a layout without that button still works; the
        // handler is simply not attached.
        Button databaseSettings = (Button) findViewById(R.id.databaseSettingsButton);
        if (databaseSettings != null) {
            databaseSettings.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ENTER and EXIT wrap every handler body in this class and stay paired, so new
                    // code in a handler goes between them.
                    Callback.onClick_ENTER(v);
                    Intent i = new Intent(getApplicationContext(), SettingsDatabaseActivity.class);
                    SettingsActivity.this.startActivity(i);
                    Callback.onClick_EXIT();
                }

            });
        }

        Button googleSpreadsheetSettings = (Button) findViewById(R.id.googleDriveSettingsButton);
        if (googleSpreadsheetSettings != null) {
            googleSpreadsheetSettings.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    // When the pro flag is off, the click goes to the in-app store rather than to
                    // the settings sub-screen; the same gate is used for sync, payment methods and
                    // the file location.
                    if (!Model.getInstance().getSettings().isProVersion()) {
                        Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                        SettingsActivity.this.startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), SettingsGoogleSpreadsheetActivity.class);
                        SettingsActivity.this.startActivity(i);
                    }
                    Callback.onClick_EXIT();
                }

            });

        }

        Button printSettings = (Button) findViewById(R.id.printerSettingsButton);
        if (printSettings != null) {
            printSettings.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    Intent i = new Intent(getApplicationContext(), SettingsPrintActivity.class);
                    SettingsActivity.this.startActivity(i);
                    Callback.onClick_EXIT();
                }

            });

        }

        Button syncSettings = (Button) findViewById(R.id.syncSettingsButton);
        if (syncSettings != null) {
                syncSettings.setOnClickListener(new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Callback.onClick_ENTER(v);
                        if (!Model.getInstance().getSettings().isProVersion()) {
                            Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                            SettingsActivity.this.startActivity(i);
                        } else {
                            Intent i = new Intent(getApplicationContext(), SyncSettingsActivity.class);
                            SettingsActivity.this.startActivity(i);
                        }
                        Callback.onClick_EXIT();
                    }

                });
        }

        Button tableNamesButton = (Button) findViewById(R.id.tableNamesButton);
        if (tableNamesButton != null) {
            tableNamesButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    // Opens a dialog that edits the table-name list in place; see changeTableName.
                    changeTableName();
                    Callback.onClick_EXIT();
                }

            });


        }

        Button paymentMethodsButton = (Button) findViewById(R.id.paymentMethodsButton);
        if (paymentMethodsButton != null) {
            paymentMethodsButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    if (!Model.getInstance().getSettings().isProVersion()) {
                        Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                        SettingsActivity.this.startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), ManagePaymentMethodsActivity.class);
                        SettingsActivity.this.startActivity(i);
                    }
                    Callback.onClick_EXIT();
                }

            });


        }

        // Unlike most lookups, this one is not null-checked, so the layout must contain the
        // stripekey field; the same holds for minStockValueLayout, minStockValue and
        // kitchenDisplayHost below.
        EditText stripekey = (EditText) findViewById(R.id.stripekey);
        stripekey.setText(Model.getInstance().getSettings().getStripeKey());

        LinearLayout minStockValueLayout = (LinearLayout) findViewById(R.id.minStockValueLayout);
        // Made visible in code whatever the layout's default visibility is.
        minStockValueLayout.setVisibility(View.VISIBLE);

        EditText minStock = (EditText) findViewById(R.id.minStockValue);
        // Calling toString requires getMinStockValue to return a non-null value.
        minStock.setText(Model.getInstance().getSettings().getMinStockValue().toString());

        CheckBox taxMode = (CheckBox) findViewById(R.id.exclusiveTaxMode);
        if (taxMode != null) taxMode.setChecked(Model.getInstance().getSettings().isUSTaxMode());

        // Looked up as a TextView here, but saveAndFinish casts the same id to EditText, so the
        // view must be an EditText.
        TextView kitchenDisplay = (TextView) findViewById(R.id.kitchenDisplayHost);
        kitchenDisplay.setText(Model.getInstance().getSettings().getKitchenDisplayHost());

        EditText shopText = (EditText) findViewById(R.id.shopText);
        if (shopText != null) shopText.setText(Model.getInstance().getSettings().getShopText());

        EditText bankTransferText = (EditText) findViewById(R.id.e_banktransfer);
        if (bankTransferText != null) bankTransferText.setText(Model.getInstance().getSettings().getInvoicingInfos());

        EditText shopName = (EditText) findViewById(R.id.shopName);
        if (shopName != null) shopName.setText(Model.getInstance().getSettings().getShopName());

        EditText paypalEmail = (EditText) findViewById(R.id.paypalAcount);
        if (paypalEmail != null) paypalEmail.setText(Model.getInstance().getSettings().getPaypalAccount());

        EditText bitcoin = (EditText) findViewById(R.id.bitcoin);
        if (bitcoin != null) bitcoin.setText(Model.getInstance().getSettings().getBitcoinAddress());

        final EditText authorize_login = (EditText) findViewById(R.id.authorizeLogin);
        if (authorize_login != null) authorize_login.setText(Model.getInstance().getSettings().getAuthorizeNetLogin());


        final EditText authorize_pwd = (EditText) findViewById(R.id.authorizepwd);
        if (authorize_pwd != null) authorize_pwd.setText(Model.getInstance().getSettings().getAuthorizeNetPwd());

        Button authorize_register = (Button) findViewById(R.id.authorize_register);
        if (authorize_register != null) {
            authorize_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Callback.onClick_ENTER(view);
                    // Copies the typed login and password into the settings before the task
                    // starts, because doInBackground reads them from the settings and not from the
                    // widgets; they are not yet in shared preferences until saveAndFinish runs.
                    if (authorize_login != null && authorize_pwd != null) {
                        Model.getInstance().getSettings().setAuthorizeNetPwd(authorize_pwd.getText().toString());
                        Model.getInstance().getSettings().setAuthorizeNetLogin(authorize_login.getText().toString());
                    }
                    // A second tap while a registration is in progress does nothing, because
                    // mRegisterTask is still non-null.
                    if (mRegisterTask == null) {
                        mRegisterTask = new AuthorizeRegisterDeviceTask();
                        mRegisterTask.execute((Void)null);
                    }
                    Callback.onClick_EXIT();
                }
            });

        }

        EditText posIdText = (EditText) findViewById(R.id.posId);
        if (posIdText != null) posIdText.setText(Integer.toString(Model.getInstance().getSettings().getPos_id()));

        EditText nrOfInvoicesText = (EditText) findViewById(R.id.nrOfOpenInvoices);
        if (nrOfInvoicesText != null) {
            // Without the gastro feature the table count is shown but cannot be edited;
            // saveAndFinish still parses whatever the field holds.
            if (!Model.getInstance().getSettings().hasGastroFeature()) {
                nrOfInvoicesText.setEnabled(false);
            }
            nrOfInvoicesText.setText(Integer.toString(Model.getInstance().getSettings().getNrOfTables()));
        }

        EditText invoiceTitle = (EditText) findViewById(R.id.invoiceTitle);
        if (invoiceTitle != null) {
            String _invoiceTitle = Model.getInstance().getSettings().getInvoiceTitle();
            // A null or blank title such as "   " falls back to the print_invoice_title resource,
            // and that default is also written to the settings so that saving keeps it.
            if (_invoiceTitle != null && !_invoiceTitle.trim().equals("")) {
                invoiceTitle.setText(_invoiceTitle);
            } else {
                invoiceTitle.setText(getResources().getString(R.string.print_invoice_title));
                Model.getInstance().getSettings().setInvoiceTitle(getResources().getString(R.string.print_invoice_title));
            }
        }


        final CheckBox pwdCB = (CheckBox) findViewById(R.id.adminPwdCheckbox);
        pwdCB.setChecked(Model.getInstance().getSettings().isCheckPassword());
        // Without the password feature, any toggle opens the store and the box is reset to
        // unchecked. With the feature, unchecking clears checkPassword at once, while checking
        // takes effect only in saveAndFinish together with a non-blank password.
        pwdCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!Model.getInstance().getSettings().hasPwdFeature()) {
                    Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                    SettingsActivity.this.startActivity(i);
                    // Reset without this listener, so the store does not open a second time.
                    buttonView.setOnCheckedChangeListener(null);
                    // The listener is detached around this call, so the reset does not fire
                    // onCheckedChanged again.
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(this);
                } else {
                    if (!isChecked) {
                        Model.getInstance().getSettings().setCheckPassword(false);
                    }
                }

            }
        });

        // Fills the spinner and selects the stored locale before the selection listener below is
        // attached; the spinner still reports that first selection once it is laid out, which
        // firstSelect absorbs.
        fillLocalesSpinner();

        final EditText fileStorageLocation = (EditText) findViewById(R.id.file_storage_location);
        if (fileStorageLocation != null) {
            fileStorageLocation.setText(Model.getInstance().getSettings().getFileslocation());
            fileStorageLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Acts only when the field gains focus; losing focus does nothing.
                    if (!b) {
                        return;
                    }
                    if (!Model.getInstance().getSettings().isProVersion()) {
                        Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                        SettingsActivity.this.startActivity(i);
                    } else {
                        DirectoryChooserDialog.Result rb = new DirectoryChooserDialog.Result()
                        {
                            @Override
                            public void onChooseDirectory(String dir) {
                                // The chosen directory goes into the settings right away, and the
                                // field text is updated so that saveAndFinish writes back the same
                                // value.
                                Model.getInstance().getSettings().setFileslocation(dir);
                                fileStorageLocation.setText(dir);
                            }
                        };
                        new DirectoryChooserDialog(SettingsActivity.this, false, rb, "//");
                    }
                }
            });
        }

        // manual currency symbol edit
        final EditText manualCurrencySymbolText = (EditText) findViewById(R.id.manualCurrencySymbol);
        // Shows the stored currency symbol; picking a different locale overwrites this text with
        // that locale's currency code.
        String manualCurrencySymbol = Model.getInstance().getSettings().getCurrencySymbol();
        manualCurrencySymbolText.setText(manualCurrencySymbol);
        Spinner sp = (Spinner) findViewById(R.id.localeSpinner);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Callback.onItemSelected_ENTER(view, i);
                if (!firstSelect) {
                    // Position i maps to the locale at the same index, because fillLocalesSpinner
                    // built the names in the order returned by getAvailableLocales; the length
                    // check skips any position that is out of range.
                    Locale[] locales = Locale.getAvailableLocales();
                    if (locales != null && locales.length > i) {
                        NumberFormat formatter = NumberFormat.getInstance(locales[i]);
                        // Writes the ISO code, for example "USD" for an English/United States
                        // locale, and not a symbol; the user can still edit the text before
                        // saving.
                        manualCurrencySymbolText.setText(formatter.getCurrency().getCurrencyCode());
                    }
                } else {
                    firstSelect = false;
                }
                Callback.onItemSelected_EXIT();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    // prevent locale spinner from setting currency on startup
    boolean firstSelect = true;

    @Override
    protected void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void fillLocalesSpinner() {
        // names runs parallel to locales, index for index; selIndex stays 0, the first locale,
        // when the stored locale is not among the available ones.
        Locale[] locales = Locale.getAvailableLocales();
        String []names = new String[locales.length];
        int selIndex = 0;
        for (int i=0; i < locales.length; i++) {
            names[i] = locales[i].getDisplayName();
            if (locales[i].equals(Model.getInstance().getSettings().getLocale())) {
                selIndex = i;
            }
        }

        Spinner sp = (Spinner) findViewById(R.id.localeSpinner);
        if (sp != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            sp.setAdapter(adapter);
            sp.setSelection(selIndex);
        }
    }


    /**
     * Save changed settings and finish activity.
     */
    public void saveAndFinish() {
        // Only NumberFormatException is caught. A non-numeric POS id or table count skips every
        // field read after it, but settings are still stored at the end with whatever was set so
        // far.
        try {
            CheckBox taxMode = (CheckBox) findViewById(R.id.exclusiveTaxMode);
            if (taxMode != null) Model.getInstance().getSettings().setUSTaxMode(taxMode.isChecked());

            EditText stripekey = (EditText) findViewById(R.id.stripekey);
            Model.getInstance().getSettings().setStripeKey(stripekey.getText().toString());

            EditText shopText = (EditText) findViewById(R.id.shopText);
            Model.getInstance().getSettings().setShopText(shopText.getText().toString());

            EditText kitchenDisplay = (EditText) findViewById(R.id.kitchenDisplayHost);
            Model.getInstance().getSettings().setKitchenDisplayHost(kitchenDisplay.getText().toString());

            // store locale & the manually set currency symbol

            Locale []locales = Locale.getAvailableLocales();

            Spinner sp = (Spinner) findViewById(R.id.localeSpinner);
            // The selected position is mapped back to a Locale through the same array order that
            // fillLocalesSpinner used.
            Model.getInstance().getSettings().setLocale(locales[sp.getSelectedItemPosition()]);

            EditText manualCurrencySymbolText = (EditText) findViewById(R.id.manualCurrencySymbol);
            String manualCurrencySymbol = manualCurrencySymbolText.getText().toString();
            // A blank symbol field keeps the previously stored currency symbol instead of clearing
            // it.
            if (manualCurrencySymbol != null && !manualCurrencySymbol.trim().equals(""))
                Model.getInstance().getSettings().setCurrencySymbol(manualCurrencySymbol);

            // get pos id
            EditText posIdText = (EditText) findViewById(R.id.posId);
            String posStr = posIdText.getText().toString();
            // Example: "5" is stored, "0" and "99" are ignored because only 1 to 98 is accepted,
            // and "abc" or an empty field throws, which jumps to the outer catch.
            int posId = Integer.parseInt(posStr);
            if (posId > 0 && posId < 99) {
                Model.getInstance().getSettings().setPos_id(posId);
            }

            EditText shopName = (EditText) findViewById(R.id.shopName);
            Model.getInstance().getSettings().setShopName(shopName.getText().toString());

            EditText bankTransferText = (EditText) findViewById(R.id.e_banktransfer);
            Model.getInstance().getSettings().setInvoicingInfos(bankTransferText.getText().toString());

            EditText paypalEmail = (EditText) findViewById(R.id.paypalAcount);
            Model.getInstance().getSettings().setPaypalAccount(paypalEmail.getText().toString());

            EditText bitcoin = (EditText) findViewById(R.id.bitcoin);
            Model.getInstance().getSettings().setBitcoinAddress(bitcoin.getText().toString());

            final EditText authorize_login = (EditText) findViewById(R.id.authorizeLogin);
            if (authorize_login != null) {
                Model.getInstance().getSettings().setAuthorizeNetLogin(authorize_login.getText().toString());
            }


            final EditText authorize_pwd = (EditText) findViewById(R.id.authorizepwd);
            if (authorize_pwd != null) {
                Model.getInstance().getSettings().setAuthorizeNetPwd(authorize_pwd.getText().toString());
            }

            EditText invoiceTitle = (EditText) findViewById(R.id.invoiceTitle);
            Model.getInstance().getSettings().setInvoiceTitle(invoiceTitle.getText().toString());

            EditText nrOfInvoicesText = (EditText) findViewById(R.id.nrOfOpenInvoices);
            // Only positive counts are stored: "0" or "-3" keep the old value, and an empty field
            // throws NumberFormatException into the outer catch.
            int nr = Integer.parseInt(nrOfInvoicesText.getText().toString());
            if (nr > 0) {
                Model.getInstance().getSettings().setNrOfTables(nr);
            }


            final CheckBox pwdCB = (CheckBox) findViewById(R.id.adminPwdCheckbox);
            // Replaces the onCreate listener, so from here on unchecking only clears checkPassword
            // and no longer redirects to the store.
            pwdCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        Model.getInstance().getSettings().setCheckPassword(false);
                    }

                }
            });

            EditText password = (EditText) findViewById(R.id.password);
            String p = password.getText().toString();
            // Password checking is enabled only when the box is checked and the password field is
            // not blank; a checked box with an empty password leaves the stored password and flag
            // unchanged.
            if (pwdCB.isChecked() && !p.trim().equals("")) {
                Model.getInstance().getSettings().setPassword(p);
                Model.getInstance().getSettings().setCheckPassword(pwdCB.isChecked());
            }

            EditText minStock = (EditText) findViewById(R.id.minStockValue);
            // Has its own catch, so invalid input such as "abc" or "" keeps the old minimum stock
            // value and lets the remaining fields still be saved.
            try {
                Model.getInstance().getSettings().setMinStockValue(new BigDecimal(minStock.getText().toString()));
            } catch (Exception ex) {
            }

            EditText fileStorageLocation = (EditText) findViewById(R.id.file_storage_location);
            Model.getInstance().getSettings().setFileslocation(fileStorageLocation.getText().toString());

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            CrashLog.getInstance().logException(ex);
        }

        // Runs even after the outer catch fires, so partial changes made before a parse error are
        // persisted.
        Model.getInstance().getSettings().storeSettings(this.getSharedPreferences("Preferences", MODE_PRIVATE));
        finish();



    }

    /**
     * Create action bar menu.
     *
     * @param menu action bar menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    /**
     * Prepare action bar menu.
     *
     * @param menu action bar menu
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processing of action bar clicks.
     *
     * @param item action bar item
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Callback.onOptionsItemSelected_ENTER(item);
        // Every item, including ones not handled here, returns true after the switch.
        switch (item.getItemId()) {
        case R.id.menu_help:
			try {
				// If no app can handle the view intent, startActivity throws
				// ActivityNotFoundException and a toast is shown instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.youtube.com/playlist?list=PLaF9sQLFlVTiZ0x5fACIREMlz5MZZy-XR"));
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "No video player installed!", Toast.LENGTH_LONG).show();
			}
			break;

        case R.id.menu_finish:
            saveAndFinish();
            break;

        }

        Callback.onOptionsItemSelected_EXIT();
        return true;
    }


    /**
     * Changes the table name
     */
    private void changeTableName() {
        final String okStr = getResources().getString(R.string.ok);


        // names is read once here, and after an edit the list is refreshed from it; the new name
        // only appears if getTableNames returns the same list object each time it is called.
        final List<String> names = Model.getInstance().getSettings().getTableNames();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final ListView listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Callback.onItemClick_ENTER(view, i);
                // Copies the tapped position into a final local, because the inner click handler's
                // own parameter i hides it.
                final int index = i;
                AlertDialog.Builder nameDialog = new AlertDialog.Builder(SettingsActivity.this);
                final EditText ed = new EditText(SettingsActivity.this);
                // Assumes the tapped position exists in names, which holds because the adapter was
                // built from the same list.
                ed.setText(names.get(i));
                nameDialog.setView(ed);
                nameDialog.setTitle(getResources().getString(R.string.menu_change_table_name));
                nameDialog.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Changes the name in the in-memory settings list only; it reaches shared
                        // preferences when saveAndFinish later stores the settings.
                        Model.getInstance().getSettings().getTableNames().set(index, ed.getText().toString());
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_list_item_1, names.toArray(new String[]{}));
                        // A new adapter is set rather than updating the old one, so the list shows
                        // the renamed entry.
                        listView.setAdapter(adapter2);
                        listView.refreshDrawableState();
                    }
                });
                nameDialog.show();
                Callback.onItemClick_EXIT();
            }
        });
        alertDialog.setView(listView);

        alertDialog.setTitle(getResources().getString(R.string.menu_change_table_name));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names.toArray(new String[]{}));
        listView.setAdapter(adapter);
        // The outer OK button has no listener and only closes the dialog, since each rename was
        // already applied in the item dialog.
        alertDialog.setPositiveButton(okStr, null);
        alertDialog.show();
    }

    /**
     * These lifecycle overrides call Callback and then super, and keep no state of their own.
     */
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
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStop() {
        Callback.onStop(this);
        super.onStop();
    }

    /**
     * Represents an asynchronous device registration task with Authorize.Net.
     */
    public class AuthorizeRegisterDeviceTask extends AsyncTask<Void, Void, Void> {

        /**
         * A 'failure' result code.
         */
        public static final int RESULT_FAILURE = -2;

        /**
         * Created in doInBackground from the stored credentials and used to build and post the
         * registration transaction.
         */
        protected Merchant _merchant = null;

        /**
         * Set to "Success" or "Error" on the background thread and read in onPostExecute as the
         * alert title.
         */
        private String msg;
        private ProgressDialog progressDialog;

        /**
         * Gateway response of the last post; it stays null if an exception occurs before the post
         * returns.
         */
        net.authorize.mobile.Result registerResult;

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog using the same string as title and message until
            // onPostExecute or onCancelled dismisses it.
            progressDialog = ProgressDialog.show(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.authorizenet), SettingsActivity.this.getResources().getString(R.string.authorizenet), true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Login, password and device ID all come from the settings, so the register button
                // must copy the typed fields there before the task starts.
                PasswordAuthentication loginCredentials =
                        PasswordAuthentication.createMerchantAuthentication(Model.getInstance().getSettings().getAuthorizeNetLogin(),
                                Model.getInstance().getSettings().getAuthorizeNetPwd(),
                                Model.getInstance().getSettings().getAuthorizeNetDeviceID());

                // Always targets the production gateway environment.
                _merchant =
                        Merchant.createMerchant(
                                Environment.PRODUCTION,
                                loginCredentials
                        );
                // Sets the merchant's duplicate-transaction window to 30 seconds.
                _merchant.setDuplicateTxnWindowSeconds(30);

                // A device-registration transaction carrying the stored device ID; no payment is
                // made.
                Transaction currentTransaction = _merchant.createMobileTransaction(TransactionType.MOBILE_DEVICE_REGISTRATION);
                MobileDevice mobileDevice = MobileDevice.createMobileDevice(
                        Model.getInstance().getSettings().getAuthorizeNetDeviceID(),
                        "TabShop",
                        ""
                );
                currentTransaction.setMobileDevice(mobileDevice);

                // The result is cast to the mobile Result type, and isResponseOk decides whether
                // the message is "Success" or "Error".
                registerResult = (net.authorize.mobile.Result) _merchant.postTransaction(currentTransaction);
                if (registerResult.isResponseOk()) {
                    this.msg = "Success";
                } else {
                    this.msg = "Error";
                }

            } catch (Exception e) {
                // Any exception, such as a network error or a failed cast, ends up as "Error"; the
                // exception itself is discarded.
                this.msg = "Error";
            }

            try {
                // Adds a one-second pause before onPostExecute runs; an interrupt returns early
                // with the same null result.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return null;
            }


            return null;
        }

        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            // Clears the guard first, so the register button can start a new task once this one
            // has finished.
            mRegisterTask = null;
            // Closes the progress dialog opened in onPreExecute before the result alert is shown.
            progressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            // The title is "Success" or "Error" depending on the gateway response; a request that
            // throws also gives "Error".
            builder.setTitle(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // The empty handler leaves only the dialog's own dismiss on OK.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .create()
                    .show();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also clears the guard and closes the progress dialog, but shows no
            // result alert.
            mRegisterTask = null;
            progressDialog.dismiss();
        }
    }

}
