/*
 * Shows a form for one customer account and saves it, either as a new account or as changes to an
 * existing one. Intent extras pick the mode: with extras the account is looked up by the int extra
 * CUSTOMER_ACCOUNT_ID in CustomerAccounts.ITEM_MAP and its fields fill the form; without extras,
 * or when the lookup finds nothing, the form starts empty and saving creates a new account. Both
 * buttons end the activity, and the lifecycle overrides call a monitoring callback before super.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;

import com.dynatrace.android.callback.Callback;

import java.util.UUID;

/**
 * Activity for creating a new customer account or editing an existing one.
 */
public class CreateCustomerAccountActivity extends Activity
{
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The account being edited, or null when a new account is created.
     */
    private CustomerAccount mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer_account);

        Bundle bundle = getIntent().getExtras();
        // Any extras at all switch to edit mode and set the edit title, even if the account lookup
        // below finds nothing.
        if (bundle != null)
        {
            setTitle(R.string.editcustomeraccount);
            // Bundle.getInt returns 0 when the key is missing, so 0 is then the id looked up.
            int cid = bundle.getInt("CUSTOMER_ACCOUNT_ID");
            mItem = CustomerAccounts.ITEM_MAP.get(cid);

            // If the id is not in the map the fields stay empty and save takes the create branch.
            if (mItem != null)
            {
                ((TextView) findViewById(R.id.title)).setText(R.string.editcustomeraccount);
                ((TextView) findViewById(R.id.firstname)).setText(mItem.getFirstName());
                ((TextView) findViewById(R.id.lastname)).setText(mItem.getLastName());
                ((TextView) findViewById(R.id.accountshortident)).setText(mItem.getShortDescription());
                ((TextView) findViewById(R.id.address)).setText(mItem.getAddress());
                ((TextView) findViewById(R.id.phone)).setText(mItem.getPhone());
                ((TextView) findViewById(R.id.email)).setText(mItem.getEmail());
                ((TextView) findViewById(R.id.taxid)).setText(mItem.getUID());
            }

        }

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                  Callback.onClick_ENTER(v);
                  CreateCustomerAccountActivity.this.finish();
                  Callback.onClick_EXIT();
            }
        });

        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Callback.onClick_ENTER(v);
                // Every field is read as entered, without trimming or checks; empty fields are
                // saved as empty strings.
                final String firstname = ((TextView) findViewById(R.id.firstname)).getText().toString();
                final String lastname = ((TextView) findViewById(R.id.lastname)).getText().toString();
                final String shortid = ((TextView) findViewById(R.id.accountshortident)).getText().toString();
                final String address = ((TextView) findViewById(R.id.address)).getText().toString();
                final String phone = ((TextView) findViewById(R.id.phone)).getText().toString();
                final String email = ((TextView) findViewById(R.id.email)).getText().toString();
                final String taxid = ((TextView) findViewById(R.id.taxid)).getText().toString();
                if (mItem == null)
                {
                    // Called for its side effect only; the returned instance is not used because
                    // createNewCustomerAccount is called statically.
                    CustomerAccounts.getInstance();
                    CustomerAccounts.createNewCustomerAccount(CreateCustomerAccountActivity.this, 
                            UUID.randomUUID().hashCode(), firstname, lastname, shortid, address, phone, email, taxid);
                }
                else
                {
                    // The existing account object is changed in place, so anything holding this
                    // same object sees the new values even before the update call.
                    mItem.setFirstName(firstname);
                    mItem.setLastName(lastname);
                    mItem.setShortDescription(shortid);
                    mItem.setAddress(address);
                    mItem.setPhone(phone);
                    mItem.setEmail(email);
                    mItem.setUID(taxid);
                    CustomerAccounts.getInstance().updateCustomerAccount(CreateCustomerAccountActivity.this, mItem);
                }
                // Finishes after either branch, returning to the screen that opened this one.
                CreateCustomerAccountActivity.this.finish();
                Callback.onClick_EXIT();
            }
        });
    }

    @Override
    public void onPause()
    {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle bundle)
    {
        Callback.onPostCreate(this);
        super.onPostCreate(bundle);
    }

    @Override
    public void onPostResume()
    {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    public void onRestart()
    {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart()
    {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Callback.onStop(this);
        super.onStop();
    }
}
