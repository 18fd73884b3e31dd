/*
 * Keeps the shop's configuration in memory as plain fields with defaults. loadSettings fills them
 * from a SharedPreferences object, and storeSettings writes them back under the same keys in one
 * commit. loadSettings also keeps the application context and creates a device id the first time
 * it runs. Each feature check returns true when the pro flag or that feature's own flag is set.
 * The password is held only as a hash. Number formatters, date formatters and logo bitmaps are
 * built fresh on each call from the stored locale, currency code and logo path.
 */
package at.garlavia.tshop.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.log.CrashLog;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The shop's settings, held by the Model. They share the "Preferences" file with SyncSettings, so
 * the keys here must differ from those.
 */
public class Settings
{
	/**
	 * Used both as the field's initial value and as the load fallback, so a missing key gives the
	 * same URL as a fresh object.
	 */
	private static final String DEFAULT_STRIPE_URL = "https://api.stripe.com/v1/charges";
	/**
	 * The string form of the BitcoinExchangeUtils constant, shared by the field initializer and
	 * loadSettings in the same way as the Stripe default.
	 */
	private static final String DEFAULT_EXCHANGE_RATE_URL = BitcoinExchangeUtils.BITCOINAVERAGE_URL.toString();

	/**
	 * getPaymentName indexes this by checkout type, so the positions matter: 0 gives "Cash", 7
	 * gives "Bitcoin" and 12 gives "Customer account", for 13 names in all.
	 */
	private static final String[] PAYMENT_NAMES = {"Cash", "Credit card", "Cash card", "PayPal", "Check", "PayPal Here",
			"Invoice", "Bitcoin", "Authorize.Net", "payleven", "Yodo", "Stripe", "Customer account"};

	/**
	 * Set only by loadSettings, so getContext returns null before the first load.
	 */
	private Context context;
	private boolean firstStart = true;

	// purchase gates, opened only by the in-app store
	private boolean proVersion = false;
	/**
	 * Read through hasCSVFeature, which also returns true in the pro version; storeSettings writes
	 * this raw flag, so turning pro off later does not leave the feature on.
	 */
	private boolean csvFeature = false;
	private boolean pwdFeature = false;
	private boolean gastroFeature = false;
	private boolean chartsFeature = false;

	/**
	 * Only switches the check on or off; the password itself lives in the password field.
	 */
	private boolean checkPassword = false;
	/**
	 * Holds the md5 hex text of the trimmed password. loadSettings reads it straight back without
	 * hashing it again.
	 */
	private String password = "";
	private boolean usTaxMode = false;
	private Locale locale = Locale.getDefault();
	/**
	 * Computed from the default locale at construction; loadSettings replaces it and derives its
	 * fallback from the loaded locale instead.
	 */
	private String currencySymbol = defaultCurrency(locale);
	/**
	 * Stays "" on a fresh object; loadSettings defaults it to the app's files directory path.
	 */
	private String fileslocation = "";
	private boolean autoBackup = false;
	private int backupInterval = 60; // minutes
	private String shopName = "";
	private String shopText = "";
	private String invoiceTitle = "";
	private String invoiceFooter = "";
	private String invoicingInfos = "";
	/**
	 * Persisted under the key "posId", not "pos_id".
	 */
	private int pos_id = 1;
	private int nrOfTables = 1;
	/**
	 * Can hold more names than nrOfTables, because setNrOfTables only grows it; storeSettings
	 * writes every entry.
	 */
	private final ArrayList<String> tableNames = new ArrayList<>();
	/**
	 * Stored as BigDecimal.toString text and parsed back with new BigDecimal, so its scale
	 * survives a load and store.
	 */
	private BigDecimal minStockValue = BigDecimal.ZERO;
	private String kitchenDisplayHost = "";
	private int kitchenDisplayPort = 9100;
	private String stripeKey = "";
	private String stripeUrl = DEFAULT_STRIPE_URL;
	private String exchangeRateUrl = DEFAULT_EXCHANGE_RATE_URL;
	private String paypalAccount = "";
	/**
	 * Not read by loadSettings or written by storeSettings, so each new object starts with false.
	 */
	private boolean paypalInitialized = false;
	private String bitcoinAddress = "";
	private String authorizeNetLogin = "";
	private String authorizeNetPwd = "";
	/**
	 * Has no setter; only loadSettings assigns it.
	 */
	private String authorizeNetDeviceID = "";
	private boolean checkoutPrint = false;
	private boolean checkoutPdfPrint = false;
	private boolean checkoutImagePrint = false;
	private int invoicePrintMultiply = 1;
	private int lastUsedPaymentIndex = 0;
	private boolean printCallNumberOnInvoice = false;
	/**
	 * Changed only by increaseCallNumber after load; loadSettings assigns it directly because
	 * there is no setter.
	 */
	private int actualCallNumber = 1;
	private boolean printTableOnInvoice = false;

	// printing
	private String printer = "";
	private int printerPort = 9100;
	private String bluetoothPrinterAddress = "";
	private boolean escPos = false;
	private boolean printEscPosLogo = false;
	private int escPosCharSize = 0;
	private int escPosCharTable = 0;
	/**
	 * A Java charset name; loadSettings uses the same text as its default.
	 */
	private String characterEncoding = "ISO-8859-1";
	private int maxPrintColumnNr = 32;
	private String headerCmds = "";
	private String cutterCmds = "";
	private String drawerCmds = "";
	/**
	 * A file path, while getLogo returns a Bitmap, so storeSettings writes this field directly
	 * instead of calling a getter.
	 */
	private String logo = "";

	public Settings()
	{
		// The field already starts at 1, but the name list starts empty; this call adds "Table 1"
		// so the list matches the count from the start.
		setNrOfTables(1);
	}

	/**
	 * Currency.getInstance throws for a locale it cannot map to a currency, such as one with no
	 * country part; "" is returned then.
	 */
	private static String defaultCurrency(Locale l)
	{
		try
		{
			return Currency.getInstance(l).getCurrencyCode();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Trimming first makes " abc " and "abc" hash the same. BigInteger(1, digest) reads the digest
	 * as a positive number, and toString(16) gives lowercase hex without leading zeros, so the
	 * text can be shorter than 32 digits. setPassword and checkPassword both go through this
	 * method, so their results still compare equal.
	 */
	private static String md5(String s)
	{
		s = s.trim();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			return new BigInteger(1, md.digest()).toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			// On failure the exception is logged and "" is returned instead of a hash.
			CrashLog.getInstance().logException(e);
			return "";
		}
	}

	public Context getContext()
	{
		return context;
	}

	public boolean isFirstStart()
	{
		return firstStart;
	}

	public void setFirstStart(boolean firstStart)
	{
		this.firstStart = firstStart;
	}

	public boolean isProVersion()
	{
		return proVersion;
	}

	public void setProVersion(boolean proVersion)
	{
		this.proVersion = proVersion;
	}

	/**
	 * The same pattern holds for the other has methods: the pro flag opens every feature, and
	 * otherwise a feature bought on its own opens just that one.
	 */
	public boolean hasCSVFeature()
	{
		return proVersion || csvFeature;
	}

	public void setCSVFeature(boolean csvFeature)
	{
		this.csvFeature = csvFeature;
	}

	public boolean hasPwdFeature()
	{
		return proVersion || pwdFeature;
	}

	public void setPwdFeature(boolean pwdFeature)
	{
		this.pwdFeature = pwdFeature;
	}

	public boolean hasGastroFeature()
	{
		return proVersion || gastroFeature;
	}

	public void setGastroFeature(boolean gastroFeature)
	{
		this.gastroFeature = gastroFeature;
	}

	public boolean hasChartsFeature()
	{
		return proVersion || chartsFeature;
	}

	public void setChartsFeature(boolean chartsFeature)
	{
		this.chartsFeature = chartsFeature;
	}

	public boolean isCheckPassword()
	{
		return checkPassword;
	}

	public void setCheckPassword(boolean checkPassword)
	{
		this.checkPassword = checkPassword;
	}

	/**
	 * Only the MD5 hash of the trimmed password is kept.
	 */
	public void setPassword(String s)
	{
		// The plain text is never kept; storeSettings writes this hash.
		this.password = md5(s);
	}

	public boolean checkPassword(String s)
	{
		// Hashes the input the same way setPassword does and compares the hex text; null is
		// rejected before md5 would call trim on it.
		return s != null && md5(s).equals(password);
	}

	public boolean isUSTaxMode()
	{
		return usTaxMode;
	}

	public void setUSTaxMode(boolean usTaxMode)
	{
		this.usTaxMode = usTaxMode;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		// Does not touch currencySymbol, so changing the locale keeps the chosen currency.
		this.locale = locale;
	}

	/**
	 * In practice the ISO 4217 code of the currency.
	 */
	public String getCurrencySymbol()
	{
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol)
	{
		this.currencySymbol = currencySymbol;
	}

	/**
	 * A new instance on every call, since callers change it.
	 */
	public NumberFormat getNumberFormatter()
	{
		// A plain number format with exactly two fraction digits, not a currency format. For
		// example, 1234.5 with Locale.GERMANY gives "1.234,50".
		NumberFormat nf = NumberFormat.getInstance(locale);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		try
		{
			// A symbol such as "$" in place of a code such as "USD" makes Currency.getInstance
			// throw and lands in the catch.
			nf.setCurrency(Currency.getInstance(currencySymbol));
		}
		catch (Exception e)
		{
			// not an ISO code: keep the locale's currency
		}
		return nf;
	}

	public DateFormat getDateFormatter()
	{
		// A new formatter on each call, in the medium style of the stored locale.
		return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
	}

	public DateFormat getDateTimeFormatter()
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
	}

	public String getFileslocation()
	{
		return fileslocation;
	}

	public void setFileslocation(String fileslocation)
	{
		this.fileslocation = fileslocation;
	}

	public boolean isAutoBackup()
	{
		return autoBackup;
	}

	public void setAutoBackup(boolean autoBackup)
	{
		this.autoBackup = autoBackup;
	}

	/**
	 * In minutes.
	 */
	public int getBackupInterval()
	{
		return backupInterval;
	}

	public void setBackupInterval(int backupInterval)
	{
		this.backupInterval = backupInterval;
	}

	public String getShopName()
	{
		return shopName;
	}

	public void setShopName(String shopName)
	{
		this.shopName = shopName;
	}

	public String getShopText()
	{
		return shopText;
	}

	public void setShopText(String shopText)
	{
		this.shopText = shopText;
	}

	public String getInvoiceTitle()
	{
		return invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle)
	{
		this.invoiceTitle = invoiceTitle;
	}

	public String getInvoiceFooter()
	{
		return invoiceFooter;
	}

	public void setInvoiceFooter(String invoiceFooter)
	{
		this.invoiceFooter = invoiceFooter;
	}

	public String getInvoicingInfos()
	{
		return invoicingInfos;
	}

	public void setInvoicingInfos(String invoicingInfos)
	{
		this.invoicingInfos = invoicingInfos;
	}

	public int getPos_id()
	{
		return pos_id;
	}

	public void setPos_id(int pos_id)
	{
		this.pos_id = pos_id;
	}

	public int getNrOfTables()
	{
		return nrOfTables;
	}

	/**
	 * Adds default names for new tables; existing names are kept and the list never shrinks.
	 */
	public void setNrOfTables(int nrOfTables)
	{
		// The count is stored even when it is smaller than the list. For example, setting 5 and
		// then 3 leaves five names, while getNrOfTables returns 3.
		this.nrOfTables = nrOfTables;
		while (tableNames.size() < nrOfTables)
		{
			// New names continue from the list's size. With two names and a count of 4, this adds
			// "Table 3" and "Table 4".
			tableNames.add("Table " + (tableNames.size() + 1));
		}
	}

	/**
	 * The same list on every call; callers rename tables in place.
	 */
	public List<String> getTableNames()
	{
		// Returns the internal list, not a copy, so names changed through it are written by the
		// next storeSettings.
		return tableNames;
	}

	public BigDecimal getMinStockValue()
	{
		return minStockValue;
	}

	public void setMinStockValue(BigDecimal minStockValue)
	{
		// storeSettings calls toString on this value.
		this.minStockValue = minStockValue;
	}

	public String getKitchenDisplayHost()
	{
		return kitchenDisplayHost;
	}

	public void setKitchenDisplayHost(String kitchenDisplayHost)
	{
		this.kitchenDisplayHost = kitchenDisplayHost;
	}

	public int getKitchenDisplayPort()
	{
		return kitchenDisplayPort;
	}

	public void setKitchenDisplayPort(int kitchenDisplayPort)
	{
		this.kitchenDisplayPort = kitchenDisplayPort;
	}

	public String getStripeKey()
	{
		return stripeKey;
	}

	public void setStripeKey(String stripeKey)
	{
		this.stripeKey = stripeKey;
	}

	public String getStripeUrl()
	{
		return stripeUrl;
	}

	public void setStripeUrl(String stripeUrl)
	{
		this.stripeUrl = stripeUrl;
	}

	public String getExchangeRateUrl()
	{
		return exchangeRateUrl;
	}

	public void setExchangeRateUrl(String exchangeRateUrl)
	{
		this.exchangeRateUrl = exchangeRateUrl;
	}

	public String getPaypalAccount()
	{
		return paypalAccount;
	}

	public void setPaypalAccount(String paypalAccount)
	{
		this.paypalAccount = paypalAccount;
	}

	public boolean isPaypalInitialized()
	{
		return paypalInitialized;
	}

	public void setPaypalInitialized(boolean paypalInitialized)
	{
		this.paypalInitialized = paypalInitialized;
	}

	public String getBitcoinAddress()
	{
		return bitcoinAddress;
	}

	public void setBitcoinAddress(String bitcoinAddress)
	{
		this.bitcoinAddress = bitcoinAddress;
	}

	public String getAuthorizeNetLogin()
	{
		return authorizeNetLogin;
	}

	public void setAuthorizeNetLogin(String authorizeNetLogin)
	{
		this.authorizeNetLogin = authorizeNetLogin;
	}

	public String getAuthorizeNetPwd()
	{
		return authorizeNetPwd;
	}

	public void setAuthorizeNetPwd(String authorizeNetPwd)
	{
		this.authorizeNetPwd = authorizeNetPwd;
	}

	/**
	 * Made once in loadSettings and kept.
	 */
	public String getAuthorizeNetDeviceID()
	{
		return authorizeNetDeviceID;
	}

	public boolean isCheckoutPrint()
	{
		return checkoutPrint;
	}

	public void setCheckoutPrint(boolean checkoutPrint)
	{
		this.checkoutPrint = checkoutPrint;
	}

	public boolean isCheckoutPdfPrint()
	{
		return checkoutPdfPrint;
	}

	public void setCheckoutPdfPrint(boolean checkoutPdfPrint)
	{
		this.checkoutPdfPrint = checkoutPdfPrint;
	}

	public boolean isCheckoutImagePrint()
	{
		return checkoutImagePrint;
	}

	public void setCheckoutImagePrint(boolean checkoutImagePrint)
	{
		this.checkoutImagePrint = checkoutImagePrint;
	}

	public int getInvoicePrintMultiply()
	{
		return invoicePrintMultiply;
	}

	public void setInvoicePrintMultiply(int invoicePrintMultiply)
	{
		this.invoicePrintMultiply = invoicePrintMultiply;
	}

	public int getLastUsedPaymentIndex()
	{
		return lastUsedPaymentIndex;
	}

	public void setLastUsedPaymentIndex(int lastUsedPaymentIndex)
	{
		this.lastUsedPaymentIndex = lastUsedPaymentIndex;
	}

	/**
	 * The name of an Invoice.CHECKOUT_TYPE_*; from 100 on, the user payment method with that id.
	 */
	public String getPaymentName(int checkoutType)
	{
		// Types 0 to 12 map straight to the fixed names.
		if (checkoutType >= 0 && checkoutType < PAYMENT_NAMES.length)
		{
			return PAYMENT_NAMES[checkoutType];
		}
		// For user-defined types, the Model singleton's user payment methods are searched one by
		// one for a matching id.
		if (checkoutType >= Invoice.CHECKOUT_TYPE_USERDEFINED)
		{
			for (PaymentMethod pm : Model.getInstance().getAllUserPaymentMethods())
			{
				if (pm.getId() == checkoutType) return pm.getName();
			}
		}
		// Any type with no fixed name and no matching method comes back as its decimal digits.
		return String.valueOf(checkoutType);
	}

	public boolean isPrintCallNumberOnInvoice()
	{
		return printCallNumberOnInvoice;
	}

	public void setPrintCallNumberOnInvoice(boolean printCallNumberOnInvoice)
	{
		this.printCallNumberOnInvoice = printCallNumberOnInvoice;
	}

	public int getActualCallNumber()
	{
		return actualCallNumber;
	}

	public void increaseCallNumber()
	{
		// There is no reset or wrap here; the new number lasts across restarts only once
		// storeSettings runs.
		actualCallNumber++;
	}

	public boolean isPrintTableOnInvoice()
	{
		return printTableOnInvoice;
	}

	public void setPrintTableOnInvoice(boolean printTableOnInvoice)
	{
		this.printTableOnInvoice = printTableOnInvoice;
	}

	/**
	 * The network printer's host; "" means none.
	 */
	public String getPrinter()
	{
		return printer;
	}

	public void setPrinter(String printer)
	{
		this.printer = printer;
	}

	public int getPrinterPort()
	{
		return printerPort;
	}

	public void setPrinterPort(int printerPort)
	{
		this.printerPort = printerPort;
	}

	/**
	 * "" means none.
	 */
	public String getBluetoothPrinterAddress()
	{
		return bluetoothPrinterAddress;
	}

	public void setBluetoothPrinterAddress(String bluetoothPrinterAddress)
	{
		this.bluetoothPrinterAddress = bluetoothPrinterAddress;
	}

	public boolean isEscPos()
	{
		return escPos;
	}

	public void setEscPos(boolean escPos)
	{
		this.escPos = escPos;
	}

	public boolean isPrintEscPosLogo()
	{
		return printEscPosLogo;
	}

	public void setPrintEscPosLogo(boolean printEscPosLogo)
	{
		this.printEscPosLogo = printEscPosLogo;
	}

	/**
	 * An index into ESCPos.FONT_SIZES.
	 */
	public int getEscPosCharSize()
	{
		return escPosCharSize;
	}

	public void setEscPosCharSize(int escPosCharSize)
	{
		this.escPosCharSize = escPosCharSize;
	}

	public int getEscPosCharTable()
	{
		return escPosCharTable;
	}

	public void setEscPosCharTable(int escPosCharTable)
	{
		this.escPosCharTable = escPosCharTable;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public int getMaxPrintColumnNr()
	{
		return maxPrintColumnNr;
	}

	public void setMaxPrintColumnNr(int maxPrintColumnNr)
	{
		this.maxPrintColumnNr = maxPrintColumnNr;
	}

	/**
	 * The printer commands are kept as comma separated hex bytes, e.g. "1B,40".
	 */
	public String getHeaderCmds()
	{
		return headerCmds;
	}

	public void setHeaderCmds(String headerCmds)
	{
		this.headerCmds = headerCmds;
	}

	public byte[] getUnescapedHeaderCmds()
	{
		// Decoded from the stored text on each call; the getHeaderCmds string stays the form that
		// is persisted.
		return Utils.toBytes(headerCmds);
	}

	public String getCutterCmds()
	{
		return cutterCmds;
	}

	public void setCutterCmds(String cutterCmds)
	{
		this.cutterCmds = cutterCmds;
	}

	public byte[] getUnescapedCutterCmds()
	{
		return Utils.toBytes(cutterCmds);
	}

	public String getDrawerCmds()
	{
		return drawerCmds;
	}

	public void setDrawerCmds(String drawerCmds)
	{
		this.drawerCmds = drawerCmds;
	}

	public byte[] getUnescapedDrawerCmds()
	{
		return Utils.toBytes(drawerCmds);
	}

	/**
	 * The path of the logo image file; "" means no logo.
	 */
	public void setLogo(String path)
	{
		this.logo = path;
	}

	/**
	 * null when there is no logo.
	 */
	public Bitmap getLogo()
	{
		// Returns null for an unset path or one that is not a regular file;
		// BitmapFactory.decodeFile also returns null for a file it cannot decode.
		if (logo == null || logo.equals("") || !new File(logo).isFile()) return null;
		return BitmapFactory.decodeFile(logo);
	}

	/**
	 * The logo scaled down to fit maxWidth x maxHeight, keeping its aspect ratio.
	 */
	public Bitmap getLogo(int maxWidth, int maxHeight)
	{
		Bitmap bmp = getLogo();
		// An image that already fits, including one exactly at the limits, is returned unscaled.
		if (bmp == null || (bmp.getWidth() <= maxWidth && bmp.getHeight() <= maxHeight)) return bmp;
		// The smaller of the two ratios is used so that both sides fit. For example, 800x400 into
		// 384x384 gives ratios of 0.48 and 0.96, so the scale is 0.48 and the result is 384x192.
		float scale = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
		// Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects a size of 0.
		// For example, 1000x2 into 100x100 gives a scale of 0.1, and the height rounds from 0.2 to
		// 0, so 1 is used.
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	public void loadSettings(SharedPreferences sp, Context ctx)
	{
		// Holding the application context instead of the caller's context keeps this long-lived
		// object from holding on to an activity.
		context = ctx.getApplicationContext();
		// getExternalFilesDir returns null when external storage is not available, so the internal
		// files directory is used instead.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) dir = context.getFilesDir();

		setFirstStart(sp.getBoolean("firstStart", true));
		setProVersion(sp.getBoolean("proVersion", false));
		setCSVFeature(sp.getBoolean("csvFeature", false));
		setPwdFeature(sp.getBoolean("pwdFeature", false));
		setGastroFeature(sp.getBoolean("gastroFeature", false));
		setChartsFeature(sp.getBoolean("chartsFeature", false));
		setCheckPassword(sp.getBoolean("checkPassword", false));
		// Assigned directly because the stored value is already hashed; setPassword would hash it
		// a second time.
		password = sp.getString("password", "");
		setUSTaxMode(sp.getBoolean("usTaxMode", false));
		Locale l = Locale.getDefault();
		// The locale is rebuilt from three separate keys, and each part falls back to the device
		// locale's part.
		setLocale(new Locale(sp.getString("localeLanguage", l.getLanguage()), sp.getString("localeCountry", l.getCountry()),
				sp.getString("localeVariant", l.getVariant())));
		// This must come after setLocale, since its fallback currency is derived from the locale
		// just loaded.
		setCurrencySymbol(sp.getString("currencySymbol", defaultCurrency(getLocale())));
		setFileslocation(sp.getString("fileslocation", dir.getPath()));
		setAutoBackup(sp.getBoolean("autoBackup", false));
		setBackupInterval(sp.getInt("backupInterval", 60));
		setShopName(sp.getString("shopName", ""));
		setShopText(sp.getString("shopText", ""));
		setInvoiceTitle(sp.getString("invoiceTitle", ""));
		setInvoiceFooter(sp.getString("invoiceFooter", ""));
		setInvoicingInfos(sp.getString("invoicingInfos", ""));
		setPos_id(sp.getInt("posId", 1));
		// The count is set first so the list holds at least that many names before the loop reads
		// them by index.
		setNrOfTables(sp.getInt("nrOfTables", 1));
		for (int i = 0; i < tableNames.size(); i++)
		{
			// A missing "tableN" key keeps the generated "Table N+1" name at that index.
			tableNames.set(i, sp.getString("tableName" + i, tableNames.get(i)));
		}
		// The text is parsed with new BigDecimal, so stored text that is not a number throws a
		// NumberFormatException here.
		setMinStockValue(new BigDecimal(sp.getString("minStockValue", "0")));
		setKitchenDisplayHost(sp.getString("kitchenDisplayHost", ""));
		setKitchenDisplayPort(sp.getInt("kitchenDisplayPort", 9100));
		setStripeKey(sp.getString("stripeKey", ""));
		setStripeUrl(sp.getString("stripeUrl", DEFAULT_STRIPE_URL));
		setExchangeRateUrl(sp.getString("exchangeRateUrl", DEFAULT_EXCHANGE_RATE_URL));
		setPaypalAccount(sp.getString("paypalAccount", ""));
		setBitcoinAddress(sp.getString("bitcoinAddress", ""));
		setAuthorizeNetLogin(sp.getString("authorizeNetLogin", ""));
		setAuthorizeNetPwd(sp.getString("authorizeNetPwd", ""));
		// The id is created once and reused on every later load.
		authorizeNetDeviceID = sp.getString("authorizeNetDeviceID", "");
		if (authorizeNetDeviceID.equals(""))
		{
			authorizeNetDeviceID = UUID.randomUUID().toString();
			// The new id is written at once with a synchronous commit, so it is kept even if
			// storeSettings never runs.
			sp.edit().putString("authorizeNetDeviceID", authorizeNetDeviceID).commit();
		}
		setCheckoutPrint(sp.getBoolean("checkoutPrint", false));
		setCheckoutPdfPrint(sp.getBoolean("checkoutPdfPrint", false));
		setCheckoutImagePrint(sp.getBoolean("checkoutImagePrint", false));
		setInvoicePrintMultiply(sp.getInt("invoicePrintMultiply", 1));
		setLastUsedPaymentIndex(sp.getInt("lastUsedPaymentIndex", 0));
		setPrintCallNumberOnInvoice(sp.getBoolean("printCallNumberOnInvoice", false));
		// Assigned directly because the call number has no setter.
		actualCallNumber = sp.getInt("actualCallNumber", 1);
		setPrintTableOnInvoice(sp.getBoolean("printTableOnInvoice", false));
		setPrinter(sp.getString("printer", ""));
		setPrinterPort(sp.getInt("printerPort", 9100));
		setBluetoothPrinterAddress(sp.getString("bluetoothPrinterAddress", ""));
		setEscPos(sp.getBoolean("escPos", false));
		setPrintEscPosLogo(sp.getBoolean("printEscPosLogo", false));
		setEscPosCharSize(sp.getInt("escPosCharSize", 0));
		setEscPosCharTable(sp.getInt("escPosCharTable", 0));
		setCharacterEncoding(sp.getString("characterEncoding", "ISO-8859-1"));
		setMaxPrintColumnNr(sp.getInt("maxPrintColumnNr", 32));
		setHeaderCmds(sp.getString("headerCmds", ""));
		setCutterCmds(sp.getString("cutterCmds", ""));
		setDrawerCmds(sp.getString("drawerCmds", ""));
		setLogo(sp.getString("logo", ""));
	}

	public void storeSettings(SharedPreferences sp)
	{
		// All keys go into one editor and are written together by the single commit at the end.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("firstStart", isFirstStart());
		// The raw purchase flags are stored, not the has results, so a pro version does not get
		// saved as each single feature being bought.
		editor.putBoolean("proVersion", proVersion);
		editor.putBoolean("csvFeature", csvFeature);
		editor.putBoolean("pwdFeature", pwdFeature);
		editor.putBoolean("gastroFeature", gastroFeature);
		editor.putBoolean("chartsFeature", chartsFeature);
		editor.putBoolean("checkPassword", isCheckPassword());
		// This is the hash, in the same form that loadSettings assigns back unchanged.
		editor.putString("password", password);
		editor.putBoolean("usTaxMode", isUSTaxMode());
		editor.putString("localeLanguage", getLocale().getLanguage());
		editor.putString("localeCountry", getLocale().getCountry());
		editor.putString("localeVariant", getLocale().getVariant());
		editor.putString("currencySymbol", getCurrencySymbol());
		editor.putString("fileslocation", getFileslocation());
		editor.putBoolean("autoBackup", isAutoBackup());
		editor.putInt("backupInterval", getBackupInterval());
		editor.putString("shopName", getShopName());
		editor.putString("shopText", getShopText());
		editor.putString("invoiceTitle", getInvoiceTitle());
		editor.putString("invoiceFooter", getInvoiceFooter());
		editor.putString("invoicingInfos", getInvoicingInfos());
		editor.putInt("posId", getPos_id());
		editor.putInt("nrOfTables", getNrOfTables());
		// Writes keys "tableName0", "tableName1" and so on for every list entry, including any
		// beyond nrOfTables, which loadSettings reads back by the same index.
		for (int i = 0; i < tableNames.size(); i++)
		{
			editor.putString("tableName" + i, tableNames.get(i));
		}
		editor.putString("minStockValue", getMinStockValue().toString());
		editor.putString("kitchenDisplayHost", getKitchenDisplayHost());
		editor.putInt("kitchenDisplayPort", getKitchenDisplayPort());
		editor.putString("stripeKey", getStripeKey());
		editor.putString("stripeUrl", getStripeUrl());
		editor.putString("exchangeRateUrl", getExchangeRateUrl());
		editor.putString("paypalAccount", getPaypalAccount());
		editor.putString("bitcoinAddress", getBitcoinAddress());
		editor.putString("authorizeNetLogin", getAuthorizeNetLogin());
		editor.putString("authorizeNetPwd", getAuthorizeNetPwd());
		// Writes the id loaded or created in loadSettings back unchanged.
		editor.putString("authorizeNetDeviceID", getAuthorizeNetDeviceID());
		editor.putBoolean("checkoutPrint", isCheckoutPrint());
		editor.putBoolean("checkoutPdfPrint", isCheckoutPdfPrint());
		editor.putBoolean("checkoutImagePrint", isCheckoutImagePrint());
		editor.putInt("invoicePrintMultiply", getInvoicePrintMultiply());
		editor.putInt("lastUsedPaymentIndex", getLastUsedPaymentIndex());
		editor.putBoolean("printCallNumberOnInvoice", isPrintCallNumberOnInvoice());
		editor.putInt("actualCallNumber", getActualCallNumber());
		editor.putBoolean("printTableOnInvoice", isPrintTableOnInvoice());
		editor.putString("printer", getPrinter());
		editor.putInt("printerPort", getPrinterPort());
		editor.putString("bluetoothPrinterAddress", getBluetoothPrinterAddress());
		editor.putBoolean("escPos", isEscPos());
		editor.putBoolean("printEscPosLogo", isPrintEscPosLogo());
		editor.putInt("escPosCharSize", getEscPosCharSize());
		editor.putInt("escPosCharTable", getEscPosCharTable());
		editor.putString("characterEncoding", getCharacterEncoding());
		editor.putInt("maxPrintColumnNr", getMaxPrintColumnNr());
		editor.putString("headerCmds", getHeaderCmds());
		editor.putString("cutterCmds", getCutterCmds());
		editor.putString("drawerCmds", getDrawerCmds());
		// The raw path is written, since getLogo returns a decoded bitmap.
		editor.putString("logo", logo);
		editor.commit();
	}
}
