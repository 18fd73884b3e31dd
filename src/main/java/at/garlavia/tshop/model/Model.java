package at.garlavia.tshop.model;

import android.content.Context;
import android.database.Cursor;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.persist.AccountDataSource;
import at.garlavia.tshop.persist.DiscountDataSource;
import at.garlavia.tshop.persist.InvoiceDataSource;
import at.garlavia.tshop.persist.InvoiceDatabaseHelper;
import at.garlavia.tshop.persist.InvoicePositionDataSource;
import at.garlavia.tshop.persist.PaymentMethodDataSource;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.persist.StockDataSource;
import at.garlavia.tshop.persist.TaxDataSource;
import at.garlavia.tshop.persist.ZReportCountDataSource;
import at.garlavia.tshop.persist.ZReportDataSource;
import at.garlavia.tshop.print.PrintAsyncTask;

import org.json.JSONException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton holding the settings, the data sources, the loaded taxes, discounts and products with
 * their category tree, one cart per table and the Z report. It is used from the UI thread, from
 * AsyncTasks and from the sync server's thread, so the stored data is changed in synchronized
 * methods only.
 */
public class Model {

	public interface CartListChangedListener {
		void positionDeleted(int index);
		void cartChanged();
	}

	public interface ProductSelectedListener {
		void productSelected(Product p);
	}

	public interface TableSelectionListener {
		void tableSelected(int index);
	}

	private static final Model instance = new Model();

	public static Model getInstance() {
		return instance;
	}

	private final Settings settings = new Settings();
	private volatile boolean modelReady = false;
	private Context context;

	private TaxDataSource taxDB;
	private DiscountDataSource discountDB;
	private ProductDataSource productDB;
	private InvoicePositionDataSource positionDB;
	private volatile InvoiceDataSource invoiceDB;
	private AccountDataSource accountDB;
	private PaymentMethodDataSource paymentMethodDB;
	private StockDataSource stockDB;
	private ZReportDataSource zReportDB;
	private ZReportCountDataSource zReportCountDB;

	private final ArrayList<Tax> taxes = new ArrayList<Tax>();
	private final Hashtable<Long, Tax> taxDict = new Hashtable<Long, Tax>();
	private final ArrayList<Discount> discounts = new ArrayList<Discount>();
	private final Hashtable<Long, Discount> discountDict = new Hashtable<Long, Discount>();
	private final HashMap<String, Product> products = new HashMap<String, Product>();
	private final StockCategory rootCategory = new StockCategory("/", null);

	private final ArrayList<ArrayList<InvoicePositionActive>> carts = new ArrayList<ArrayList<InvoicePositionActive>>();
	private int index = 0;
	private boolean splitMode = false;
	private final StringBuilder workingCmd = new StringBuilder();

	private final ArrayList<CartListChangedListener> cartListeners = new ArrayList<CartListChangedListener>();
	private final ArrayList<TableSelectionListener> tableListeners = new ArrayList<TableSelectionListener>();
	private ProductSelectedListener productSelectedListener;
	private StockLowListener stockLowListener;

	private final ArrayList<Invoice> invoices = new ArrayList<Invoice>();
	private ZReport zReport = new ZReport();
	private ImageLoader imageLoader;

	private Model() {
	}

	/* Databases */

	/**
	 * Opens every data source once. The position source must exist before the invoice source is
	 * opened, because InvoiceDataSource.open() takes it from here.
	 */
	public static synchronized void openDatabases(Context ctx) {
		if (isDBReady()) {
			return;
		}
		Context c = ctx.getApplicationContext();
		Model m = getInstance();
		m.context = c;
		m.taxDB = new TaxDataSource(c);
		m.taxDB.open();
		m.discountDB = new DiscountDataSource(c);
		m.discountDB.open();
		m.productDB = new ProductDataSource(c);
		m.productDB.open();
		m.positionDB = new InvoicePositionDataSource(c);
		m.positionDB.open();
		m.accountDB = new AccountDataSource(c);
		m.accountDB.open();
		m.paymentMethodDB = new PaymentMethodDataSource(c);
		m.paymentMethodDB.open();
		m.stockDB = new StockDataSource(c);
		m.stockDB.open();
		m.zReportDB = new ZReportDataSource(c);
		m.zReportDB.open();
		m.zReportCountDB = new ZReportCountDataSource(c);
		m.zReportCountDB.open();
		InvoiceDataSource invDB = new InvoiceDataSource(c);
		invDB.open();
		m.invoiceDB = invDB;
	}

	public static boolean isDBReady() {
		InvoiceDataSource db = getInstance().invoiceDB;
		return db != null && db.isOpen();
	}

	public static InvoiceDataSource getInvoiceDB() {
		return getInstance().invoiceDB;
	}

	public TaxDataSource getTaxDatabase() {
		return taxDB;
	}

	public DiscountDataSource getDiscountDatabase() {
		return discountDB;
	}

	public ProductDataSource getProductDatabase() {
		return productDB;
	}

	public InvoiceDataSource getInvoiceDatabase() {
		return invoiceDB;
	}

	public InvoicePositionDataSource getInvoicePositionDatabase() {
		return positionDB;
	}

	public AccountDataSource getAccountDatabase() {
		return accountDB;
	}

	/* Settings and loading */

	public Settings getSettings() {
		return settings;
	}

	public boolean isModelReady() {
		return modelReady;
	}

	public void setModelReady(boolean modelReady) {
		this.modelReady = modelReady;
	}

	/**
	 * Taxes must be loaded before the products, which resolve their tax ids here.
	 */
	public synchronized void loadTaxes(Context ctx) {
		taxes.clear();
		taxDict.clear();
		for (Tax t : taxDB.getAllTaxes()) {
			taxes.add(t);
			taxDict.put(t.getId(), t);
		}
	}

	public synchronized void loadDiscounts(Context ctx) {
		discounts.clear();
		discountDict.clear();
		for (Discount d : discountDB.getAllDiscounts()) {
			discounts.add(d);
			discountDict.put(d.getId(), d);
		}
	}

	/**
	 * Refills the product map in place, since data sources keep a reference to it, and rebuilds
	 * the category tree. Customer accounts are loaded afterwards, as their open positions and the
	 * invoices refer to products and accounts.
	 */
	public synchronized void loadProducts(Context ctx) {
		products.clear();
		productDB.getAllProducts(new HashSet<String>(), products);
		buildCategoryTree();
		CustomerAccounts.getInstance().loadAllCustomerAccounts(ctx);
	}

	/**
	 * A fresh install has no stored report; it then starts as report number 1.
	 */
	public synchronized void loadZReport(Context ctx) {
		zReport = new ZReport();
		try {
			zReport.load(zReportDB);
		} catch (JSONException e) {
			zReport = new ZReport();
		}
	}

	/* Cart and tables */

	private ArrayList<InvoicePositionActive> getCart(int table) {
		while (carts.size() <= table) {
			carts.add(new ArrayList<InvoicePositionActive>());
		}
		return carts.get(table);
	}

	/**
	 * The live list of the current table.
	 */
	public ArrayList<InvoicePositionActive> getPositions() {
		return getCart(index);
	}

	public ArrayList<InvoicePositionActive> getActualPositionList() {
		return getCart(index);
	}

	/**
	 * A new list of the selected lines of the current table.
	 */
	public ArrayList<InvoicePositionActive> getSplitedPositions() {
		ArrayList<InvoicePositionActive> list = new ArrayList<InvoicePositionActive>();
		for (InvoicePositionActive pos : getPositions()) {
			if (pos.isSelected()) {
				list.add(pos);
			}
		}
		return list;
	}

	public boolean isInSplitMode() {
		return splitMode;
	}

	/**
	 * Leaving split mode unselects every line.
	 */
	public void setIsInSplitMode(boolean splitMode) {
		this.splitMode = splitMode;
		if (!splitMode) {
			for (ArrayList<InvoicePositionActive> cart : carts) {
				for (InvoicePositionActive pos : cart) {
					pos.setSelected(false);
				}
			}
		}
		fireCartChanged();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
		for (TableSelectionListener l : new ArrayList<TableSelectionListener>(tableListeners)) {
			l.tableSelected(index);
		}
	}

	public int getNrOfOpenInvoiceLists() {
		return Math.max(1, settings.getNrOfTables());
	}

	public int getNrOfPositions(int table) {
		return getCart(table).size();
	}

	public StringBuilder getWorkingCmd() {
		return workingCmd;
	}

	/**
	 * Appends a line of a product from the product map. Its quantity is taken from the stock
	 * at once and given back when the line is deleted; the stock is written when the invoice is
	 * stored. Lines restored from a customer account took their stock when they were parked.
	 */
	public void addNewInvoicePosition(InvoicePositionActive pos) {
		if (!(pos instanceof InvoicePositionRestored)) {
			Product p = getStockProduct(pos);
			if (p != null) {
				p.decStockQty(pos.getQty());
			}
		}
		getPositions().add(pos);
		fireCartChanged();
	}

	/**
	 * Appends a line of an ad hoc product (free line, gift card, account deposit) without any
	 * stock handling.
	 */
	public void addNewVariableInvoicePosition(InvoicePositionActive pos) {
		getPositions().add(pos);
		fireCartChanged();
	}

	public void deleteInvoicePosition(int index) {
		InvoicePositionActive pos = getPositions().remove(index);
		if (!(pos instanceof InvoicePositionRestored)) {
			Product p = getStockProduct(pos);
			if (p != null) {
				p.incStockQty(pos.getQty());
			}
		}
		for (CartListChangedListener l : new ArrayList<CartListChangedListener>(cartListeners)) {
			l.positionDeleted(index);
		}
		fireCartChanged();
	}

	/**
	 * Removes the checked out lines: the selected ones in split mode, otherwise the whole
	 * current table. Their stock stays taken, as they are sold.
	 */
	public void clearCart() {
		if (splitMode) {
			getPositions().removeAll(getSplitedPositions());
		} else {
			getPositions().clear();
		}
		fireCartChanged();
	}

	/**
	 * The product in the product map whose stock a line uses, or null for ad hoc products and
	 * gift cards.
	 */
	private Product getStockProduct(InvoicePosition pos) {
		if (pos.getProduct() == null) {
			return null;
		}
		Product p;
		synchronized (this) {
			p = products.get(pos.getProduct().getId());
		}
		return p != null && !p.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT) ? p : null;
	}

	/* Listeners */

	public void addCartListChangedListener(CartListChangedListener l) {
		cartListeners.add(l);
	}

	public void removeCartListChangedListener(CartListChangedListener l) {
		cartListeners.remove(l);
	}

	private void fireCartChanged() {
		for (CartListChangedListener l : new ArrayList<CartListChangedListener>(cartListeners)) {
			l.cartChanged();
		}
	}

	public void addTableSelectionListener(TableSelectionListener l) {
		tableListeners.add(l);
	}

	public void removeTableSelectionListener(TableSelectionListener l) {
		tableListeners.remove(l);
	}

	public void setProductSelectedListener(ProductSelectedListener l) {
		productSelectedListener = l;
	}

	public void notifyProductSelected(Product p) {
		ProductSelectedListener l = productSelectedListener;
		if (l != null) {
			l.productSelected(p);
		}
	}

	public void setStockLowListener(StockLowListener l) {
		stockLowListener = l;
	}

	/* Categories */

	public StockCategory getRootCategory() {
		return rootCategory;
	}

	/**
	 * Rebuilds the tree below the root, which keeps its identity. A category path such as
	 * "/Sweets/Cakes" is split at "/"; "", "/" and null put the product at the root.
	 */
	private void buildCategoryTree() {
		rootCategory.getStock().clear();
		rootCategory.getSubcategories().clear();
		for (Product p : products.values()) {
			StockCategory cat = rootCategory;
			String path = p.getCategory() != null ? p.getCategory() : "";
			for (String title : path.split("/")) {
				if (title.length() == 0) {
					continue;
				}
				StockCategory sub = null;
				for (StockCategory c : cat.getSubcategories()) {
					// a category's own parent is listed among its subcategories as the way up
					if (c != cat.getParent() && title.equals(c.getTitle())) {
						sub = c;
					}
				}
				if (sub == null) {
					sub = new StockCategory(title, cat);
					cat.addSubcategory(sub);
				}
				cat = sub;
			}
			cat.add(p);
		}
	}

	/**
	 * A new category, below the root, of all products having the given attribute bits.
	 */
	public synchronized StockCategory getCloseSaleCategory(String title, int attributeMask) {
		StockCategory cat = new StockCategory(title, rootCategory);
		for (Product p : products.values()) {
			if (p.hasAttribute(attributeMask)) {
				cat.add(p);
			}
		}
		return cat;
	}

	public synchronized String[] getAllCategories() {
		Set<String> categories = new HashSet<String>();
		for (Product p : products.values()) {
			if (p.getCategory() != null) {
				categories.add(p.getCategory());
			}
		}
		return categories.toArray(new String[categories.size()]);
	}

	/* Products */

	public synchronized Product getProduct(String id) {
		return products.get(id);
	}

	public Collection<Product> getProducts() {
		return products.values();
	}

	/**
	 * The live map; it is refilled in place by loadProducts.
	 */
	public HashMap<String, Product> getAllProductsAsDictionary() {
		return products;
	}

	/**
	 * A null tax or discount is stored as id -1, which no row has.
	 */
	public synchronized void createProduct(String id, String title, String descr, BigDecimal price, BigDecimal costPrice,
			BigDecimal stockQty, Tax tax, Discount discount, String category, int attr, String image) {
		Product p = productDB.createProduct(id, title, descr, price, costPrice, tax != null ? tax.getId() : -1,
				discount != null ? discount.getId() : -1, stockQty, category, attr, image);
		products.put(p.getId(), p);
		buildCategoryTree();
	}

	public synchronized void addProduct(String id, String title, String descr, double price, double costPrice, double qty,
			Tax t, Discount d, String category, int attr, String imageName, ProductDataSource ds) {
		Product p = ds.createProduct(id, title, descr, price, costPrice, t != null ? t.getId() : -1,
				d != null ? d.getId() : -1, qty, category, attr, imageName);
		products.put(p.getId(), p);
		buildCategoryTree();
	}

	public synchronized void updateProduct(Product p) {
		productDB.updateProduct(p);
		products.put(p.getId(), p);
		buildCategoryTree();
	}

	/**
	 * An unknown id deletes nothing.
	 */
	public synchronized void deleteProduct(String id) {
		Product p = products.remove(id);
		if (p == null) {
			p = new Product();
			p.setId(id);
		}
		productDB.deleteProduct(p);
		buildCategoryTree();
	}

	public synchronized void deleteAllProducts() {
		productDB.deleteAll();
		products.clear();
		buildCategoryTree();
	}

	/* Taxes */

	public ArrayList<Tax> getTaxes() {
		return taxes;
	}

	public Dictionary<Long, Tax> getAllTaxesAsDictionary() {
		return taxDict;
	}

	public synchronized void addTax(String name, BigDecimal percent) {
		Tax t = taxDB.createTax(name, percent);
		taxes.add(t);
		taxDict.put(t.getId(), t);
	}

	/**
	 * Keeps the given id. An id already stored is not added again.
	 */
	public synchronized void addTax(long id, String name, BigDecimal percent) {
		try {
			Tax t = taxDB.createTax(id, name, percent);
			taxes.add(t);
			taxDict.put(t.getId(), t);
		} catch (Exception e) {
			CrashLog.getInstance().logException(e);
		}
	}

	/**
	 * Changes the loaded tax in place, so products holding it see the change.
	 */
	public synchronized void modifyTax(long id, String name, BigDecimal percent) {
		Tax t = taxDict.get(id);
		if (t != null) {
			t.setName(name);
			t.setPercent(percent);
			taxDB.updateTax(t);
		}
	}

	/**
	 * Removes the tax with the id of the given one, which may be another instance.
	 */
	public synchronized void deleteTax(Tax t) {
		taxDB.deleteTax(t);
		Tax old = taxDict.remove(t.getId());
		if (old != null) {
			taxes.remove(old);
		}
	}

	/* Discounts */

	public ArrayList<Discount> getDiscounts() {
		return discounts;
	}

	public Dictionary<Long, Discount> getAllDiscountsAsDictionary() {
		return discountDict;
	}

	public synchronized void addDiscount(String name, BigDecimal percent) {
		Discount d = discountDB.createDiscount(name, percent);
		discounts.add(d);
		discountDict.put(d.getId(), d);
	}

	public synchronized void addDiscount(long id, String name, BigDecimal percent) {
		try {
			Discount d = discountDB.createDiscount(id, name, percent);
			discounts.add(d);
			discountDict.put(d.getId(), d);
		} catch (Exception e) {
			CrashLog.getInstance().logException(e);
		}
	}

	public synchronized void modifyDiscount(long id, String name, BigDecimal percent) {
		Discount d = discountDict.get(id);
		if (d != null) {
			d.setName(name);
			d.setPercent(percent);
			discountDB.updateDiscount(d);
		}
	}

	public synchronized void deleteDiscount(Discount d) {
		discountDB.deleteDiscount(d);
		Discount old = discountDict.remove(d.getId());
		if (old != null) {
			discounts.remove(old);
		}
	}

	/* Payment methods */

	public List<PaymentMethod> getAllUserPaymentMethods() {
		return paymentMethodDB.getAllPaymentMethods(false);
	}

	public void addUserPaymentMethod(String name, String intentStr) {
		paymentMethodDB.createPaymentMethod(name, intentStr, true);
	}

	public void deleteUserPaymentMethod(PaymentMethod pm) {
		paymentMethodDB.deleteMethod(pm);
	}

	/**
	 * Cash first, then the other built-in methods; those needing an account are listed once it
	 * is set. The enabled user methods follow.
	 */
	public List<PaymentMethod> getEnabledPaymentMethods() {
		List<PaymentMethod> list = new ArrayList<PaymentMethod>();
		for (int type = Invoice.CHECKOUT_TYPE_CASH; type <= Invoice.CHECKOUT_TYPE_STRIPE; type++) {
			boolean enabled;
			switch (type) {
			case Invoice.CHECKOUT_TYPE_PAYPAL:
				enabled = settings.isPaypalInitialized() && isSet(settings.getPaypalAccount());
				break;
			case Invoice.CHECKOUT_TYPE_BITCOIN:
				enabled = isSet(settings.getBitcoinAddress());
				break;
			case Invoice.CHECKOUT_TYPE_AUTHORIZENET:
				enabled = isSet(settings.getAuthorizeNetLogin());
				break;
			case Invoice.CHECKOUT_TYPE_STRIPE:
				enabled = isSet(settings.getStripeKey());
				break;
			default:
				enabled = true;
			}
			if (enabled) {
				list.add(new PaymentMethod(type, settings.getPaymentName(type), "", true, true));
			}
		}
		for (PaymentMethod pm : getAllUserPaymentMethods()) {
			if (pm.isEnabled()) {
				list.add(pm);
			}
		}
		return list;
	}

	private static boolean isSet(String s) {
		return s != null && s.trim().length() > 0;
	}

	/* Invoices */

	/**
	 * yyyyMMdd, the two digit POS id and a five digit running number of this POS on that day, e.g.
	 * 201501310100007 for the 7th invoice of POS 1 on 2015-01-31.
	 */
	public synchronized long getNextInvoiceNumber() {
		Calendar now = Calendar.getInstance();
		String prefix = String.format(Locale.US, "%04d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), settings.getPos_id());
		long first = Long.parseLong(prefix) * 100000L;
		long nr = first + 1;
		Cursor cursor = InvoiceDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
				"select max(" + InvoiceDatabaseHelper.COLUMN_ID + ") from " + InvoiceDatabaseHelper.TABLE_INVOICES
						+ " where " + InvoiceDatabaseHelper.COLUMN_ID + " >= ? and " + InvoiceDatabaseHelper.COLUMN_ID + " < ?",
				new String[] { Long.toString(first), Long.toString(first + 100000L) });
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			nr = cursor.getLong(0) + 1;
		}
		cursor.close();
		return nr;
	}

	/**
	 * Writes the invoice with its checksum and positions, the stock of its products (already
	 * taken in memory), the gift cards, the accounting and the Z report.
	 */
	public synchronized void storeInvoice(Invoice inv) {
		String checksum = Checksum.calcChecksum(inv);
		inv.setPersistedChecksumHash(checksum);
		Customer c = inv.getCustomer();
		invoiceDB.createInvoice(inv.getInvoiceNr(), inv.getDate(), inv.getTableName(), c.getName(), c.getAddress(),
				c.getEmail(), inv.getCustomerAccount(), inv.getCheckoutType(), inv.getCheckoutStatus(),
				inv.getGivenCash().toString(), inv.getReturnedCash().toString(), checksum);
		for (InvoicePosition pos : inv.getPositions()) {
			positionDB.createInvoicePosition(inv.getInvoiceNr(), pos);
			Product p = getStockProduct(pos);
			if (p != null) {
				productDB.updateStock(p);
				if (stockLowListener != null && p.getStockQty().compareTo(settings.getMinStockValue()) <= 0) {
					stockLowListener.notifyItemStockLow(p);
				}
			}
		}
		registerGiftCards(inv, false);
		accountDB.updateAccount(Calendar.getInstance(), inv.getTotal(), inv.getSubtotal(), inv.getTax(),
				inv.getDiscount(), inv.getCostPrice());
		zReport.registerInvoice(inv);
		saveZReport();
	}

	/**
	 * Cancels (12) or refunds (11) a stored invoice: gives its stock back and takes it out of the
	 * accounting and the Z report. An invoice already cancelled or refunded is left alone. It is
	 * marked unsynced, so the new status is sent again.
	 */
	public synchronized void undoInvoice(Invoice inv, int newStatus) {
		if (inv.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND
				|| inv.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
			return;
		}
		inv.setCheckoutStatus(newStatus);
		inv.setSync(false);
		invoiceDB.updateInvoice(inv);
		for (InvoicePosition pos : inv.getPositions()) {
			Product p = getStockProduct(pos);
			if (p != null) {
				p.incStockQty(pos.getQty());
				productDB.updateStock(p);
			}
		}
		registerGiftCards(inv, true);
		accountDB.updateAccount(Calendar.getInstance(), inv.getTotal().negate(), inv.getSubtotal().negate(),
				inv.getTax().negate(), inv.getDiscount().negate(), inv.getCostPrice().negate());
		zReport.refundInvoice(inv);
		saveZReport();
	}

	/**
	 * A sold gift card (a positive line of attribute 16) becomes a product of its code with the
	 * negative value, so scanning the code redeems it; redeeming deletes it. Undoing does the
	 * opposite.
	 */
	private void registerGiftCards(Invoice inv, boolean undo) {
		for (InvoicePosition pos : inv.getPositions()) {
			if (pos.getProduct() == null
					|| (pos.getProductAttributes() & Product.ATTR_GIFTCARD_PRODUCT) != Product.ATTR_GIFTCARD_PRODUCT) {
				continue;
			}
			String id = pos.getProduct().getId();
			boolean issue = (pos.getTotal().signum() > 0) != undo;
			if (issue && !products.containsKey(id)) {
				createProduct(id, pos.getPosTitle(), "", pos.getTotal().abs().negate(), BigDecimal.ZERO, BigDecimal.ONE,
						null, null, "/", Product.ATTR_GIFTCARD_PRODUCT, "");
			} else if (!issue && products.containsKey(id)) {
				deleteProduct(id);
			}
		}
	}

	public void updateInvoice(Invoice inv) {
		invoiceDB.updateInvoice(inv);
	}

	public Invoice loadInvoice(long nr) {
		return invoiceDB.loadInvoice(nr);
	}

	public List<Invoice> getInvoicesOutOfSync() {
		return invoiceDB.getSyncInvoices();
	}

	/**
	 * The invoices shown on the invoice screen, which fills and clears this list itself.
	 */
	public ArrayList<Invoice> getInvoices() {
		return invoices;
	}

	public void addInvoice(Invoice inv) {
		invoices.add(inv);
	}

	public synchronized void deleteAllInvoices() {
		invoiceDB.clearAllInvoices();
		invoices.clear();
	}

	/**
	 * Cash checkout of the selected lines in split mode, otherwise of the whole current table,
	 * paid exactly. The PDF is written and, if set, the receipt printed.
	 */
	public void quickCashCheckout(Context caller) {
		ArrayList<InvoicePositionActive> positions = splitMode ? getSplitedPositions() : getPositions();
		Invoice inv = new Invoice(getNextInvoiceNumber(), new Date(), settings.getTableNames().get(index), positions,
				new Customer("", "", ""));
		inv.setCheckoutType(Invoice.CHECKOUT_TYPE_CASH);
		inv.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
		inv.setGivenCash(inv.getTotal());
		inv.setReturnedCash(BigDecimal.ZERO);
		storeInvoice(inv);

		Services.getInstance().storeInvoiceAsPDF(inv, Long.toString(inv.getInvoiceNr()),
				new File(settings.getFileslocation()));
		if (settings.isCheckoutPrint()) {
			for (int i = 0; i < settings.getInvoicePrintMultiply(); i++) {
				new PrintAsyncTask().execute(inv);
			}
		}

		clearCart();
		setIsInSplitMode(false);
	}

	/* Stock */

	public void registerStock(Product p, String supplier, BigDecimal qty, BigDecimal costPrice) {
		stockDB.createStock(p, supplier, qty, costPrice);
		synchronized (this) {
			p.incStockQty(qty);
			productDB.updateStock(p);
		}
	}

	/**
	 * A new list; rows that cannot be read are left out.
	 */
	public List<Stock> getStockEntries() {
		List<Stock> list = new ArrayList<Stock>();
		for (Stock s : stockDB.getAllStocks()) {
			if (s != null) {
				list.add(s);
			}
		}
		return list;
	}

	/* Z report */

	public ZReport getzReport() {
		return zReport;
	}

	public synchronized void resetZReport() {
		zReport.reset();
		saveZReport();
	}

	public synchronized void resetZCounter() {
		zReport.resetZCounter();
		saveZReport();
	}

	private void saveZReport() {
		try {
			zReport.save(zReportDB);
		} catch (JSONException e) {
			CrashLog.getInstance().logException(e);
		}
	}

	public int nextZReportCount(Date day) {
		return zReportCountDB.getNextZReportNumber(day);
	}

	/* Images */

	public synchronized ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader();
		}
		return imageLoader;
	}
}
