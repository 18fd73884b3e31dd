/*
 * Runs the checkout screen for the current cart, or its split part, and turns it into a stored
 * invoice. onCreate wires the views, and calcNumbers sums the positions and shows the total. The
 * chosen payment method's id becomes the checkout type for startCheckoutProcess, which builds the
 * invoice and sends it to one handler per type. Each handler returns a status. Handlers that hand
 * off to another app or activity return open, and the invoice is completed later from
 * onActivityResult or, for PayPal Here, from handlePassedData in onResume. storeAndFinishInvoice
 * saves, exports, prints and syncs the invoice, updates customer balances, clears the cart and
 * closes the screen.
 */
package at.garlavia.tshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.bitcoin.BitcoinUtils;
import at.garlavia.tshop.checkout.AuthorizeNetChargeCardActivity;
import at.garlavia.tshop.checkout.LoginActivity;
import at.garlavia.tshop.checkout.StripeCheckoutActivity;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.sync.googlespreadsheet.InvoiceSync;
import at.garlavia.tshop.ui.CustomerAccountSelectedListener;
import at.garlavia.tshop.ui.CustomerAccountSelectorFragment;

import com.payleven.payment.api.ApiPaymentCompletedStatus;
import com.payleven.payment.api.ApiSalesHistoryCompletedStatus;
import com.payleven.payment.api.ApiTransactionDetailsCompletedStatus;
import com.payleven.payment.api.PaylevenApi;
import com.payleven.payment.api.PaylevenResponseListener;
import com.payleven.payment.api.TransactionRequest;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends FragmentActivity {

	private CheckBox print; 
	private CheckBox pdf;
	private CheckBox image;
	private TextView customerName;
	private TextView customerAdr;
	private TextView customerEmail;
	private TextView checkoutSumText;
	private TextView returnCashText;
	/**
	 * Sum of the positions being checked out. It is set by calcNumbers and read by the cash-change
	 * calculation and the cash handler.
	 */
	private BigDecimal total;
	private TextView givenCash;
	/**
	 * Cash typed in by the user. Together with retCash it is copied onto the invoice when it is
	 * stored.
	 */
	private BigDecimal given = new BigDecimal(0);
	private BigDecimal retCash = new BigDecimal(0);
	private Invoice invoice;
	/**
	 * Checkout type and status are shared between startCheckoutProcess, the result callbacks and
	 * handlePassedData. storeAndFinishInvoice writes both onto the invoice.
	 */
	private int checkoutType = 0;
	private int checkoutStatus = 0;
	/**
	 * Customer account picked for this sale, or passed in by id. It is attached to each invoice
	 * created and may have its balance raised.
	 */
	private CustomerAccount mCustomerAccount;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them to know
	 * which payment flow returned.
	 */
	public final static int AUTHORIZE_NET_CHARGE_CARD_REQUEST = 5001;
	public final static int PAYLEVEN_REQUEST_RESULT = 133;
	public final static int YODA_REQUEST_RESULT = 5002;
	public final static int STRIPE_REQUEST_RESULT = 5003;
	
	private static final int CONTACT_PICKER_RESULT = 10013;
	private static final int PAYPAL_RESULT = 5004;
	
	/**
	 * True only when the screen was opened with a customer account id. The invoice total is then
	 * added to that account's balance.
	 */
	private boolean mIsAccountCreditPurchase = false;
	
	private AsyncTask<String, Void, Void> task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		
		Utils.setTitle(this);
		
		customerName = (TextView)findViewById(R.id.customerText);
		customerAdr = (TextView)findViewById(R.id.customerAddressText);
		customerEmail = (TextView)findViewById(R.id.customerEmail);
		final TextView nrOfPrints = (TextView)findViewById(R.id.numberOfPrints);
		// Shows the configured print count. The cash button's click reads it back and saves it if
		// it was edited.
		nrOfPrints.setText(Integer.toString(Model.getInstance().getSettings().getInvoicePrintMultiply()));
		
		// Opening with an account id preselects that customer and marks the sale as an account
		// credit purchase.
		if (this.getIntent().hasExtra("CUSTOMER_ACCOUNT_ID")) {
			mCustomerAccount = CustomerAccounts.ITEM_MAP.get(this.getIntent().getIntExtra("CUSTOMER_ACCOUNT_ID", 0));
			setCustomer(mCustomerAccount);
			mIsAccountCreditPurchase = true;
		}
		
		print = (CheckBox) findViewById(R.id.printCheckbox);
		if (print != null) {
			print.setChecked(Model.getInstance().getSettings().isCheckoutPrint());
		}
		pdf = (CheckBox) findViewById(R.id.pdfCheckbox);
		if (pdf != null) {
			pdf.setChecked(Model.getInstance().getSettings().isCheckoutPdfPrint());
		}
		image = (CheckBox) findViewById(R.id.imageCheckbox);
		if (image != null) {
			image.setChecked(Model.getInstance().getSettings().isCheckoutImagePrint());
		}
		checkoutSumText = (TextView)findViewById(R.id.checkoutSum);
		givenCash = (TextView)findViewById(R.id.givenCash);
		if (givenCash != null) {
			// Recomputes the change on every edit. For example, a total of 12.50 and an entry of
			// "20" give a change of 7.50.
			givenCash.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					String str = arg0.toString();
					if (!str.equals("")) {
						try {
							// Float.parseFloat and the BigDecimal constructor both throw
							// NumberFormatException on bad input, so text such as "abc" only
							// blanks the change field. given and retCash then keep their previous
							// values.
							Float.parseFloat(str);
							given = new BigDecimal(str);
							retCash = given.subtract(total);
							returnCashText.setText(retCash.toString());
						} catch (NumberFormatException nfe) {
							returnCashText.setText("");
						}		
					}
					else {
						returnCashText.setText("");
						given = new BigDecimal(0);
						retCash = new BigDecimal(0);
					}
				}
			});
			
		}
		returnCashText = (TextView)findViewById(R.id.returnCash);
		final Button cash = (Button) findViewById(R.id.cashButton);
		// With no enabled payment methods nothing can be paid, so the screen closes at once. When
		// there are methods, the first one is the default tag on the button.
		final List<PaymentMethod> pms = Model.getInstance().getEnabledPaymentMethods();
		
		if (pms != null && pms.size() > 0) {
			cash.setTag(pms.get(0));
		}
		else {
			finish();
			return;
		}
		
		if (cash != null) {
			cash.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (nrOfPrints != null) {
						try {
							// A print count that is not a number is ignored, and the stored count
							// stays as it was.
							int printCount = Integer.parseInt(nrOfPrints.getText().toString());
							if (Model.getInstance().getSettings().getInvoicePrintMultiply() != printCount) {
								Model.getInstance().getSettings().setInvoicePrintMultiply(printCount);
								Model.getInstance().getSettings().storeSettings(
										CheckoutActivity.this.getSharedPreferences("Preferences", MODE_PRIVATE));
							}
						}
						catch (Exception e) {
							
						}
					}
					// The payment method's id doubles as the checkout type that
					// startCheckoutProcess switches on.
					PaymentMethod pm = (PaymentMethod)cash.getTag();
					startCheckoutProcess((int)pm.getId());				
					
				}
			});
		}
		
		
		Spinner pMethod = (Spinner) findViewById(R.id.pmChooser);
		// Names are added in the same order as pms, so a spinner position indexes both the adapter
		// and pms.
		String[] m = new String[pms.size()];
		int i = 0;
		for (PaymentMethod pm : pms) {
			m[i] = pm.getName();
			i++;
		}
		
		final ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pMethod.setAdapter(adapter);
		// Restores the last used method only if that index still exists. With 3 methods and a
		// remembered index of 3, the check fails and the first entry stays selected.
		if (pMethod.getAdapter().getCount() > Model.getInstance().getSettings().getLastUsedPaymentIndex()) {
			pMethod.setSelection(Model.getInstance().getSettings().getLastUsedPaymentIndex());
		}
		pMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Keeps the button's label, its payment-method tag and the remembered index in
				// step with the spinner choice.
				cash.setText(adapter.getItem(arg2));
				cash.setTag(pms.get(arg2));
				Model.getInstance().getSettings().setLastUsedPaymentIndex(arg2);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		final CheckBox custInfoChoice = (CheckBox)findViewById(R.id.customerInfoCheckbox);
		final LinearLayout infoBox = (LinearLayout)findViewById(R.id.customerInfoBox);
		// The checkbox only shows or hides the customer fields. createInvoice reads the fields
		// either way.
		if ((custInfoChoice != null) && infoBox != null) {
			custInfoChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						infoBox.setVisibility(View.VISIBLE);
					}
					else {
						infoBox.setVisibility(View.GONE);
					}
					
				}
			});
		}
		
		Button searchCustomer = (Button)findViewById(R.id.searchCustomer);
		searchCustomer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try { 
	                // Opens the system contact picker. The chosen contact comes back in
	                // onActivityResult under CONTACT_PICKER_RESULT.
	                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	                startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	          } catch (ActivityNotFoundException e) { 
	                Toast.makeText(CheckoutActivity.this, "No Contact Activity found!", Toast.LENGTH_SHORT).show(); 
	          }
				
			}
		});
		
		final CustomerAccountSelectorFragment ca = (CustomerAccountSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.ca);
		if (ca != null) {
			// Choosing an account in the embedded selector fills the customer fields just as a
			// passed-in account id does.
			ca.setOnCustomerAccountSelectedListener(new CustomerAccountSelectedListener() {
				
				@Override
				public void selected(CustomerAccount customer) {
					setCustomer(customer);
				}
			});
		}
		
		// Runs last, because it writes into the sum and change views found above and may fill the
		// customer from restored positions.
		calcNumbers();
	}
	
	/**
	 * A null account is ignored, so the fields keep what they showed before. A non-null account
	 * fills the fields and forces the customer box open.
	 */
	private void setCustomer(CustomerAccount ca) {
		if (ca != null) {
			mCustomerAccount = ca;
			customerName.setText(ca.getFirstName() + " " + ca.getLastName());
			customerAdr.setText(ca.getAddress());
			customerEmail.setText(ca.getEmail());
			
			((CheckBox)findViewById(R.id.customerInfoCheckbox)).setChecked(true);
			((LinearLayout)findViewById(R.id.customerInfoBox)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		handlePassedData();
	}
	/**
	 * Completes a PayPal Here sale. A return link carrying a non-empty InvoiceId marks it charged,
	 * building the invoice from the cart first if this instance has none. Without link data,
	 * returning to this screen after a PayPal Here hand-off (checkoutType already PayPal Here)
	 * also counts as charged.
	 */
	private void handlePassedData() {
		
		Uri data = this.getIntent().getData();
		
		if (data != null) {
			String invoiceId = data.getQueryParameter("InvoiceId");
			if (invoiceId != null && !invoiceId.equals("")) {
				if (invoice == null) {
					// PayPal Here's return link opened a new checkout: the sale is still the cart's
					checkoutType = Invoice.CHECKOUT_TYPE_PAYPALHERE;
					invoice = createInvoice();
				}
				checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
				storeAndFinishInvoice();
			}
		}
		else {
			if (checkoutType == Invoice.CHECKOUT_TYPE_PAYPALHERE) {
				checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
				storeAndFinishInvoice();
			}
		}
		
	}
	
	private void calcNumbers() {
		NumberFormat f = Model.getInstance().getSettings().getNumberFormatter();
		total = new BigDecimal(0);
		ArrayList<InvoicePositionActive> positions;
		
		// The split positions are picked here under the same rule as in createInvoice, so the
		// shown total matches the invoice.
		if (Model.getInstance().isInSplitMode()) {
			positions = Model.getInstance().getSplitedPositions();
		}
		else {
			positions = Model.getInstance().getPositions();
		}
		
		for (int i = 0; i < positions.size(); i++) {
			total = total.add(positions.get(i).getTotal());
			// Each restored position sets the customer, so the last restored position that has an
			// account decides who is shown.
			if (positions.get(i) instanceof InvoicePositionRestored) {
				setCustomer(((InvoicePositionRestored)positions.get(i)).getmCustomerAccount());
			}
		}
		
		if (checkoutSumText != null) {
			checkoutSumText.setText(f.format(total) + " " + Model.getInstance().getSettings().getCurrencySymbol());
		}
		if (returnCashText != null) {
			// The change field starts at a formatted zero until cash is typed.
			returnCashText.setText(f.format(0.0) + " " + Model.getInstance().getSettings().getCurrencySymbol());
		}
	}
	
	/**
	 * Each attempt builds a new invoice from the current fields and positions. A handler that
	 * returns open leaves the invoice unsaved until a result arrives, and starting again replaces
	 * it.
	 */
	private void startCheckoutProcess(int cType) {
		checkoutType = cType;
		checkoutStatus = Invoice.CHECKOUT_STATUS_OPEN;
		invoice = createInvoice();
		switch (cType) {
		case Invoice.CHECKOUT_TYPE_INVOICE:
			checkoutStatus = startInvoiceCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_CASH:
			checkoutStatus = startCashCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_CREDITCARD:
			checkoutStatus = startCreditCardCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_CASHCARD:
			checkoutStatus = startCashCardCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_PAYPAL:
			checkoutStatus = startPayPalCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_CHECK:
			checkoutStatus = startCheckCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_PAYPALHERE:
			checkoutStatus = startPayPalHereCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_BITCOIN:
			checkoutStatus = startBitcoinCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_AUTHORIZENET:
			checkoutStatus = startAuthorizeNetCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_PAYLEVEN:
			checkoutStatus = startPaylevenCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_YODO:
			checkoutStatus = startYodoCheckoutProcess();
			break;
		case Invoice.CHECKOUT_TYPE_STRIPE:
			checkoutStatus = startStripeCheckoutProcess();
			break;
		}
		
		// payment method ids above 100 count as checked out right away
		if(cType > Invoice.CHECKOUT_TYPE_USERDEFINED) {
			checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
		}
	
		// Any status other than open means the payment is settled now, so the invoice is stored
		// and the screen closes.
		if (checkoutStatus != Invoice.CHECKOUT_STATUS_OPEN) {
			storeAndFinishInvoice();
		}
		
	}
	/**
	 * Copies the shared checkout state onto the invoice before storing it, so the stored record
	 * carries type, status and the cash amounts.
	 */
	private void storeAndFinishInvoice() {
		invoice.setCheckoutType(checkoutType);
		invoice.setCheckoutStatus(checkoutStatus);
		invoice.setGivenCash(given);
		invoice.setReturnedCash(retCash);
		
	
			
		Model.getInstance().storeInvoice(invoice);			
		
		
		try { //save file as PDF or picture in device
			String FILENAME = Long.toString(invoice.getInvoiceNr());
			// The PDF is written whether or not its box is ticked. The box only decides whether a
			// viewer is opened and what is recorded in settings.
			File f = new File(Model.getInstance().getSettings().getFileslocation());
			File pdfFile = Services.getInstance().storeInvoiceAsPDF(invoice, FILENAME, f);
			if (pdf != null && pdf.isChecked()) {
				Model.getInstance().getSettings().setCheckoutPdfPrint(true);
				if (pdfFile != null) {
					Intent intent = new Intent();
				    intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
				    startActivity(intent);
				}
			}
			else {
				Model.getInstance().getSettings().setCheckoutPdfPrint(false);
			}
			if (image != null && image.isChecked()) {
				Model.getInstance().getSettings().setCheckoutImagePrint(true);
				File bmpFile = Services.getInstance().storeInvoiceAsImage(invoice, FILENAME, f);
				if (bmpFile != null) {
					Intent intent = new Intent();
				    intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.fromFile(bmpFile), "image/png");
				    startActivity(intent);
				}
			}
			else {
				Model.getInstance().getSettings().setCheckoutImagePrint(false);
			}
		}
		catch (Exception ex) {
			
		}
		if(print.isChecked()){ //send the print request to the receipt printer
			Model.getInstance().getSettings().setCheckoutPrint(true);
			// One PrintAsyncTask per copy, because an AsyncTask instance can run only once. A
			// multiply of 2 queues two print jobs.
			for(int i = 0; i < Model.getInstance().getSettings().getInvoicePrintMultiply(); i++){
				new PrintAsyncTask().execute(invoice);
			}
		}else{
			Model.getInstance().getSettings().setCheckoutPrint(false);
		}
		
		if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) {
			InvoiceSync.syncGoogleSpreadsheet(CheckoutActivity.this); //sync Invoice to Google Spreadsheet
		}
		
		// Adds the invoice total to the passed-in account's balance and writes the account back.
		if (mIsAccountCreditPurchase && mCustomerAccount != null) {
			mCustomerAccount.setBalance(mCustomerAccount.getBalance().add(invoice.getTotal()));
			CustomerAccounts.getInstance().updateCustomerAccount(this, mCustomerAccount);
		}
		
		// If the first cart position was restored, the total is also added to that position's
		// account. This check runs before clearCart empties the list.
		if (Model.getInstance().getActualPositionList().size() > 0) {
			if (Model.getInstance().getActualPositionList().get(0) instanceof InvoicePositionRestored) {
				CustomerAccount ca = ((InvoicePositionRestored)Model.getInstance().getActualPositionList().get(0)).getmCustomerAccount();
				ca.setBalance(ca.getBalance().add(invoice.getTotal()));
				
				CustomerAccounts.getInstance().updateCustomerAccount(this, ca);
			}
		}
		
		// Clearing the cart and leaving split mode must come after every read of the positions
		// above.
		Model.getInstance().clearCart();
		Model.getInstance().setIsInSplitMode(false);
		
		if(Model.getInstance().getSettings().isPrintCallNumberOnInvoice()){
			Model.getInstance().getSettings().increaseCallNumber();
		}
		
		finish();
	}
	/**
	 * Customer data comes from the text fields as they stand, so a contact picked or typed in
	 * after an account was chosen overrides the account's details. The table name is taken from
	 * the settings list at the model's current index.
	 */
	private Invoice createInvoice() {
		Customer c = new Customer(customerName.getText().toString(), customerAdr.getText().toString(),
				customerEmail.getText().toString());
		String tableName = Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex());
		Invoice invoice;
		if(Model.getInstance().isInSplitMode()){
			 invoice =  new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), 
					tableName, Model.getInstance().getSplitedPositions(), c);
		}else{
			invoice =  new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), 
					tableName, Model.getInstance().getPositions(), c);
		}
		
		invoice.setCustomerAccount(mCustomerAccount);
		
		return invoice;
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results complete a sale. Any other result just logs for two request
		// codes, and the invoice stays open so the user can try again.
		if(resultCode == RESULT_OK){
			switch(requestCode) {
			case CONTACT_PICKER_RESULT:
				 // The contact Uri is read back to fill the name, address and email fields.
				 Uri contact = data.getData();
				 Log.d("TabShop", "Selected Contact:" + contact);
				 retrieveContactData(contact);
				 
				 break;
			case AUTHORIZE_NET_CHARGE_CARD_REQUEST:
				Bundle returnData = data.getExtras();
				// The card activities report through a boolean extra. A false value shows an error
				// and leaves the sale open.
				if (returnData.getBoolean("charged")) {
					checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
					storeAndFinishInvoice();
				}
				else {
					Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				}				 
				 break;
			case PAYLEVEN_REQUEST_RESULT:
				
				// The Payleven library decodes the result, and only a SUCCESS payment stores the
				// invoice. Its status is finished, whereas the card flows use charged.
				PaylevenApi.handleIntent(requestCode, data, new PaylevenResponseListener() {
					
					@Override
					public void onPaymentFinished(String requestId, TransactionRequest request,
							Map<String, String> data, ApiPaymentCompletedStatus s) {
						if (s == ApiPaymentCompletedStatus.SUCCESS) {
							checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
							storeAndFinishInvoice();
						}
						
					}
					
					@Override
					public void onOpenTransactionDetailsFinished(String requestId, Map<String, String> data,
							ApiTransactionDetailsCompletedStatus s) {
						
					}
					
					@Override
					public void onOpenSalesHistoryFinished(ApiSalesHistoryCompletedStatus s) {
						
					}
					
					@Override
					public void onNoPaylevenResponse(Intent intent) {
						
					}
				});
				break;
			// This request code is marked finished on any OK result, without reading extras.
			case YODA_REQUEST_RESULT: {
				checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
				storeAndFinishInvoice();
				break; }
			case STRIPE_REQUEST_RESULT: {
				Bundle extras = data.getExtras();
				if (extras.getBoolean("success")) {
					checkoutStatus = Invoice.CHECKOUT_STATUS_CHARGED;
					storeAndFinishInvoice();
				}
				
				break; }
			case PAYPAL_RESULT: {
				Log.d("TabShop", "PayPal OK");
				checkoutStatus = Invoice.CHECKOUT_STATUS_FINISHED;
				storeAndFinishInvoice();
				break;
			}
			}
		} else {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT: {
				Log.d("TabShop", "Picking a Contact failed!");
				break;
			}
			case PAYPAL_RESULT: {
				Log.d("TabShop", "PayPal Canceled");
				break;
			}
			}
		}
		
	}
	/**
	 * Missing values stay empty strings, and those empty strings overwrite the fields even when a
	 * query fails.
	 */
	private void retrieveContactData(Uri contact) {
		 String user_name = "";
		 String user_home_address = "";
		 String user_email = "";
		 try {
			 Cursor cursor = getContentResolver().query(contact, null, null, null, null);
			 // The picked contact's row gives the display name and the id used by both detail
			 // queries below.
			 cursor.moveToFirst();
			 
			 int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			 if (column != -1) {
				 user_name = cursor.getString(column);
			 }
			 
			 column = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			 String cid = cursor.getString(column);
			 
			 Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { cid }, null); 
			 // Each matching email row overwrites the last, so a contact with several emails ends
			 // up with the last one returned. The address loop below works the same way.
			 while (emails.moveToNext()) { 
				 user_email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			 } 
			 emails.close();
			 
			 Cursor adr = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,null,ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[] { cid },  null);  
			 while (adr.moveToNext()) {
				 user_home_address = adr.getString(adr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA)); 
			 } 
			 adr.close();
		 }  catch (Exception e) {
			 e.printStackTrace(); 
			 CrashLog.getInstance().logException(e);
		 }
		 
		 customerName.setText(user_name);
		 customerAdr.setText(user_home_address);
		 customerEmail.setText(user_email);
		 
	}
	/**
	 * PayPal's checkout runs as an activity. Its result arrives under PAYPAL_RESULT, so the status
	 * stays open until then.
	 */
	private int startPayPalCheckoutProcess() {
		PayPalPayment payment = createSimplePayment(invoice);
		Intent checkoutIntent = PayPal.getInstance().checkout(payment, this);
		startActivityForResult(checkoutIntent, PAYPAL_RESULT);
		return Invoice.CHECKOUT_STATUS_OPEN;
		
		
	}
	
	private int startCashCheckoutProcess() {
		// Cash settles only when the amount given covers the total. With a total of 10 and 8
		// given, compareTo returns -1, the sale stays open and nothing is stored.
		return given.compareTo(total) >= 0 ? Invoice.CHECKOUT_STATUS_FINISHED : Invoice.CHECKOUT_STATUS_OPEN;
	}
	private int startInvoiceCheckoutProcess() {

		return Invoice.CHECKOUT_STATUS_INVOICE;
	}
	private int startCashCardCheckoutProcess() {
		
		return Invoice.CHECKOUT_STATUS_FINISHED;
	}
	private int startCreditCardCheckoutProcess() {
		
		return Invoice.CHECKOUT_STATUS_FINISHED;
	}
	private int startCheckCheckoutProcess() {
		
		return Invoice.CHECKOUT_STATUS_FINISHED;
	}
	/**
	 * Builds the invoice JSON for the PayPal Here link. A JSONException yields an empty string,
	 * which still goes into the link.
	 */
	private String createPayPalHereJSON() {
		String s ="";
		try {
			
			NumberFormat f = Model.getInstance().getSettings().getNumberFormatter();
			JSONObject js_p = new JSONObject();
			
			js_p.put("paymentTerms", "DueOnReceipt");
			js_p.put("discountPercent", "0");
			js_p.put("currencyCode", Model.getInstance().getSettings().getCurrencySymbol());
			js_p.put("number", Long.toString(invoice.getInvoiceNr()));
			js_p.put("merchantEmail", Model.getInstance().getSettings().getPaypalAccount());
			js_p.put("payerEmail", "");
			
			JSONArray jsonArr = new JSONArray();
			// Each position is sent as a single item whose unit price is the whole line total,
			// with the quantity folded into the name. For example, 3 coffees at 7.50 in total
			// become "3 Coffee", quantity 1, price 7.50.
			for (InvoicePosition ip : invoice.getPositions()) {
				JSONObject pos = new JSONObject();
				pos.put("name", ip.getQty() + " " + ip.getPosTitle());
				pos.put("description", ip.getPosTitle());
				pos.put("quantity", "1");
				pos.put("unitPrice", ip.getTotal());
				jsonArr.put(pos);
			}
			
			JSONObject js_item = new JSONObject();
			js_item.put("item", jsonArr);
			
			js_p.put("itemList", js_item);
			
			Log.d("TabShop", js_p.toString());
			s = js_p.toString();
		}
		catch (JSONException jsone) {
			
		}
		
		return s;
	}
	
	private int startPayPalHereCheckoutProcess() {
		
		
		String url="paypalhere://takePayment?returnUrl={returnUrl}&invoice={inv}";
		
		String returnUrl = "paypalherereturn://paymentResult/{result}?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&Email={Email}&TxId={TxId}";
		// The return link is encoded so its own ? and & do not split the outer link's query. The
		// outer link then gets the encoded return link and invoice JSON in place of its
		// placeholders.
		returnUrl = URLEncoder.encode(returnUrl); 
		String inv = URLEncoder.encode(createPayPalHereJSON());
		
		url = url.replace("{returnUrl}", returnUrl).replace("{inv}", inv);

		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri=Uri.parse(url);
		    i.setData(uri);
		    startActivity(i);
		}
		catch (ActivityNotFoundException anfe) {
			
		}
		
		
		// Completion comes later through handlePassedData, when the return link or onResume brings
		// the user back here.
		return Invoice.CHECKOUT_STATUS_OPEN;
	}
	
	private PayPalPayment createSimplePayment(Invoice invoice) {
		PayPalPayment payment = new PayPalPayment();
		NumberFormat format = Model.getInstance().getSettings().getNumberFormatter();
		
		payment.setCurrencyType(Model.getInstance().getSettings().getCurrencySymbol());
		payment.setRecipient(Model.getInstance().getSettings().getPaypalAccount());
		
		PayPalInvoiceData iData = new PayPalInvoiceData();
		
		
		
		// Item prices are net of tax, and the tax is set once on the invoice data. For example, a
		// line of 11.90 with 1.90 tax is sent as 10.00.
		for (InvoicePosition pos : invoice.getPositions()) {
			PayPalInvoiceItem item = new PayPalInvoiceItem();
			item.setName(format.format(pos.getQty()) + " x " + pos.getPosTitle());
			item.setID(pos.getProduct().getId());
			item.setTotalPrice(pos.getTotal().subtract(pos.getTax()));
			iData.getInvoiceItems().add(item);
		}
		
		if (Model.getInstance().getSettings().isUSTaxMode()) {
			iData.setTax(invoice.getTax());
			// The subtotal is the invoice total minus its tax, which matches the sum of the net
			// item prices above.
			payment.setSubtotal(invoice.getTotal().subtract(invoice.getTax()));
		}
		else {
			iData.setTax(invoice.getTax());
			payment.setSubtotal(invoice.getTotal().subtract(invoice.getTax()));
		}
		
		payment.setInvoiceData(iData);
		payment.setPaymentType(PayPal.PAYMENT_TYPE_GOODS);
		payment.setMerchantName(Model.getInstance().getSettings().getShopName());
		payment.setCustomID(Long.toString(invoice.getInvoiceNr()));
		
		return payment;
	}
	
	/**
	 * Writes the payment QR code as <invoiceNr>_bitcoin.png in the files folder and opens it.
	 * Failures are only logged.
	 */
	private int startBitcoinCheckoutProcess() {
		try {
			//save the bitcoin QR code as picture in device and show it
			File dir = new File(Model.getInstance().getSettings().getFileslocation());
			
			File file = new File(dir, invoice.getInvoiceNr() + "_bitcoin.png");
			FileOutputStream fos = new FileOutputStream(file);
			Bitmap bitmap = BitcoinUtils.generateBitcoinQR(invoice);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),"image/png");
			startActivity(intent);
		}catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
		
		// Returns finished even if writing the QR code failed, so the invoice is stored right
		// away.
		return Invoice.CHECKOUT_STATUS_FINISHED;
	}
	
	private int startAuthorizeNetCheckoutProcess() {
		Intent intent;
		// With no merchant session the login activity runs first. Both paths use the same request
		// code and the same extras.
		if (LoginActivity._merchant == null) {
			intent = new Intent(this, LoginActivity.class);
		}
		else {
			intent = new Intent(this, AuthorizeNetChargeCardActivity.class);
		}
		// All values are passed as strings, with amounts written by BigDecimal.toString.
		intent.putExtra("invoiceNr", Long.toString(invoice.getInvoiceNr()));
		intent.putExtra("total", invoice.getTotal().toString());
		intent.putExtra("tax", invoice.getTax().toString());
		intent.putExtra("customerName", invoice.getCustomer().getName());
		intent.putExtra("customerAddress", invoice.getCustomer().getAddress());
		intent.putExtra("customerEmail", invoice.getCustomer().getEmail());
		
		startActivityForResult(intent, AUTHORIZE_NET_CHARGE_CARD_REQUEST);
		
		return Invoice.CHECKOUT_STATUS_OPEN;
	}
	
	private int startPaylevenCheckoutProcess() {
		BigDecimal total = invoice.getTotal();
		// Converts to whole cents and truncates any remainder. For example, 12.345 becomes 1234.5
		// and then 1234. intValue keeps only the low 32 bits for amounts beyond int range.
		BigDecimal totalCents = total.multiply(new BigDecimal("100"));
		int totalCentsInt = totalCents.toBigInteger().intValue();
		NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
		
		// The currency comes from the settings' number formatter.
		TransactionRequest tr = new TransactionRequest(totalCentsInt, formatter.getCurrency());
		
		// each app package has its own payleven API key
		if (this.getApplicationContext().getPackageName().equals("at.garlavia.tshop")) {
			PaylevenApi.configure("YOUR_PAYLEVEN_API_KEY");
		}
		else {
			PaylevenApi.configure("YOUR_OTHER_PAYLEVEN_API_KEY");
		}
		// The invoice number is the request id. The reply comes back under
		// PAYLEVEN_REQUEST_RESULT.
		PaylevenApi.initiatePayment(this, Long.toString(invoice.getInvoiceNr()), tr);
		
		return Invoice.CHECKOUT_STATUS_OPEN;
	}
	
	private int startYodoCheckoutProcess() {
		try {
			BigDecimal total = invoice.getTotal();
			// Sends the total as a string, with no cash tendered and no cash back.
			Intent payIntent = new Intent("co.yodo.launcher.POS");
	    	payIntent.putExtra("TOTAL", total.toString());
	    	payIntent.putExtra("CASH_TENDER", "0.0");
	    	payIntent.putExtra("CASH_BACK", "0.0");
	    	payIntent.putExtra("PROMPT_RESPONSE", true);
	    	startActivityForResult(payIntent, YODA_REQUEST_RESULT);
		}
		catch (ActivityNotFoundException anfEx) {
			// If the app is missing, a toast is shown and the sale stays open.
			Toast.makeText(this, "Yoda Mobile Payment App not installed!", Toast.LENGTH_SHORT).show();
		}
		
		return Invoice.CHECKOUT_STATUS_OPEN;
	}
	
	private int startStripeCheckoutProcess() {
		try {
			BigDecimal total = invoice.getTotal();
			// Passes the same extras as the Authorize.Net flow. The result's "success" boolean
			// decides whether the invoice is stored.
			Intent intent = new Intent(getApplicationContext(), StripeCheckoutActivity.class);
			intent.putExtra("invoiceNr", Long.toString(invoice.getInvoiceNr()));
			intent.putExtra("total", invoice.getTotal().toString());
			intent.putExtra("tax", invoice.getTax().toString());
			intent.putExtra("customerName", invoice.getCustomer().getName());
			intent.putExtra("customerAddress", invoice.getCustomer().getAddress());
			intent.putExtra("customerEmail", invoice.getCustomer().getEmail());
			
			startActivityForResult(intent, STRIPE_REQUEST_RESULT);
		} catch (ActivityNotFoundException anfEx) {
			Toast.makeText(this, "Stripe activity not found!", Toast.LENGTH_SHORT).show();
		}
		
		return Invoice.CHECKOUT_STATUS_OPEN;		
	}
	
	
}
