/*
 * Keeps an in-memory cache of customer accounts, held as a list plus a map keyed by id, in step
 * with the database through CustomerAccountDataSource. Each operation opens a new data source and
 * acts only if it reports being open. Create, load and delete change both the store and the cache,
 * while update only writes to the store. The collections are static, so the singleton instance and
 * the static create method share the same data.
 */
package at.garlavia.tshop.model;

import android.content.Context;

import at.garlavia.tshop.persist.CustomerAccountDataSource;
import at.garlavia.tshop.persist.CustomerAccountInvoicePositionDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerAccounts  {
    private static final CustomerAccounts instance = new CustomerAccounts();

    public static CustomerAccounts getInstance() {
        return instance;
    }

    private CustomerAccounts() {
    }

    /**
     * ITEMS and ITEM_MAP must change together. The list keeps insertion order, while the map gives
     * lookup by id.
     */
    public static final List<CustomerAccount> ITEMS = new ArrayList<CustomerAccount>();

    /**
     * Customer accounts by ID.
     */
    public static final Map<Integer, CustomerAccount> ITEM_MAP = new HashMap<Integer, CustomerAccount>();

    /**
     * Unlike the other operations this one is static. If the data source does not open, nothing is
     * created and no error is raised.
     */
    public static void createNewCustomerAccount(Context context, int id, String firstName, String lastName, String shortIdent, String address, String phone, String email, String tax_ident) {
        CustomerAccountDataSource cds = new CustomerAccountDataSource(context);
        cds.open();
        if (cds.isOpen()) {
            CustomerAccount newAccount = cds.createCustomerAccount(id, firstName, lastName, shortIdent,address,phone,email,tax_ident);
            ITEMS.add(newAccount);
            ITEM_MAP.put(newAccount.getId(), newAccount);
        }
    }

    public void loadAllCustomerAccounts(Context context) {
        CustomerAccountDataSource cds = new CustomerAccountDataSource(context);
        cds.open();
        if (cds.isOpen()) {
            for (CustomerAccount ca : cds.getAllCustomerAccounts()) {
                // Ids that are already cached are skipped, so repeated loads do not add
                // duplicates. An account changed in the store after it was cached keeps its old
                // cached copy.
                if (!ITEM_MAP.containsKey(ca.getId())) {
                    ITEMS.add(ca);
                    ITEM_MAP.put(ca.getId(), ca);
                }
            }
        }
    }

    public void deleteCustomerAccount(Context context, CustomerAccount ca) {
        CustomerAccountDataSource cds = new CustomerAccountDataSource(context);
        cds.open();
        if (cds.isOpen()) {
            cds.deleteCustomerAccount(ca);
            // The list removes by equals while the map removes by id, so ca should be the cached
            // instance or compare equal to it.
            ITEMS.remove(ca);
            ITEM_MAP.remove(ca.getId());
        }
    }

    public void updateCustomerAccount(Context context, CustomerAccount ca) {
        CustomerAccountDataSource cds = new CustomerAccountDataSource(context);
        cds.open();
        if (cds.isOpen()) {
            // Neither collection is touched here, so the cache reflects the change only when ca is
            // the cached object itself.
            cds.updateCustomerAccount(ca);
        }
    }

    public void deleteAllCustomerAccountPositions(Context context, CustomerAccount ca) {
        if (ca != null) {
            // The in-memory positions are cleared before the store is opened. If opening fails,
            // the cached list is empty while the stored positions remain.
            ca.mOpenPositions.clear();
            CustomerAccountInvoicePositionDataSource cds = new CustomerAccountInvoicePositionDataSource(context);
            cds.open();
            if (cds.isOpen()) {
                cds.deleteAllPositions(ca);
            }
        }
    }

}
