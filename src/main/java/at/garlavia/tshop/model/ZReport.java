/*
 * Keeps a running Z report for the till. Each registered invoice adds to the transaction count, to
 * the gross, net and tax totals, and to per-tax-name and per-checkout-type sums. Each refunded
 * invoice subtracts from the same figures and adds to the refund count and amount. reset closes a
 * period by zeroing every figure and moving to the next report number, and resetZCounter does the
 * same but restarts numbering at 1. save and load round-trip the whole state through a JSON string
 * held by a ZReportDataSource, and load replaces every field with the saved values.
 */
package at.garlavia.tshop.model;

import at.garlavia.tshop.persist.ZReportDataSource;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZReport {
	private int zReportNumber;
	private int transactionCount;
	private int numberRefunds;
	private BigDecimal refund;
	private Map<Integer,BigDecimal> sumPayTypes;
	private Map<String,BigDecimal> sumTaxes;
	private BigDecimal netTotal;
	private BigDecimal taxTotal;
	private BigDecimal total;
	
	public ZReport(String json) {
		
	}
	
	/**
	 * Starts an empty report numbered 1. Both maps must exist here because registerInvoice and
	 * refundInvoice read and write them without null checks.
	 */
	protected ZReport() {
		zReportNumber = 1;
		transactionCount = 0;
		numberRefunds = 0;
		refund = BigDecimal.ZERO;
		sumPayTypes = new HashMap<Integer, BigDecimal>();
		sumTaxes = new HashMap<String, BigDecimal>();
		netTotal = BigDecimal.ZERO;
		taxTotal = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
	}
	
	/**
	 * Merges the invoice's tax sums per tax name and adds its gross total under its checkout type,
	 * creating an entry the first time a key appears. Example: type 2 already holding 30.00 plus
	 * an invoice of 12.50 paid by type 2 gives 42.50.
	 */
	public void registerInvoice(Invoice invoice) {
		transactionCount++;
		total = total.add(invoice.getTotal());
		netTotal = netTotal.add(invoice.getSubtotal());
		taxTotal = taxTotal.add(invoice.getTax());
		Dictionary<String, BigDecimal> tSums = invoice.getTaxSums();
		Enumeration<String> keys = tSums.keys();
		while(keys.hasMoreElements()) {
			String tName = keys.nextElement();
			BigDecimal val = tSums.get(tName);
			if(sumTaxes.containsKey(tName))
				val = sumTaxes.get(tName).add(val);
			sumTaxes.put(tName, val);			
		}
		BigDecimal ptVal = invoice.getTotal();
		Integer payType = invoice.getCheckoutType();
		if(sumPayTypes.containsKey(payType))
			ptVal = sumPayTypes.get(payType).add(ptVal);
		sumPayTypes.put(payType, ptVal);
	}
	
	/**
	 * Reverses an invoice's effect on the totals but does not lower transactionCount. The refund
	 * is counted separately in numberRefunds and refund.
	 */
	public void refundInvoice(Invoice invoice) {
		total = total.subtract(invoice.getTotal());
		netTotal = netTotal.subtract(invoice.getSubtotal());
		taxTotal = taxTotal.subtract(invoice.getTax());
		numberRefunds++;
		refund = refund.add(invoice.getTotal());
		Dictionary<String, BigDecimal> tSums = invoice.getTaxSums();
		Enumeration<String> keys = tSums.keys();
		while(keys.hasMoreElements()) {
			String tName = keys.nextElement();
			BigDecimal val = tSums.get(tName);
			// A tax name not yet in the report gets the negated amount, so a refund carrying 2.00
			// under an unseen name is stored as -2.00. Checkout types below follow the same rule.
			if(sumTaxes.containsKey(tName))
				val = sumTaxes.get(tName).subtract(val);
			else
				val = val.negate();
			sumTaxes.put(tName, val);			
		}
		BigDecimal ptVal = invoice.getTotal();
		Integer payType = invoice.getCheckoutType();
		if(sumPayTypes.containsKey(payType))
			ptVal = sumPayTypes.get(payType).subtract(ptVal);
		else
			ptVal = ptVal.negate();
		sumPayTypes.put(payType, ptVal);
	}
	
	/* Getters */
	
	public int getzReportNumber() {
		return zReportNumber;
	}

	public int getTransactionCount() {
		return transactionCount;
	}
	
	public int getNumberRefunds() {
		return numberRefunds;
	}

	public BigDecimal getRefund() {
		return refund;
	}

	/**
	 * Returns the report's own map, so changes made by the caller alter the report and are written
	 * by save.
	 */
	public Map<Integer, BigDecimal> getSumPayTypes() {
		return sumPayTypes;
	}

	public Map<String, BigDecimal> getSumTaxes() {
		return sumTaxes;
	}

	public BigDecimal getNetTotal() {
		return netTotal;
	}

	public BigDecimal getTaxTotal() {
		return taxTotal;
	}

	public BigDecimal getTotal() {
		return total;
	}
	
	/**
	 * Clears both maps in place, so a map obtained earlier from a getter is emptied too. The
	 * report number moves on instead of being cleared.
	 */
	public void reset() {
		transactionCount = 0;
		zReportNumber++;
		netTotal = BigDecimal.ZERO;
		total = BigDecimal.ZERO;
		taxTotal = BigDecimal.ZERO;
		refund = BigDecimal.ZERO;
		numberRefunds = 0;
		sumTaxes.clear();
		sumPayTypes.clear();
	}
	
	/**
	 * reset runs first because it increments the number; setting 1 afterwards is what makes
	 * numbering restart.
	 */
	public void resetZCounter() {
		reset();
		zReportNumber = 1;
	}
	
	/**
	 * Counts are written as strings, and the tax and payment sums as arrays of one-entry objects,
	 * with the checkout type turned into text as the payment key. load expects exactly this
	 * layout.
	 */
	public void save(ZReportDataSource ds) throws JSONException {
		JSONObject o = new JSONObject();
		
		o.put("reportNr", Integer.toString(this.getzReportNumber()));
		o.put("transactionCount", Integer.toString(this.getTransactionCount()));
		o.put("nrRefunds", Integer.toString(this.getNumberRefunds()));
		o.put("refunds", this.getRefund());
		o.put("netTotal", this.getNetTotal());
		o.put("taxTotal", this.getTaxTotal());
		o.put("total", this.getTotal());
		
		JSONArray arrTaxes = new JSONArray();
		Map<String, BigDecimal> tSums = this.getSumTaxes();
		for(Map.Entry<String, BigDecimal> entry : tSums.entrySet()) {
			JSONObject tO = new JSONObject();
			tO.put(entry.getKey(), entry.getValue());	
			arrTaxes.put(tO);
		}
		o.put("taxSums", arrTaxes);
		
		JSONArray arrPay = new JSONArray();
		Map<Integer, BigDecimal> tPay = this.getSumPayTypes();
		for(Map.Entry<Integer, BigDecimal> entry : tPay.entrySet()) {
			JSONObject tO = new JSONObject();
			tO.put(Integer.toString(entry.getKey()), entry.getValue());	
			arrPay.put(tO);
		}
		o.put("paymentSums", arrPay);
		
		ds.saveZReport(o.toString());
	}
	
	/**
	 * Fields are overwritten in order from the stored JSON. If a key is missing, the org.json
	 * getter throws JSONException after the earlier fields have already been replaced.
	 */
	public void load(ZReportDataSource ds) throws JSONException {
		String str = ds.getZReport();
		JSONObject o = new JSONObject(str);
		this.zReportNumber = o.getInt("reportNr");
		this.transactionCount = o.getInt("transactionCount");
		this.numberRefunds = o.getInt("nrRefunds");
		this.refund = new BigDecimal(o.getString("refunds"));
		this.netTotal = new BigDecimal(o.getString("netTotal"));
		this.taxTotal = new BigDecimal(o.getString("taxTotal"));
		this.total = new BigDecimal(o.getString("total"));
		this.sumPayTypes = new HashMap<Integer, BigDecimal>();
		JSONArray pArr = o.getJSONArray("paymentSums");
		for(int i=0;i<pArr.length();i++) {
			JSONObject ae = (JSONObject)pArr.get(i);
			// Each array element holds a single key, so the first key from keys() is the whole
			// entry; it is parsed back into the Integer checkout type.
			String key = ae.keys().next();
			Integer pi = Integer.parseInt(key);
			BigDecimal val = new BigDecimal(ae.getString(key));
			this.sumPayTypes.put(pi, val);
		}
		this.sumTaxes = new HashMap<String, BigDecimal>();
		JSONArray tArr = o.getJSONArray("taxSums");
		for(int i=0;i<tArr.length();i++) {
			JSONObject ae = (JSONObject)tArr.get(i);
			String key = ae.keys().next();
			BigDecimal val = new BigDecimal(ae.getString(key));
			this.sumTaxes.put(key, val);
		}
	}
	
}
