/*
 * Sums BigDecimal values per key in a Hashtable, which rejects null keys and values. getSums hands
 * out that live table, and getSum returns null for a key never added.
 */
package at.garlavia.tshop.model.reporting;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;

public class Adder<T>  {
  private final Dictionary<T, BigDecimal> sums = new Hashtable<T, BigDecimal>();

  public Adder() {

  }

  public void add(T key, BigDecimal value) {
    if(sums.get(key) != null) {
      BigDecimal v = sums.get(key);
      sums.remove(key);
      v = v.add(value);
      sums.put(key, v);
    } else
      sums.put(key,value);
  }

  public Dictionary<T,BigDecimal> getSums() {
    return sums;
  }

  public BigDecimal getSum(T key) {
    return sums.get(key);
  }
}
