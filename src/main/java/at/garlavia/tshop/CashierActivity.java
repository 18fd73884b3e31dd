/*
 * Runs the main cashier screen: a two-page pager holds the shop panel and the table panel, while
 * the activity turns barcode input, menu commands and dialogs into changes on the shared Model
 * singleton. Products reach the cart by two routes, keystrokes from a keyboard-style scanner
 * collected until Enter and results from a camera scanner activity, and both end in addProduct.
 * The activity registers a table listener on the Model in onCreate and removes it in onDestroy. It
 * becomes the stock-low listener in onResume and posts a notification that opens the restock
 * screen. Settings are saved to private preferences each time the activity stops.
 */
package at.garlavia.tshop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.garlavia.tshop.bitcoin.UpdateExchangeRateTask;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.StockLowListener;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.scan.IntentIntegrator;
import at.garlavia.tshop.scan.IntentResult;
import at.garlavia.tshop.sync.googlespreadsheet.InvoiceSync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("HandlerLeak")
public class CashierActivity extends FragmentActivity implements StockLowListener
{

    /**
     * Built once in onCreate; its two fragments live as long as the adapter.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Started once per onCreate to refresh the exchange rate in the background.
     */
    private UpdateExchangeRateTask task;

    /**
     * Collects the characters a keyboard-style barcode scanner types until it sends Enter; onKeyUp
     * reads and empties it.
     */
    private final StringBuilder scanner = new StringBuilder();
    /**
     * Fixed notification id, so each new low-stock notice replaces the previous one instead of
     * stacking.
     */
    private int mID = 11111;

    /**
     * Keeps the window title in step with the selected table; registered in onCreate and removed
     * in onDestroy so the Model does not keep a destroyed activity.
     */
    Model.TableSelectionListener tableListener = new Model.TableSelectionListener()
    {
        public void tableSelected(final int index)
        {
            // Reads the current index back from the Model instead of using the index argument.
            CashierActivity.this.setTitle(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Each lifecycle override calls a monitoring callback before passing to super; onDestroy
        // is the only one without it.
        com.dynatrace.android.callback.Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sets the title only when the Model's index points inside the table name list, so a stale
        // index cannot throw here.
        if (Model.getInstance().getSettings().getTableNames().size() > Model.getInstance().getIndex())
        {
            this.setTitle(Model.getInstance().getSettings().getTableNames()
                    .get(Model.getInstance().getIndex()));
        }
        // Paired with removeTableSelectionListener in onDestroy.
        Model.getInstance().addTableSelectionListener(tableListener);

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        ViewPager myPager = (ViewPager) findViewById(R.id.panelpager);
        if (myPager != null)
        {
            myPager.setAdapter(mPagerAdapter);
            myPager.setCurrentItem(0);
            // A limit of 2 covers both pages, so neither fragment is torn down while swiping.
            myPager.setOffscreenPageLimit(2);
        }

        // keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        this.task = new UpdateExchangeRateTask();
        this.task.execute();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        // Treats key-up events as scanner input: Enter closes a code, any other key adds its
        // character. Example: keys 4, 0, 1, Enter give the code "401", which is looked up and
        // added, and the buffer is emptied.
        boolean retVal = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            final String code = scanner.toString();
            // An unknown code is dropped silently; the buffer is still cleared below so it cannot
            // corrupt the next scan.
            final Product p = Model.getInstance().getProduct(code);
            if (p != null)
            {
                addProduct(p);
            }
            // Clearing after every Enter makes each scan start from an empty buffer.
            scanner.delete(0, scanner.length());
            retVal = true;
        }
        else
        {
            final char c = (char) event.getUnicodeChar();
            // Shift keys are skipped because their key-up has no printable character, which would
            // otherwise add a stray char into the code.
            if (event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT && event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_RIGHT)
                scanner.append(c);
            // Only non-Enter keys fall through to the default handling; Enter is reported as
            // consumed.
            retVal = super.onKeyUp(keyCode, event);
        }
        return retVal;
    }

    @Override
    protected void onStop()
    {
        com.dynatrace.android.callback.Callback.onStop(this);
        super.onStop();
        // store last settings
        Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
    }

    @Override
    protected void onPause()
    {
        com.dynatrace.android.callback.Callback.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the addTableSelectionListener in onCreate.
        Model.getInstance().removeTableSelectionListener(tableListener);
    }

    @Override
    protected void onResume()
    {
        com.dynatrace.android.callback.Callback.onResume(this);
        super.onResume();
        // Same range check as onCreate, with a null check too, so returning from another screen
        // that changed tables refreshes the title.
        if (Model.getInstance().getSettings().getTableNames() != null
                && Model.getInstance().getSettings().getTableNames().size() > Model.getInstance().getIndex())
        {
            this.setTitle(Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
        }

        // Set on every resume so this activity receives the Model's low-stock calls while it is in
        // front.
        Model.getInstance().setStockLowListener(this);
    }

    @Override
    public void notifyItemStockLow(final Product p)
    {
        // Builds an auto-cancelling notice that names the product running low.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notify_stock)
                .setContentTitle("TabShop").setAutoCancel(true).setContentText(this.getResources().getString(R.string.low_stock_notify_msg) + " " + p.getTitle());

        Intent resultIntent = new Intent(this, StartActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(CashierActivity.class);

        stackBuilder.addNextIntent(resultIntent);

        Intent intent = new Intent(this, RestockActivity.class);
        final String productid = p.getId();
        // Using the product id as the action makes each product's intent distinct, so
        // PendingIntent.getActivity with request code 0 gives each product its own PendingIntent
        // instead of one shared by every product.
        intent.setAction(productid);
        intent.putExtra("productid", productid);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(mID, mBuilder.build());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        com.dynatrace.android.callback.Callback.onOptionsItemSelected_ENTER(item);
        // Each case acts on the Model or opens a screen; the method always returns false after the
        // exit callback.
        switch (item.getItemId())
        {
            case R.id.menu_help:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST"));
                startActivity(intent);
                break;
            case R.id.menu_checkout:
                // In split mode only the split-off positions count; checkout opens only when that
                // list is not empty.
                int count = 0;
                if (Model.getInstance().isInSplitMode())
                    count = Model.getInstance().getSplitedPositions().size();
                else
                    count = Model.getInstance().getPositions().size();
                if (count > 0)
                {
                    final Intent i = new Intent(getApplicationContext(), CheckoutActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.menu_quick_cash_checkout:

                // Same non-empty check as the regular checkout, reusing count from the shared
                // switch scope.
                if (Model.getInstance().isInSplitMode())
                    count = Model.getInstance().getSplitedPositions().size();
                else
                    count = Model.getInstance().getPositions().size();

                if (count > 0)
                {
                    // Settles the sale at once without the checkout screen.
                    Model.getInstance().quickCashCheckout(this);

                    // sync google spreadsheet if enabled
                    if (GoogleSheetsSyncSettings.getInstance().isSyncEnabled())
                    {
                        InvoiceSync.syncGoogleSpreadsheet(this);
                    }
                    
                    // The call number is raised only when it is printed on invoices, and only
                    // after checkout and the optional spreadsheet sync have run.
                    if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) Model.getInstance().getSettings().increaseCallNumber();
                }

                break;
            case R.id.menu_delete_all:
                clearCart();
                break;
            case R.id.menu_print_order:
                Services.getInstance().printOrder();
                break;
            case R.id.menu_scan:
                IntentIntegrator integrator = new IntentIntegrator(this);
                // The result comes back through onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
                break;
            case R.id.menu_change_pos:
                addFreePosition();
                break;
            case R.id.menu_split:
                // Only sets the flag; the checkout cases then read getSplitedPositions instead of
                // getPositions.
                Model.getInstance().setIsInSplitMode(true);
                break;
            case R.id.menu_checkout_account:
                checkoutAccount();
                break;
            case R.id.menu_sell_gift_card:
                addGiftCardPosition();
                break;
        }
        com.dynatrace.android.callback.Callback.onOptionsItemSelected_EXIT();
        return false;
    }

    /**
     * Opens the customer-account checkout under the same non-empty rule as the other checkouts,
     * counting split positions when split mode is on.
     */
    private void checkoutAccount()
    {

        int count = 0;
        if (Model.getInstance().isInSplitMode())
            count = Model.getInstance().getSplitedPositions().size();
        else
            count = Model.getInstance().getPositions().size();
        if (count > 0)
        {
            final Intent i = new Intent(getApplicationContext(), AccountCheckoutActivity.class);
            startActivity(i);
        }

    }

    /**
     * Removes the regular positions one at a time, always at index 0, until none remain; the loop
     * ends only because each delete shrinks the list. Split positions are not touched here.
     */
    private void clearCart()
    {
        while (Model.getInstance().getPositions().size() > 0)
        {
            Model.getInstance().deleteInvoicePosition(0);
        }

    }

    @SuppressLint("InflateParams")
    private void addGiftCardPosition()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gift_card);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout customView = (LinearLayout) inflater.inflate(R.layout.gift_card_position_dialog, null);

        final EditText couponCode = (EditText) customView.findViewById(R.id.coupon_code);
        final EditText price = (EditText) customView.findViewById(R.id.value);

        final Button generateButton = (Button) customView.findViewById(R.id.generate);
        generateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                com.dynatrace.android.callback.Callback.onClick_ENTER(v);
                // The first 13 characters of a UUID string are 8 hex digits, a hyphen and 4 more
                // hex digits, giving a random code such as "1b4e28ba-2fa1".
                couponCode.setText(UUID.randomUUID().toString().substring(0, 13));
                com.dynatrace.android.callback.Callback.onClick_EXIT();
            }
        });

        // ok
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                InvoicePositionActive pos;
                try
                {
                    final Product p = new Product();
                    p.setId(couponCode.getText().toString());
                    p.setTitle(getResources().getString(R.string.gift_card));
                    // An empty or non-numeric value makes the BigDecimal constructor throw; the
                    // catch below then drops the card and the dialog closes with nothing added.
                    p.setPrice(new BigDecimal(price.getText().toString()));
                    // set special handling for gift cards
                    p.setAttribute(Product.ATTR_GIFTCARD_PRODUCT);

                    // Quantity is always one; the US tax mode setting is passed through to the
                    // position.
                    pos = new InvoicePositionActive(p, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
                    Model.getInstance().addNewVariableInvoicePosition(pos);

                } catch (Exception e)
                {
                    // something went wrong
                    e.printStackTrace();
                }
            }

        });
        // cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        // finally, overwrite the view with the xml-design
        builder.setView(customView);

        builder.create().show();

    }

    @SuppressLint("InflateParams")
    private void addFreePosition()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_free_position);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout customView = (LinearLayout) inflater.inflate(R.layout.custom_position_dialog, null);

        // The title field reuses the coupon_code id from the layout.
        final EditText positionTitle = (EditText) customView.findViewById(R.id.coupon_code);
        final Spinner positionTax = (Spinner) customView.findViewById(R.id.position_tax);
        final ArrayList<Tax> taxes = Model.getInstance().getTaxes();
        final ArrayList<String> taxNames = new ArrayList<String>();
        // Names are added in the same order as taxes, so the spinner's selected position also
        // indexes the taxes list.
        for (Tax t : taxes)
        {
            taxNames.add(t.getName());
        }

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taxNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        positionTax.setAdapter(dataAdapter);
        
        final EditText positionPrice = (EditText) customView.findViewById(R.id.position_price);

        // ok
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                InvoicePositionActive pos;
                try
                {
                    final Product p = new Product();
                    p.setId(Product.CUSTOM_PRODUCT_ID);
                    // With no taxes the spinner reports no selection (-1), taxes.get throws, and
                    // the catch drops the position.
                    Tax tax = taxes.get(positionTax.getSelectedItemPosition());
                    p.setTax(tax);
                    p.setTitle(positionTitle.getText().toString());
                    // A blank or non-numeric price throws here and the position is not added.
                    p.setPrice(new BigDecimal(positionPrice.getText().toString()));
                    pos = new InvoicePositionActive(p, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
                    Model.getInstance().addNewVariableInvoicePosition(pos);

                } catch (Exception e)
                {
                    // something went wrong
                    e.printStackTrace();
                }
            }

        });
        // cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        // finally, overwrite the view with the xml-design
        builder.setView(customView);

        builder.create().show();
    }

    /**
     * Uses the Model's working command text as the quantity, then always clears it. Example:
     * typing "3" before a scan adds 3 units; "1.5" adds 1.5; text that is not a number, such as
     * "x", falls back to 1, and an empty command also gives 1.
     */
    private void addProduct(final Product p)
    {
        String cmd = Model.getInstance().getWorkingCmd().toString().trim();
        if (cmd.length() > 0)
        {
            BigDecimal amount = BigDecimal.ONE;
            try
            {
                amount = new BigDecimal(cmd);
            } catch (Exception e)
            {
                // don't care
            }
            Model.getInstance().addNewInvoicePosition(
                    new InvoicePositionActive(p, amount, Model.getInstance().getSettings().isUSTaxMode()));
        }
        else
        {
            Model.getInstance().addNewInvoicePosition(
                    new InvoicePositionActive(p, new BigDecimal("1"), Model.getInstance().getSettings().isUSTaxMode()));
        }
        // Clearing after each add means the next product defaults to one unit unless a new
        // quantity is typed.
        Model.getInstance().getWorkingCmd().delete(0, Model.getInstance().getWorkingCmd().length());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // request code used by the barcode scanner
        if (requestCode == IntentIntegrator.REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null)
                {
                    String contents = result.getContents();
                    if (contents != null)
                    {
                        // Trims the scanned text before lookup, so padding around the code does
                        // not cause a miss.
                        final Product p = Model.getInstance().getProduct(contents.trim());
                        if (p != null)
                        {
                            addProduct(p);
                        }
                        else
                        {
                            // Unknown codes get an alert instead of the silent drop used for
                            // keyboard-scanner input.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.product_not_found)
                                    .setMessage(R.string.product_not_found)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onPostCreate(Bundle bundle)
    {
        com.dynatrace.android.callback.Callback.onPostCreate(this);
        super.onPostCreate(bundle);
    }

    @Override
    public void onPostResume()
    {
        com.dynatrace.android.callback.Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    public void onRestart()
    {
        com.dynatrace.android.callback.Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onStart()
    {
        com.dynatrace.android.callback.Callback.onStart(this);
        super.onStart();
    }

    /**
     * Pager adapter showing the center panel and the table panel.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Both fragments are created with the adapter and returned for every request, so each page
         * index keeps one fragment instance.
         */
        private final CenterSlidePageFragment center = new CenterSlidePageFragment();
        private final TableSlidePageFragment right = new TableSlidePageFragment();

        public ScreenSlidePagerAdapter(final FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public void startUpdate(ViewGroup container)
        {
            super.startUpdate(container);
        }

        /**
         * Maps page 0 to the shop panel and page 1 to the table panel; any other index gets a
         * fresh shop-panel fragment.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment result;
            switch (position)
            {
                case 0:
                    result = center;
                    break;
                case 1:
                    result = right;
                    break;
                default:
                    result = new CenterSlidePageFragment();
                    break;
            }
            return result;
        }

        @Override
        public int getCount()
        {
            // Two pages, matching the offscreen limit of 2 set in onCreate.
            return 2;
        }
    }

    /**
     * Fragment showing the center shop panel.
     */
    public static class CenterSlidePageFragment extends Fragment
    {

        @Override
        public void onAttach(final Context activity)
        {
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {

            // attachToRoot is false because the pager adds the returned view to the container
            // itself.
            return inflater.inflate(R.layout.shop_panel_layout_center, container, false);
        }
    }

    /**
     * Fragment showing the right (table) shop panel.
     */
    public static class TableSlidePageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {

            return inflater.inflate(R.layout.shop_panel_layout_right, container, false);
        }
    }

}
