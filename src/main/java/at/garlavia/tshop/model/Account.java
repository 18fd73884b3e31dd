/*
 * Holds ten read-only BigDecimal figures: five for the account (total, subtotal, cost, tax,
 * discount) and the same five for the day. The constructor sets every figure once, and the class
 * only hands them back through getters without doing any arithmetic on them.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class Account {
    private long id;
    private BigDecimal AccountTotal;
    private BigDecimal AccountSubtotal;
    private BigDecimal AccountCost;
    private BigDecimal AccountTax;
    private BigDecimal AccountDiscount;
    /**
     * The Day fields mirror the Account fields one to one, covering the day's share of the same
     * figures.
     */
    private BigDecimal DayTotal;
    private BigDecimal DaySubtotal;

    private BigDecimal DayCost;
    private BigDecimal DayTax;
    private BigDecimal DayDiscount;
    /**
     * Within each group the arguments run total, subtotal, discount, tax, cost, which is not the
     * field order. Swapping the discount, tax and cost arguments still compiles but files the
     * figures under the wrong getters.
     */
    public Account(BigDecimal AccountTotal, BigDecimal AccountSubtotal, BigDecimal AccountDiscount, BigDecimal AccountTax, BigDecimal AccountCost,
                   BigDecimal DayTotal, BigDecimal DaySubtotal, BigDecimal DayDiscount, BigDecimal DayTax, BigDecimal DayCost) {
        this.AccountTotal = AccountTotal;
        this.AccountSubtotal = AccountSubtotal;
        this.AccountCost = AccountCost;
        this.AccountTax = AccountTax;
        this.AccountDiscount = AccountDiscount;


        this.DayTotal = DayTotal;
        this.DaySubtotal = DaySubtotal;
        this.DayCost = DayCost;
        this.DayTax = DayTax;
        this.DayDiscount = DayDiscount;
    }


    public long getId() {
        return id;
    }

    public BigDecimal getAccountTotal() {
        return AccountTotal;
    }

    public BigDecimal getAccountSubtotal() {
        return AccountSubtotal;
    }

    public BigDecimal getAccountTax() {
        return AccountTax;
    }

    public BigDecimal getAccountCost() {
        return AccountCost;
    }

    public BigDecimal getAccountDiscount() {
        return AccountDiscount;
    }

    public BigDecimal getDayTotal() {
        return DayTotal;
    }

    public BigDecimal getDaySubtotal() {
        return DaySubtotal;
    }

    public BigDecimal getDayTax() {
        return DayTax;
    }

    public BigDecimal getDayDiscount() {
        return DayDiscount;
    }

    public BigDecimal getDayCost() {
        return DayCost;
    }

}
