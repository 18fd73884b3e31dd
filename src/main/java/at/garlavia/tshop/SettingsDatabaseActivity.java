/*
 * Lets the user copy the app's data to a chosen directory and back, and edit the automatic-backup
 * settings. The backup and restore buttons open a directory chooser, and its callback passes the
 * picked path to backup or restore. Those methods copy six fixed database files between that path
 * and the app's databases directory, plus top-level files between that path and the files
 * directory. The auto-backup checkbox and interval field change the shared Model settings in
 * memory only. They are written to the "Preferences" SharedPreferences when the finish menu item
 * stores them. Each lifecycle override reports to Callback before calling super.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.ui.DirectoryChooserDialog;

import com.dynatrace.android.callback.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class SettingsDatabaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_database);

        Utils.setTitle(this );
        // Each view lookup is null-checked, so a layout without a given view just skips that
        // control's setup.
        Button databaseBackup  = (Button)this.findViewById(R.id.databaseBackupButton);
        if( databaseBackup != null) {
            databaseBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    // The click only constructs the chooser; backup runs later, from this
                    // callback, with the directory the user picked.
                    DirectoryChooserDialog.Result backupResult = new DirectoryChooserDialog.Result() {
                        @Override
                        public void onChooseDirectory(String path) {
                            backup(path);
                        }
                    };
                    new DirectoryChooserDialog(SettingsDatabaseActivity.this, false, backupResult, "//");
                    Callback.onClick_EXIT();
                }
            });
        }

        Button databaseRestore = (Button)this.findViewById(R.id.databaseRestoreButton);
        if( databaseRestore != null ) {
            databaseRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Callback.onClick_ENTER(v);
                    // Same flow as the backup button, ending in restore with the picked path.
                    DirectoryChooserDialog.Result restoreResult = new DirectoryChooserDialog.Result() {
                        @Override
                        public void onChooseDirectory(String path) {
                            restore(path);
                        }
                    };
                    new DirectoryChooserDialog(SettingsDatabaseActivity.this, false, restoreResult, "//");
                    Callback.onClick_EXIT();
                }
            });
        }

        EditText backupInterval = (EditText)findViewById(R.id.backupInterval);
        if( backupInterval != null ) {
            // Shows the stored interval, but the field stays GONE while auto backup is off. For
            // example, isAutoBackup() false at start keeps it hidden until the box is checked.
            backupInterval.setText(Integer.toString(Model.getInstance().getSettings().getBackupInterval()));
            if( !Model.getInstance().getSettings().isAutoBackup() ) {
                backupInterval.setVisibility(View.GONE);
            }
        }

        CheckBox autoBackup = (CheckBox)findViewById(R.id.autoBackup);
        if( autoBackup != null ) {
            // The checked state is set before the listener is attached, so loading the stored
            // value neither runs the pro check nor opens the store.
            autoBackup.setChecked(Model.getInstance().getSettings().isAutoBackup());
            autoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Without pro, the auto-backup setting is left as it was and the purchase
                    // screen opens instead.
                    if (!Model.getInstance().getSettings().isProVersion()) {
                        // pro version is not unlocked -> go to purchase screen
                        Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
                        SettingsDatabaseActivity.this.startActivity(i);
                    }
                    else {
                        // Only changes the in-memory settings, which the finish menu item
                        // persists. The interval field is shown when the box becomes checked and
                        // left as it is when the box is cleared.
                        Model.getInstance().getSettings().setAutoBackup(autoBackup.isChecked());
                        if (Model.getInstance().getSettings().isAutoBackup()) {
                            backupInterval.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings_database, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       Callback.onOptionsItemSelected_ENTER(item);
       switch( item.getItemId() ) {
           case R.id.menu_finish: {
               // Non-numeric text, such as "abc" or an empty field, makes parseInt throw. The
               // exception is logged and the previous interval kept, while storing and finishing
               // still go ahead.
               EditText backupInterval = (EditText)findViewById(R.id.backupInterval);
               if( backupInterval != null ) {
                   try {
                       int interval = Integer.parseInt(backupInterval.getText().toString());
                       Model.getInstance().getSettings().setBackupInterval(interval);
                   }
                   catch (Exception e) { CrashLog.getInstance().logException(e); }
               }
               // Writes all settings, including the auto-backup flag changed by the checkbox, to
               // the private "Preferences" file before the activity closes.
               Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
               finish();
               break;
           }

            case R.id.menu_help:
                // Hands a fixed help address to whichever app handles ACTION_VIEW for it.
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData(Uri.parse("https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID") );
                startActivity(intent);
                break;
        }
        Callback.onOptionsItemSelected_EXIT();
        // Returns true for every item, handled or not, after closing the Callback enter/exit pair.
        return true;
    }

    /**
     * Copies the six database files from the databases directory and every top-level regular file
     * from the files directory into the chosen directory, overwriting same-named files there. Any
     * exception is logged and shown, and stops the copy part-way.
     */
    protected void backup( String directory ) {

        try {
            // sd is the chosen directory and nothing is created there. A directory that doesn't
            // exist or can't be written fails canWrite, and only the "not writable" toast appears.
            File sd = new File(directory);
            String path = this.getFilesDir().getAbsolutePath();
            // Derives the sibling databases directory by text replacement, e.g.
            // "/data/user/0/pkg/files" becomes "/data/user/0/pkg/databases". replace changes every
            // occurrence of "files" in the path.
            path = path.replace("files", "databases");


            if (sd.canWrite()) {

                String[] currentDBPath = new String[6];
                // java.io.File collapses the doubled slash, so these resolve to plain child paths.
                // Source and target names are paired by array index.
                currentDBPath[0] = path + "//account.db";
                currentDBPath[1] = path + "//discounts.db";
                currentDBPath[2] = path + "//invoicepositions.db";
                currentDBPath[3] = path + "//invoices.db";
                currentDBPath[4] = path + "//products.db";
                currentDBPath[5] = path + "//taxes.db";

                String[] backupDBPath = new String[6];
                backupDBPath[0] = "account.db";
                backupDBPath[1] = "discounts.db";
                backupDBPath[2] = "invoicepositions.db";
                backupDBPath[3] = "invoices.db";
                backupDBPath[4] = "products.db";
                backupDBPath[5] =  "taxes.db";

                // A missing database file is skipped rather than aborting the backup. The other
                // files are still copied, and only the final toast reports the gap.
                boolean found = true;
                for (int i = 0; i < currentDBPath.length; i++) {
                    File currentDB = new File(currentDBPath[i]);
                    File backupDB = new File(sd, backupDBPath[i]);


                    if (currentDB.exists()) {
                        FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        // transferFrom from position 0 for src.size() bytes copies the whole file
                        // in one call.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    } else {
                        found = false;
                    }

                }

                // Runs even when a database file was missing; entries whose isDirectory() is true
                // are skipped.
                File appDir = this.getFilesDir();
                if (appDir.exists()) {
                    File[] directoryListing = appDir.listFiles();
                    for (int i = 0; i < directoryListing.length; i++) {
                        File item = directoryListing[i];
                        if (!item.isDirectory()) {
                            File src = item;
                            FileChannel srcStream = new FileInputStream(src).getChannel();
                            File dst = new File(sd.getAbsolutePath() + File.separatorChar + item.getName());
                            FileChannel dstStream = new FileOutputStream(dst).getChannel();
                            dstStream.transferFrom(srcStream, 0, srcStream.size());
                            srcStream.close();
                            dstStream.close();
                        }
                    }
                }
                // found reflects only the six database files; an error while copying the files
                // directory goes to the catch block instead.
                if (found) {
                    Toast.makeText(this, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "failed: db file not found!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "not writable", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CrashLog.getInstance().logException(e);
            Toast.makeText(this, "failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Copies the six database files from the chosen directory over those in the databases
     * directory, then copies every top-level regular file of the chosen directory into the files
     * directory. Finally it asks the Model to load products. Databases are written only if all six
     * exist both in the chosen directory and in the databases directory; otherwise nothing is
     * copied. Errors are printed, logged to CrashLog and shown as a toast, as in backup.
     */
    protected void restore( String directory ) {

        try {
            File sd = new File(directory);
            // Same files-to-databases text substitution as in backup.
            String path = this.getFilesDir().getAbsolutePath();
            path = path.replace("files", "databases");

            if (sd.canRead()) {
                // The roles are reversed from backup: currentDBPath names the source inside sd,
                // and backupDBPath names the destination in the databases directory.
                String[] currentDBPath = new String[6];
                currentDBPath[0] = "account.db";
                currentDBPath[1] = "discounts.db";
                currentDBPath[2] = "invoicepositions.db";
                currentDBPath[3] = "invoices.db";
                currentDBPath[4] = "products.db";
                currentDBPath[5] = "taxes.db";

                String[] backupDBPath = new String[6];
                backupDBPath[0] = path + "//account.db";
                backupDBPath[1] = path + "//discounts.db";
                backupDBPath[2] = path + "//invoicepositions.db";
                backupDBPath[3] = path + "//invoices.db";
                backupDBPath[4] = path + "//products.db";
                backupDBPath[5] =  path + "//taxes.db";

                // This first pass only checks. One missing file on either side, e.g. no taxes.db
                // in sd, sets found to false, and the whole restore is skipped with "not found".
                boolean found = true;
                for (int i = 0; i < currentDBPath.length; i++) {
                    File currentDB = new File(sd, currentDBPath[i]);
                    File backupDB = new File(backupDBPath[i]);

                    if (!currentDB.exists() || !backupDB.exists()) {
                        found = false;
                    }
                }

                if (found) {
                    for (int i = 0; i < currentDBPath.length; i++) {
                        File currentDB = new File(sd, currentDBPath[i]);
                        File backupDB = new File(backupDBPath[i]);

                        // Repeats the existence test that the first pass already passed for all
                        // six files.
                        if (currentDB.exists() && backupDB.exists()) {
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                        }
                    }

                    File appDir = this.getFilesDir();
                    if (appDir.exists()) {
                        // Lists the chosen directory, not the files directory, so every regular
                        // file in it overwrites a same-named file in appDir. appDir.exists() gates
                        // only this step.
                        File[] directoryListing = sd.listFiles();
                        for (int i = 0; i < directoryListing.length; i++) {
                            File item = directoryListing[i];
                            if (!item.isDirectory()) {
                                File src = item;
                                FileChannel srcStream = new FileInputStream(src).getChannel();
                                File dst = new File(appDir.getAbsolutePath() + File.separatorChar + item.getName());
                                FileChannel dstStream = new FileOutputStream(dst).getChannel();
                                dstStream.transferFrom(srcStream, 0, srcStream.size());
                                srcStream.close();
                                dstStream.close();
                            }
                        }
                    }
                    // Called with this context only after all copies finish; no other Model data
                    // is reloaded here.
                    Model.getInstance().loadProducts(this);
                    Toast.makeText(this, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "not readable", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CrashLog.getInstance().logException(e);
            Toast.makeText(this, "failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Each lifecycle override below reports to Callback first and then defers to the platform
     * implementation.
     */
    @Override
    public void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        Callback.onPostCreate(this);
        super.onPostCreate(bundle);
    }

    @Override
    public void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    public void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Callback.onStop(this);
        super.onStop();
    }
    
}
