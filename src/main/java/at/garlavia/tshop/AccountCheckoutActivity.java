/*
 * Charges the current cart, or its split part when split mode is on, to a customer account.
 * onCreate first sums the positions into mTotal. The account selector fragment then reports the
 * chosen account, and its callback shows the balance, shows the remaining balance and enables the
 * buttons. invoice() stores a finished invoice, optionally syncs it, writes PDF and image files,
 * prints, clears the cart and debits the account. save() instead records the positions as open
 * positions on the account, adjusts products and debits the balance. Both paths finish the
 * activity, and neither can run before an account has been selected.
 */
package at.garlavia.tshop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.persist.CustomerAccountInvoicePositionDataSource;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.sync.googlespreadsheet.InvoiceSync;
import at.garlavia.tshop.ui.CustomerAccountSelectedListener;
import at.garlavia.tshop.ui.CustomerAccountSelectorFragment;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class AccountCheckoutActivity extends FragmentActivity {

	/**
	 * Null until the selector reports a non-null account; save() and invoice() dereference it,
	 * which is why their buttons start disabled.
	 */
	private CustomerAccount mCustomerAccount;
	/**
	 * Computed once in onCreate; read by the selection callback for the remaining balance and for
	 * deciding whether invoicing is allowed.
	 */
	private BigDecimal mTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_checkout);

		// Must run before any selection so mTotal is set when the callback subtracts it.
		showInvoiceTotal();

		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.save)).setEnabled(false);
		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});

		((Button) findViewById(R.id.invoice)).setEnabled(false);
		((Button) findViewById(R.id.invoice)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox states are read at click time, so whatever is ticked at that moment
				// decides which outputs are produced.
				boolean print = ((CheckBox) findViewById(R.id.printCheckbox)).isChecked();
				boolean pdf = ((CheckBox) findViewById(R.id.pdfCheckbox)).isChecked();
				boolean image = ((CheckBox) findViewById(R.id.imageCheckbox)).isChecked();
				invoice(print, pdf, image);
			}
		});

		// If the layout has no selector fragment, no listener is registered and neither save nor
		// invoice can ever be enabled.
		final CustomerAccountSelectorFragment accountSelector = ((CustomerAccountSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.ca));

		if (accountSelector != null) {
			accountSelector.setOnCustomerAccountSelectedListener(new CustomerAccountSelectedListener() {

				@Override
				public void selected(CustomerAccount ca) {
					// A null selection keeps the previous account and the current button states.
					if (ca != null) {
						NumberFormat f = Model.getInstance().getSettings().getNumberFormatter();
						mCustomerAccount = ca;

						TextView accountBalance = (TextView) findViewById(R.id.account_balance);
						if (accountBalance != null) {
							accountBalance.setText(getString(R.string.account_checkout_account_balance) + ": " + f.format(mCustomerAccount.getBalance()) + " "
									+ Model.getInstance().getSettings().getCurrencySymbol());
						}
						TextView remainingAccountBalance = (TextView) findViewById(R.id.account_balance_remaining);
						if (remainingAccountBalance != null) {
							// Shows balance minus total, e.g. a balance of 50.00 and a total of
							// 12.50 give 37.50; the value can be negative, since it is only
							// displayed here.
							remainingAccountBalance.setText(
									getString(R.string.account_checkout_remaining_balance)
											+ ": "
											+ f.format(mCustomerAccount.getBalance().subtract(mTotal))
											+ " "
											+ Model.getInstance().getSettings().getCurrencySymbol());
						}

						// The remaining balance must not fall below zero. For example, a
						// balance of 20.00 and a total of 20.00 leave 0, which can be billed.
						if (mCustomerAccount.getBalance().subtract(mTotal).compareTo(BigDecimal.ZERO) >= 0) {
							((Button) findViewById(R.id.invoice)).setEnabled(true);
						}
						else {
							((Button) findViewById(R.id.invoice)).setEnabled(false);
						}
						((Button) findViewById(R.id.save)).setEnabled(true);
					}
				}
			});
		}
	}

	private void showInvoiceTotal() {

		NumberFormat f = Model.getInstance().getSettings().getNumberFormatter();
		mTotal = new BigDecimal(0);

		// Split mode picks the split subset; createInvoice() and save() make the same choice, so
		// the shown total matches what gets billed or stored.
		ArrayList<InvoicePositionActive> positions;
		if (Model.getInstance().isInSplitMode()) {
			positions = Model.getInstance().getSplitedPositions();
		}
		else {
			positions = Model.getInstance().getPositions();
		}

		// An empty list leaves the total at 0.
		for (int i = 0; i < positions.size(); i++) {
			mTotal = mTotal.add(positions.get(i).getTotal());
		}

		TextView invoiceTotal = (TextView) findViewById(R.id.invoice_total);
		if (invoiceTotal != null) {
			invoiceTotal.setText(getString(R.string.account_checkout_invoice_total) + ": " + f.format(mTotal) + " " + Model.getInstance().getSettings().getCurrencySymbol());
		}
	}

	private Invoice createInvoice() {
		// The invoice customer is built from the account's first and last name, joined by a space,
		// plus its address and email.
		Customer c = new Customer(mCustomerAccount.getFirstName() + " " + mCustomerAccount.getLastName(), mCustomerAccount.getAddress(), mCustomerAccount.getEmail());
		// The table name is taken from the settings' table name list at the model's current index.
		String tableName = Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex());

		Invoice invoice;
		if (Model.getInstance().isInSplitMode()) {
			invoice = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), tableName, Model.getInstance().getSplitedPositions(), c);
		}
		else {
			invoice = new Invoice(Model.getInstance().getNextInvoiceNumber(), new Date(), tableName, Model.getInstance().getPositions(), c);
		}
		invoice.setCustomerAccount(mCustomerAccount);
		return invoice;
	}

	private void invoice(boolean print, boolean pdf, boolean image) {
		Invoice invoice = createInvoice();
		// An account checkout records the given cash as the invoice total and zero change, so no
		// cash changes hands.
		invoice.setCheckoutType(Invoice.CHECKOUT_TYPE_CUSTOMER_ACCOUNT);
		invoice.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
		invoice.setGivenCash(invoice.getTotal());
		invoice.setReturnedCash(BigDecimal.ZERO);
		// The invoice is stored before syncing, file output and printing, which all work from this
		// invoice.
		Model.getInstance().storeInvoice(invoice);

		if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled()) {
			InvoiceSync.syncGoogleSpreadsheet(this);
		}

		// store as PDF or image
		try {
			// Both the PDF and the image file are named by the invoice number.
			String FILENAME = Long.toString(invoice.getInvoiceNr());
			File f = new File(Model.getInstance().getSettings().getFileslocation());

			// The PDF is written whether or not the box is ticked; the pdf flag only decides
			// whether it is opened and whether that choice is remembered.
			File pdfFile = Services.getInstance().storeInvoiceAsPDF(invoice, FILENAME, f);
			if (pdf) {
				// Each checkbox choice is saved in settings, apparently as the next default.
				Model.getInstance().getSettings().setCheckoutPdfPrint(true);
				if (pdfFile != null) {
					// open PDF document
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
					this.startActivity(intent);
				}
			}
			else {
				Model.getInstance().getSettings().setCheckoutPdfPrint(false);
			}

			if (image) {
				Model.getInstance().getSettings().setCheckoutImagePrint(true);
				// Unlike the PDF, the image is only written when requested.
				File bmpFile = Services.getInstance().storeInvoiceAsImage(invoice, FILENAME, f);
				if (bmpFile != null) {
					// open PNG image
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(bmpFile), "image/png");
					this.startActivity(intent);
				}
			}
			else {
				Model.getInstance().getSettings().setCheckoutImagePrint(false);
			}
		} catch (Exception e) {
		}
		if (print) {
			Model.getInstance().getSettings().setCheckoutPrint(true);
			// print
			for (int i = 0; i < Model.getInstance().getSettings().getInvoicePrintMultiply(); i++) {
				new PrintAsyncTask().execute(invoice);
			}
		}
		else {
			Model.getInstance().getSettings().setCheckoutPrint(false);
		}

		// The cart is cleared and split mode reset only after every output has been produced from
		// the invoice.
		Model.getInstance().clearCart();
		Model.getInstance().setIsInSplitMode(false);

		// The call number advances only when call numbers are printed on invoices.
		if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
			Model.getInstance().getSettings().increaseCallNumber();
		}

		// Debits the account by the invoice total, e.g. 20.00 minus 12.50 leaves 7.50, then
		// persists the account.
		mCustomerAccount.setBalance(mCustomerAccount.getBalance().subtract(invoice.getTotal()));
		CustomerAccounts.getInstance().updateCustomerAccount(this, mCustomerAccount);

		finish();
	}

	/**
	 * Parks the cart positions on the account as open positions instead of issuing an invoice;
	 * they can later be checked out from the account detail screen.
	 */
	private void save() {
		ArrayList<InvoicePositionActive> positions;
		if (Model.getInstance().isInSplitMode()) {
			positions = Model.getInstance().getSplitedPositions();
		}
		else {
			positions = Model.getInstance().getPositions();
		}

		CustomerAccountInvoicePositionDataSource db = new CustomerAccountInvoicePositionDataSource(this);

		db.open();

		// If the database does not open, nothing is recorded and the balance stays unchanged, but
		// the activity still finishes.
		if (db.isOpen()) {
			ProductDataSource productDB = new ProductDataSource(this);
			productDB.open();

			// The debit is recomputed from the stored positions here rather than taken from
			// mTotal.
			BigDecimal total = BigDecimal.ZERO;
			for (InvoicePositionActive p : positions) {
				db.addCustomerAccountInvoicePosition(mCustomerAccount, p);
				total = total.add(p.getTotal());

				Product product = p.getProduct();
				// update stock unless the product has attribute 16, otherwise delete the product
				if (!product.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
					productDB.updateStock(product);
				}
				else {
					Model.getInstance().deleteProduct(product.getId());
				}
			}
			Model.getInstance().clearCart();

			// Debits the balance by the sum of the stored positions, then persists the account.
			mCustomerAccount.setBalance(mCustomerAccount.getBalance().subtract(total));
			CustomerAccounts.getInstance().updateCustomerAccount(this, mCustomerAccount);
		}

		finish();
	}

}
