/*
 * Keeps the data of one customer account: an id fixed at construction, changeable contact and tax
 * fields, a balance, a status and a public list of parked positions. Status has no setter, so it
 * keeps the value it was constructed with. toString builds the label the account selector shows.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A customer account with a balance and the positions parked on it (mOpenPositions).
 */
public class CustomerAccount {

    public enum AccountStatus {
        ACTIVE, ARCHIVE
    }

    /**
     * Final but open to change: callers add and remove parked positions directly. It starts empty
     * for every new account.
     */
    public final List<InvoicePosition> mOpenPositions = new ArrayList<>();

    private final int id;
    private String firstName;
    private String lastName;
    private String shortDescription;
    private String address;
    private String phone;
    private String email;
    private String uid;
    private AccountStatus status;
    private BigDecimal balance;

    /**
     * No argument is checked; a null balance, status or name is stored and later returned as it
     * is.
     */
    public CustomerAccount(int id, String firstName, String lastName, String shortDescription, String address, String phone, String email, String uid, AccountStatus status, BigDecimal balance) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.shortDescription = shortDescription;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.uid = uid;
        this.status = status;
        this.balance = balance;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The customer's tax id (column taxid).
     */
    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Shown and filtered in the account selector.
     */
    @Override
    public String toString() {
        // String concatenation turns null fields into "null", e.g. (null, "Ann", "Lee") gives
        // "null - Ann Lee".
        return shortDescription + " - " + firstName + " " + lastName;
    }
}
