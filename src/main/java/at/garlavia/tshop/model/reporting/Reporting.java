/*
 * Static helpers that reduce a list of invoices to single report figures or per-key totals, each
 * walking the list once. All methods except calcCanceledTotal and calcRefundedTotal skip refunded
 * and canceled invoices, and those two count only their own status. Gross and net totals subtract
 * every giftcard position, while calcSoldGiftcardTotal adds up only giftcard positions with a
 * positive total.
 */
package at.garlavia.tshop.model.reporting;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Checkout status 11 marks refunded invoices, 12 canceled ones;
 * product attribute bit 0x10 marks giftcards.
 */
public class Reporting {

  /**
   * Example: a kept invoice of 50.00 with a 20.00 giftcard position contributes 30.00. A giftcard
   * position with a negative total is subtracted as well, which raises the result.
   */
  public static BigDecimal calcTotal(List<Invoice> invoices) {
    BigDecimal total = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
        total = total.add(i.getTotal());
        for(InvoicePosition pos : i.getPositions()) {
          if ((pos.getProductAttributes() & Product.ATTR_GIFTCARD_PRODUCT) == Product.ATTR_GIFTCARD_PRODUCT)
            total = total.subtract(pos.getTotal());
        }
      }
    }

    return total;
  }
  
  /**
   * Positions with a zero or negative total are skipped even when they carry the giftcard bit.
   */
  public static BigDecimal calcSoldGiftcardTotal(List<Invoice> invoices) {
    BigDecimal total = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
    	for(InvoicePosition pos : i.getPositions()) {
          if ((pos.getProductAttributes() & Product.ATTR_GIFTCARD_PRODUCT) == Product.ATTR_GIFTCARD_PRODUCT &&
            pos.getTotal().compareTo(BigDecimal.ZERO) > 0)
            total = total.add(pos.getTotal());
        }
      }
    }
    
    return total;
  }
  
  /**
   * Net is the invoice total minus the invoice tax, then the gross giftcard position totals are
   * subtracted. Example: total 120.00, tax 20.00 and a 10.00 giftcard position give 90.00.
   */
  public static BigDecimal calcNetTotal(List<Invoice> invoices) {
    BigDecimal netTotal = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
        netTotal = netTotal.add(i.getTotal().subtract(i.getTax()));
        for(InvoicePosition pos : i.getPositions()) {
          if((pos.getProductAttributes() & Product.ATTR_GIFTCARD_PRODUCT) == Product.ATTR_GIFTCARD_PRODUCT)
            netTotal = netTotal.subtract(pos.getTotal());
        }
      }
    }
    return netTotal;
  }

  public static BigDecimal calcCostTotal(List<Invoice> invoices) {
    BigDecimal costTotal = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO)
        costTotal = costTotal.add(i.getCostPrice());
    }

    return costTotal;
  }

  /**
   * Adds up the tax of each position rather than the invoice's own tax figure.
   */
  public static BigDecimal calcTaxTotal(List<Invoice> invoices) {
    BigDecimal tax = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO)
        for(InvoicePosition ip : i.getPositions()) {
          tax = tax.add(ip.getTax());
        }
    }

    return tax;
  }

  /**
   * Only canceled invoices are summed, each at its full gross total.
   */
  public static BigDecimal calcCanceledTotal(List<Invoice> invoices) {
    BigDecimal stornoTotal = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO)
        stornoTotal = stornoTotal.add(i.getTotal());
    }

    return stornoTotal;
  }

  public static BigDecimal calcDiscountTotal(List<Invoice> invoices) {
    BigDecimal dicountTotal = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO)
        dicountTotal = dicountTotal.add(i.getDiscount());
    }

    return dicountTotal;
  }

  public static BigDecimal calcRefundedTotal(List<Invoice> invoices) {
    BigDecimal refundedTotal = BigDecimal.ZERO;
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND)
        refundedTotal = refundedTotal.add(i.getTotal());
    }

    return refundedTotal;
  }

  /**
   * Adds each kept invoice's gross total under its checkout type. Unlike calcTotal, giftcard
   * positions are not subtracted here.
   */
  public static Dictionary<Integer, BigDecimal> calcPaymentMethodTotals(List<Invoice> invoices) {
    Dictionary<Integer, BigDecimal> pm = new Hashtable<Integer, BigDecimal>();
    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
        if (pm.get(i.getCheckoutType()) != null) {
          BigDecimal c = pm.get(i.getCheckoutType());
          pm.remove(i.getCheckoutType());
          pm.put(i.getCheckoutType(), c.add(i.getTotal()));
        } else {
          pm.put(i.getCheckoutType(), i.getTotal());
        }
      }

    }

    return pm;
  }

  /**
   * Positions whose tax identifier is null, empty or "-" are pooled under the key "-". An empty
   * list yields an empty dictionary.
   */
  public static Dictionary<String, BigDecimal> calcTaxTotals(List<Invoice> invoices) {

    Adder<String> adder = new Adder<String>();

    for(Invoice i : invoices) {
      if(i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
          i.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
        for(InvoicePosition ip : i.getPositions()) {
          String taxName = ip.getTaxIdent();
          if(taxName == null || taxName.equals("-") || taxName.equals("") )
            adder.add("-",ip.getTax());
          else
            adder.add(taxName, ip.getTax());
        }
      }
    }

    return adder.getSums();
  }
}
