/*
 * Hosts the app's main screen: a pager of month calendars, the payments and balance of a selected
 * day, the toolbar menu and navigation drawer, and the Pro purchase flow. onCreate runs one-time
 * settings fixes and starts billing setup. onResume then checks for a restart request, locking,
 * accounts and a pending parts migration, builds the calendar on first load or a day change, and
 * may start sync or rate downloads. The selected day lives in selectedCalendarItem and
 * selectedCalendarAdapter, set together in onDateClick and cleared in dropSelection. Edits,
 * deletions, restores and syncs end by rebuilding the pager through loadMonth, sometimes via
 * reloadMonthAndReselect, which leaves the old selection date in BpApp fields.
 */
package ru.alrolor.bp.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.SyncRoot;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Backup;
import ru.alrolor.bp.data.CalendarItem;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.FileWriter;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SyncController;
import ru.alrolor.bp.data.WebSyncResult;
import ru.alrolor.bp.fragments.CalendarPagerAdapter;
import ru.alrolor.bp.fragments.DialogEditAccount;
import ru.alrolor.bp.fragments.DialogEditAmount;
import ru.alrolor.bp.fragments.DialogEditBalance;
import ru.alrolor.bp.fragments.DialogFilter;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.DialogNewAccountPrompt;
import ru.alrolor.bp.fragments.IDialogContext;
import ru.alrolor.bp.listadapters.CalendarRecAdapter;
import ru.alrolor.bp.listadapters.MainRecAdapter;
import ru.alrolor.bp.util.BackupThread;
import ru.alrolor.bp.util.IabHelper;
import ru.alrolor.bp.util.IabResult;
import ru.alrolor.bp.util.Inventory;
import ru.alrolor.bp.util.Purchase;
import ru.alrolor.bp.util.RestoreThread;

/**
 * A LockAwareActivity that also takes payment row callbacks (onPaymentClick, onPaid) as an
 * IOnPaymentClick, and dialog results as an IDialogContext. onDateClick and onDateSecondClick are
 * public entry points that receive a CalendarRecAdapter and a CalendarItem. Dialogs created with
 * Main.this report back through dialogFinishedCallback.
 */
public class Main  extends LockAwareActivity implements IOnPaymentClick, IDialogContext {

    /**
     * The selected day cell and the adapter of the month page that holds it. Main assigns both in
     * onDateClick and clears both in dropSelection, so code that indexes the adapter's dataset
     * with the item's index relies on the two being set together.
     */
    public CalendarItem selectedCalendarItem = null;
    public CalendarRecAdapter selectedCalendarAdapter = null;
    /**
     * Payment whose context menu is open; the menu's click listeners read this field when an entry
     * is picked, not a captured copy.
     */
    private Payment selectedPayment;
    private CalendarPagerAdapter calendarPagerAdapter;
    private RecyclerView recyclerView;
    private MainRecAdapter adapter;
    /**
     * Default-locale date format used for the context menu labels and the balance caption.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance();
    private int colorBlack;
    /**
     * Opaque dark red used by setDayHeaders for weekend column headers.
     */
    private int colorDateRed = Color.argb(255, 175, 0, 0);
    private int colorRedAmount;
    private Resources res;
    /**
     * Accounts returned for the MainAccounts setting, refreshed by each loadAccounts call.
     */
    private Account[] accounts;
    /**
     * True once the calendar has been built. loadAccounts resets it when no account exists, so the
     * next onResume rebuilds the calendar.
     */
    private boolean loaded = false;
    /**
     * True when exactly one account exists; the transfer menu item then offers to create an
     * account instead of opening Transfer.
     */
    private boolean noTransfer = false;
    /**
     * Set in onResume from the launching intent, logged, and reset to false straight after.
     */
    private boolean openedFromNotif = false;
    private ViewPager pager;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Blocking progress dialog shown while MigratePartsTask runs.
     */
    private ProgressDialog migratePartsProgressDialog;
    /**
     * Request code matched in onRequestPermissionsResult for the storage permission asked before a
     * backup.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 51;

    private TextView txtBalance;
    private TextView txtBalance1;
    private LinearLayout llBalance;
    private ProgressBar progressBar;
    /**
     * Billing helper, created in onCreate only when the InitPro setting is false and disposed in
     * onDestroy.
     */
    protected IabHelper iab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_rec);
        // Runs the parts fix at most once. Backup.fixParts is only called for installs whose
        // InstalledVersion is 27 or lower, but the PartsFixed flag is set in every case so the
        // check is not repeated.
        if (!BpApp.getSettings().PartsFixed) {
            if (BpApp.getSettings().InstalledVersion <= 27) {
                Backup.fixParts();
            }
            BpApp.getSettings().setPartsFixed(true);
        }
        setUpToolbar();
        Calendar c = Calendar.getInstance();
        // FirstWeekDay of -1 means not chosen yet. It is then taken from the device locale: 1 when
        // weeks start on Monday, otherwise 0. setDayHeaders treats 1 as Monday-first and any other
        // value as Sunday-first.
        if (BpApp.getSettings().FirstWeekDay == -1) {
            if (c.getFirstDayOfWeek() == Calendar.MONDAY) {
                BpApp.getSettings().setFirstWeekDay(1);
            } else {
                BpApp.getSettings().setFirstWeekDay(0);
            }
        }
        // Today's date is cached so onResume can tell when a new day has begun and rebuild the
        // calendar.
        BpApp.todayDate = TimeCounter.nowInt();
        colorRedAmount = ContextCompat.getColor(this, R.color.bp_red);
        colorBlack = ContextCompat.getColor(this, R.color.bp_text_primary);
        res = getResources();
        txtBalance = (TextView) findViewById(R.id.main_balance);
        txtBalance1 = (TextView) findViewById(R.id.main_balance1);
        llBalance = (LinearLayout) findViewById(R.id.main_ll_balance);
        progressBar = (ProgressBar) findViewById(R.id.main_wait);
        pager = (ViewPager) findViewById(R.id.calendar_pager);
        // Keeps one neighbouring month page on each side alive next to the visible one.
        pager.setOffscreenPageLimit(1);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        adapter = new MainRecAdapter(this, this);
        recyclerView.setAdapter(adapter);
        ((ImageButton) findViewById(R.id.main_edit_balance)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance dialog gets the selected day's date, or 0 when no day is selected.
                new DialogEditBalance(Main.this, selectedCalendarItem == null ? 0 : selectedCalendarItem.date).show();
            }
        });
        BpApp.initNotificationChannel(this);

        Intent intent = getIntent();
        // An app shortcut with the ADD_PAYMENT action opens EditPayment for a new payment
        // (PaymentId -1, EditDate 0). onCreate returns at once, so billing setup is skipped for
        // this launch.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("ru.alrolor.bp.appshortcuts.ADD_PAYMENT")) {
                Intent startNewPayment = new Intent();
                BpApp.setIntentClass(startNewPayment, EditPayment.class.getSimpleName());
                startNewPayment.putExtra(BpApp.ns() + ".PaymentId", -1);
                startNewPayment.putExtra(BpApp.ns() + ".EditDate", 0);
                startActivity(startNewPayment);
                return;
            }
        }

        // load in-app products
        if (!BpApp.getSettings().InitPro) {
            String base64EncodedPublicKey = BpApp.appId;
            iab = new IabHelper(Main.this, base64EncodedPublicKey);
            // Setup is asynchronous. The inventory query is issued only after setup succeeds, and
            // the Pro flag is written only when that query succeeds. If either step fails, the
            // stored Pro setting stays as it was.
            iab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                if (!result.isFailure()) {
                                    // The Pro flag follows the inventory exactly: true when the
                                    // Pro product is owned, false when it is not.
                                    if (inventory.hasPurchase(BpApp.proContentId)) {
                                        BpApp.getSettings().setPro(true);
                                    } else {
                                        BpApp.getSettings().setPro(false);
                                    }
                                }
                            }
                        };
                        List<String> additionalSkuList = new ArrayList<>();
                        additionalSkuList.add(BpApp.proContentId);
                        iab.queryInventoryAsync(true, additionalSkuList, gotInventoryListener);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing helper. Any exception from dispose is ignored and the reference is
        // cleared either way.
        super.onDestroy();
        try {
            if (iab != null) {
                iab.dispose();
            }
        } catch (Exception exc) {
        }
        iab = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A restart requested elsewhere through SyncRoot is consumed here. The flag is cleared
        // first, a toast is shown and the activity finishes, so none of the later resume steps
        // run.
        if (SyncRoot.instance().restart) {
            SyncRoot.instance().restart = false;
            Toast.makeText(BpApp.getContext(), R.string.toast_restart, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // lockIfNeeded comes from LockAwareActivity; when it returns true, the rest of the resume
        // work is skipped.
        if (lockIfNeeded()) {
            return;
        }
        // Marks the first drawer entry as checked each time the screen returns.
        mNavigationView.getMenu().getItem(0).setChecked(true);
        // Headers are redrawn on every resume, so a changed first-week-day setting shows without
        // recreating the activity.
        setDayHeaders();
        // When no account exists, loadAccounts opens the Start screen and returns false; no
        // calendar is built.
        if (!loadAccounts()) {
            return;
        }
        // Installs older than 57 must finish the parts migration before the calendar loads.
        // MigratePartsTask builds the calendar itself when done, which is why onResume returns
        // here. Newer installs just mark the migration as done.
        if (BpApp.getSettings().InstalledVersion < 57) {
            if (!BpApp.getSettings().PartsMigrated) {
                new MigratePartsTask().execute();
                return;
            }
        } else {
            BpApp.getSettings().setPartsMigrated(true);
        }
        // check if a new day has started
        int today = TimeCounter.nowInt();
        // The pager is rebuilt when the calendar was never loaded or the cached date differs from
        // today. The selection is dropped first, and safeSwitch lands on INITIAL_ITEM without
        // animation.
        if (!loaded || (today != BpApp.todayDate)) {
            BpApp.todayDate = today;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            dropSelection(false);
            loadMonth(c, true, true);
            loaded = true;
        }
        // check if it is time to rate app
        if (BpApp.getSettings().RateCounter >= 1009) {
            // The counter is reset before the prompt, so the rate dialog appears once per time the
            // counter reaches 1009.
            BpApp.getSettings().setRateCounter(0);
            new DisplayRatePromptTask().execute();
        }
        // check if opened from notification
        Bundle extras = this.getIntent().getExtras();
        // The extra must be present and true; a false or missing value leaves the flag unchanged.
        if (extras != null && extras.containsKey("ru.alrolor.bp.fromnotif") && extras.getBoolean("ru.alrolor.bp.fromnotif")) {
            openedFromNotif = true;
        }
        Log.i("notifs", "openedFromNotif = " + String.valueOf(openedFromNotif));
        openedFromNotif = false;
        // Either schedules a sync or, failing its conditions, a currency-rate download.
        this.checkedStartAutoSync();
    }

    @Override
    public void onPause() {
        // Clears the selected day, hides the payment list and records the date in
        // BpApp.reselectDate before the activity leaves the foreground.
        dropSelection(false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Offers the result to the billing helper first, for the purchase flow started with
        // request code 10001 in startPurchase; super.onActivityResult is called in both branches.
        if (!iab.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled. When the first result is granted, the backup dialog
        // opens; a denial does nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showBackupDialog();
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The manual lock item is removed when no password is set or AutoLock is on, so it is
        // offered only with a password and AutoLock off.
        if (TextUtils.isEmpty(BpApp.getSettings().Password) || BpApp.getSettings().AutoLock) {
            menu.removeItem(R.id.main_menu_lock);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One Intent is shared by every case that starts an activity. Every branch, and any
        // unknown item id, returns true.
        Intent i = new Intent();
        switch (item.getItemId()) {
            case R.id.main_menu_backup:
                // Backup needs Pro. Without the storage permission a request is made, and the
                // dialog then opens from onRequestPermissionsResult.
                if (!BpApp.pro()) {
                    showPurchaseDialog(R.string.pro_dialog3);
                } else {
                    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED) {
                        showBackupDialog();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
                    }
                }
                return true;
            case R.id.main_menu_filter:
                new DialogFilter(this).show();
                return true;
            case R.id.main_menu_add:
                BpApp.setIntentClass(i, EditPayment.class.getSimpleName());
                i.putExtra(BpApp.ns() + ".PaymentId", -1);
                // A new payment starts on the selected day, or gets 0 when no day is selected.
                i.putExtra(BpApp.ns() + ".EditDate", selectedCalendarItem != null ? selectedCalendarItem.date : 0);
                startActivity(i);
                return true;
            case R.id.main_menu_transfer:
                if (noTransfer) {
                    new DialogNewAccountPrompt(this).show();
                } else {
                    BpApp.setIntentClass(i, Transfer.class.getSimpleName());
                    if (selectedCalendarItem != null) {
                        i.putExtra(BpApp.ns() + ".EditDate", selectedCalendarItem.date);
                    }
                    startActivity(i);
                }
                return true;
            case R.id.main_menu_goto:
                // Managed dialog: onCreateDialog builds the date picker for DATE_DIALOG_ID.
                showDialog(DATE_DIALOG_ID);
                return true;
            case R.id.main_menu_lock:
                if (!BpApp.pro()) {
                    showPurchaseDialog(R.string.pro_dialog3);
                } else {
                    // Locking needs a stored password. It sets IsLocked and finishes the activity;
                    // without a password only a toast is shown.
                    if (!TextUtils.isEmpty(BpApp.getSettings().Password)) {
                        BpApp.getSettings().setIsLocked(true);
                        Toast.makeText(this, R.string.toast_locked, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(this, R.string.toast_pwdnotset, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case R.id.main_menu_sync:
                if (!BpApp.pro()) {
                    showPurchaseDialog(R.string.pro_dialog5);
                } else {
                    // A tap during a running sync is ignored. Missing email or token leads to
                    // SignIn. Otherwise SyncTask runs on the thread pool rather than AsyncTask's
                    // default serial executor, so other tasks are not queued behind it.
                    if (!SyncController.isSyncing) {
                        if (TextUtils.isEmpty(BpApp.getSettings().WebAuthEmail) || TextUtils.isEmpty(BpApp.getSettings().WebAuthToken)) {
                            Intent startAuth = new Intent();
                            BpApp.setIntentClass(startAuth, SignIn.class.getSimpleName());
                            startActivity(startAuth);
                        } else {
                            new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * Managed dialog ids; this one must differ from BACKUP_DIALOG (10) and RESTORE_DIALOG (11) in
     * onCreateDialog.
     */
    private static final int DATE_DIALOG_ID = 0;
    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        // Only year and month from the picker are used; the chosen day is ignored. With
        // pagerChanged false the current adapter is kept and the pager scrolls to the month with
        // animation.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            dropSelection(false);
            loadMonth(c, false);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // The picker starts on day 1 of the month shown on the current page.
                Calendar c = CalendarPagerAdapter.positionToCalendar(pager.getCurrentItem());
                return new DatePickerDialog(this, BpApp.themeForDatepicker(), mDateListener, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), 1);
            case BACKUP_DIALOG:
                // Progress dialogs for backup and restore are dismissed by tryDismissDialog once
                // the worker thread reports completion.
                ProgressDialog backupDialog = new ProgressDialog(this, R.style.BPWhite_Dialog_NoTitleBar);
                backupDialog.setMessage(res.getString(R.string.lbl_performing_backup));
                return backupDialog;
            case RESTORE_DIALOG:
                ProgressDialog restoreDialog = new ProgressDialog(this, R.style.BPWhite_Dialog_NoTitleBar);
                restoreDialog.setMessage(res.getString(R.string.lbl_performing_restore));
                return restoreDialog;
        }
        return null;
    }

    @Override
    public void dialogFinishedCallback(DialogId dialogId, boolean success, Object data) {
        // Each dialog id is matched in turn. EditAccount and Filter act only on success;
        // NewAccountPrompt success opens a blank account editor.
        if (dialogId == DialogId.EditAccount && success) {
            loadAccounts();
        } else if (dialogId == DialogId.NewAccountPrompt && success) {
            new DialogEditAccount(this, null).show();
        } else if (dialogId == DialogId.Filter && success) {
            // The current month is read before loadMonth replaces the adapter, so a new filter
            // redraws the same month with fresh accounts.
            Calendar c = CalendarPagerAdapter.positionToCalendar(pager.getCurrentItem());
            loadAccounts();
            dropSelection(false);
            loadMonth(c, true);
        } else if (dialogId == DialogId.EditBalance) {
            // EditBalance and EditAmount handle results the same way: success reloads the month
            // and reselects the day; a failure carrying a String shows it as a toast.
            if (success) {
                reloadMonthAndReselect();
            } else {
                if (data != null && data instanceof String) {
                    Toast.makeText(BpApp.getContext(), (String) data, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (dialogId == DialogId.EditAmount) {
            if (success) {
                reloadMonthAndReselect();
            } else {
                if (data != null && data instanceof String) {
                    Toast.makeText(BpApp.getContext(), (String) data, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Binds the drawer and navigation view, installs the toolbar with a drawer icon, and routes
     * drawer items.
     */
    private void setUpToolbar() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // For Pro users the purchase entry is hidden and the drawer header shows the Pro app name.
        if (BpApp.pro()) {
            mNavigationView.getMenu().findItem(R.id.nav_purchase).setVisible(false);
            TextView txtHeader = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.nav_header_txt);
            txtHeader.setText(R.string.app_name_pro);
        }
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes before any item is handled; unknown ids still return true.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                Intent i = new Intent();
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        // Home scrolls the existing pager back to the current month with
                        // animation; the selection is left as it is.
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(System.currentTimeMillis());
                        loadMonth(c, false);
                        return true;
                    case R.id.nav_upcoming:
                        BpApp.setIntentClass(i, UpcomingPayments.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_payments:
                        BpApp.setIntentClass(i, Payments.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_purchase:
                        // Shows a toast when Pro is already owned, otherwise the purchase dialog.
                        if (BpApp.pro()) {
                            Toast.makeText(Main.this, R.string.toast_already_purchased, Toast.LENGTH_SHORT).show();
                        } else {
                            showPurchaseDialog(R.string.pro_dialog1);
                        }
                        return true;
                    case R.id.nav_accounts:
                        BpApp.setIntentClass(i, Accounts.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_payments_chart:
                        BpApp.setIntentClass(i, BarChart.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_balance_chart:
                        BpApp.setIntentClass(i, BalanceChart.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_settings:
                        BpApp.setIntentClass(i, Preferences.class.getSimpleName());
                        startActivity(i);
                        return true;
                    case R.id.nav_about:
                        BpApp.setIntentClass(i, About.class.getSimpleName());
                        startActivity(i);
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * Reads the main accounts and all accounts, creates default categories once, and returns false
     * after opening Start when no account exists. The currency is set from the first main account
     * while it is still unset.
     */
    private boolean loadAccounts() {
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        accounts = dba.getAccounts(BpApp.getSettings().MainAccounts);
        Account[] allAccounts = dba.getAllAccounts();
        // Exactly one account blocks transfers. With zero accounts the method returns false below,
        // so this flag is not consulted.
        noTransfer = allAccounts.length == 1;
        // Default categories are inserted only if the table is empty. CategoriesCreated is set in
        // both cases, so the check runs once per install.
        if (!BpApp.getSettings().CategoriesCreated) {
            Category[] categories = dba.getAllCategories();
            if (categories.length == 0) {
                Category[] cats = Category.generateDefaultCategories(this).toArray(new Category[0]);
                for (Category cat : cats) {
                    // Each generated category is flagged modified = 1 before it is inserted.
                    cat.modified = 1;
                    dba.insertCategory(cat, true, false);
                }
            }
            BpApp.getSettings().setCategoriesCreated(true);
        }
        dba.close();
        if (allAccounts.length == 0) {
            loaded = false;
            Intent intent = new Intent();
            BpApp.setIntentClass(intent, Start.class.getSimpleName());
            startActivity(intent);
            return false;
        } else {
            if (accounts.length > 0) {
                // The currency string "-1" marks an unset currency; it is filled only when at
                // least one main account exists.
                if (BpApp.getSettings().getCurrency().equalsIgnoreCase("-1")) {
                    BpApp.getSettings().setCurrency(accounts[0].currency);
                }
            }
        }
        return true;
    }

    public void onDateClick(CalendarRecAdapter adapter, CalendarItem item) {
        // Unmarks the previously selected cell and redraws it. When the new tap is on a different
        // month page, the old adapter's selectedIndex is also reset to -1; within the same adapter
        // that index is left to the adapter.
        if (selectedCalendarAdapter != null) {
            selectedCalendarAdapter.dataset.get(selectedCalendarItem.index).selected = false;
            selectedCalendarAdapter.notifyItemChanged(selectedCalendarItem.index);
            if (selectedCalendarAdapter != adapter) {
                selectedCalendarAdapter.selectedIndex = -1;
            }
        }
        selectedCalendarAdapter = adapter;
        selectedCalendarItem = item;
        // Payments and balance are filled in later by DisplayPaymentsTask, about 200 ms after the
        // tap.
        new DisplayPaymentsTask().execute(item);
    }

    public void onDateSecondClick(CalendarItem item) {
        // A second tap on a day clears the selection, then AddPaymentTask opens a new payment for
        // that date after a 300 ms pause.
        dropSelection(false);
        new AddPaymentTask().execute(item);
    }

    @Override
    public void onPaid(Payment payment, int date, boolean paid) {
        DBA dba = new DBA(BpApp.getContext());
        // A one-off payment (period 0) stores paid on itself. A recurring one stores it on the
        // Part for that date, creating a Part with the payment's amount when none exists.
        if (payment.period == 0) {
            payment.isPaid = paid;
            dba.open();
            dba.updatePayment(payment, false);
            dba.close();
        } else {
            Part part = payment.findPart(date);
            if (part == null) {
                part = new Part();
                part.paymentId = payment.id;
                part.amount = payment.amount;
                part.date = date;
            }
            part.paid = paid;
            dba.open();
            // New parts are inserted and the payment's parts reloaded, so the next findPart for
            // this date finds the stored part instead of creating another.
            if (part.isNew) {
                dba.insertPart(part, false);
                dba.reloadParts(payment);
            } else {
                dba.updatePart(part, false);
            }
            dba.close();
        }
        // Each paid or unpaid hint toast appears only the first time; see showPaidToast.
        showPaidToast(paid);
    }

    @Override
    public void onPaymentClick(Payment payment) {
        // The menu needs a selected day for dates and labels; without one, or with a null payment,
        // nothing happens.
        if (selectedCalendarItem == null) {
            return;
        }
        if (payment == null) {
            return;
        }
        selectedPayment = payment;
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
        Calendar c = Calendar.getInstance();
        TimeCounter.intToCalendar(c, selectedCalendarItem.date);
        String sDate = dateFormat.format(c.getTime());
        // Recurring payments get five entries: 0 opens EditPayment with the day, 1 edits this
        // occurrence's amount, 2 edits from this day on, 3 deletes the whole series through
        // deleteOne, and 4 ends the series before this day.
        if (selectedPayment.period > 0) {
            builder.setTitle(selectedPayment.name).setItems(
                    new CharSequence[]{res.getString(R.string.cnt_editseries), String.format(res.getString(R.string.cnt_editone), sDate),
                            String.format(res.getString(R.string.cnt_editfrom), sDate),
                            res.getString(R.string.cnt_deleteseries), String.format(res.getString(R.string.cnt_deletefrom), sDate)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent i = new Intent();
                            BpApp.setIntentClass(i, EditPayment.class.getSimpleName());
                            i.putExtra(BpApp.ns() + ".PaymentId", selectedPayment.id);
                            i.putExtra(BpApp.ns() + ".EditDate", selectedCalendarItem.date);
                            startActivity(i);
                        } else if (item == 1) {
                            new DialogEditAmount(Main.this, selectedPayment, selectedCalendarItem.date, true).show();
                        } else if (item == 2) {
                            new DialogEditAmount(Main.this, selectedPayment, selectedCalendarItem.date, false).show();
                        } else if (item == 3) {
                            deleteOne(selectedPayment);
                        } else if (item == 4) {
                            deleteFromDate(selectedPayment, selectedCalendarItem.date);
                        }
                    }
                }).show();
        } else {
            builder.setTitle(selectedPayment.name).setItems(
                    new CharSequence[]{res.getString(R.string.cnt_edit), res.getString(R.string.cnt_delete)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // A payment whose categoryId is -2 goes to DialogEditAmount for the
                            // selected day instead of EditPayment.
                            if (selectedPayment.categoryId != -2) {
                                Intent i = new Intent();
                                BpApp.setIntentClass(i, EditPayment.class.getSimpleName());
                                i.putExtra(BpApp.ns() + ".PaymentId", selectedPayment.id);
                                i.putExtra(BpApp.ns() + ".EditDate", 0);
                                startActivity(i);
                            } else {
                                new DialogEditAmount(Main.this, selectedPayment, selectedCalendarItem.date, true).show();
                            }
                        } else {
                            deleteOne(selectedPayment);
                        }
                    }
                }).show();
        }
    }

    /**
     * Waits 200 ms on a worker thread and returns the same item. The list and balance are then
     * updated on the main thread.
     */
    private class DisplayPaymentsTask extends AsyncTask<CalendarItem, Void, CalendarItem> {
        @Override
        protected CalendarItem doInBackground(CalendarItem... params) {
            Log.i("asynctask", "Main.DisplayPaymentsTask.doInBackground()");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(CalendarItem result) {
            Log.i("asynctask", "Main.DisplayPaymentsTask.onPostExecute()");
            synchronized (Main.this) {
                // A day with no payment list hides the list but still shows its balance.
                if (result.payments == null) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    adapter.dataset = result.payments;
                    adapter.date = result.date;
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.scrollToPosition(0);
                }
                Calendar c = Calendar.getInstance();
                TimeCounter.intToCalendar(c, result.date);
                String sDate = dateFormat.format(c.getTime());
                txtBalance.setText(String.format(res.getString(R.string.lbl_balance_for), sDate) + " ");
                txtBalance1.setText(BpApp.formatCurrency(result.balance, BpApp.getSettings().getCurrency(), false));
                llBalance.setVisibility(View.VISIBLE);
                // Zero and positive balances show in the primary text colour, negative ones in
                // red.
                if (result.balance >= 0) {
                    txtBalance1.setTextColor(colorBlack);
                } else {
                    txtBalance1.setTextColor(colorRedAmount);
                }
            }
        }
    }

    private void loadMonth(Calendar monthCalendar, boolean pagerChanged) {
        // Shorthand that never forces a jump to INITIAL_ITEM.
        loadMonth(monthCalendar, pagerChanged, false);
    }

    // page 50 of the pager shows the current month
    private void loadMonth(Calendar monthCalendar, boolean pagerChanged, boolean safeSwitch) {
        // read before a new adapter resets the pager to item 0
        int prevItem = pager.getCurrentItem();
        // A fresh adapter rebuilds every month page. Page-change listeners are cleared before the
        // new one is added, so only one is ever attached.
        if (pagerChanged) {
            FragmentManager fm = getSupportFragmentManager();
            calendarPagerAdapter = new CalendarPagerAdapter(fm);
            pager.setAdapter(calendarPagerAdapter);
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageSelected(int position) {
                    // A page change drops any immediate reselection. reselectDateDelayed survives
                    // only the first change after reloadMonthAndReselect, which set
                    // reselectDateDelay to false; this line then sets it true, so any later change
                    // clears the delayed date.
                    BpApp.reselectDate = 0;
                    if (BpApp.reselectDateDelay) {
                        BpApp.reselectDateDelayed = 0;
                    }
                    BpApp.reselectDateDelay = true;
                    getSupportActionBar().setTitle(calendarPagerAdapter.getPageTitle(position));
                }

                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        // safeSwitch ignores monthCalendar and jumps to INITIAL_ITEM without animation.
        if (safeSwitch) {
            pager.setCurrentItem(CalendarPagerAdapter.INITIAL_ITEM, false);
            return;
        }
        if (monthCalendar == null) {
            // A null calendar keeps the current page. Item 0 is treated as "not set yet", because
            // a pager without an adapter is at 0, so it falls back to page 50.
            prevItem = prevItem == 0 ? CalendarPagerAdapter.INITIAL_ITEM : prevItem;
            pager.setCurrentItem(prevItem, false);
        } else {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // When INITIAL_ITEM plus the month offset would reach the adapter count, the offset is
            // replaced by count - 1. ViewPager.setCurrentItem itself keeps positions within the
            // page range.
            int monthsDiff = TimeCounter.monthsDiffIgnoringDate(monthCalendar, now);
            monthsDiff = CalendarPagerAdapter.INITIAL_ITEM + monthsDiff >= calendarPagerAdapter.getCount() ?
                         calendarPagerAdapter.getCount() - 1 : monthsDiff;
            // The scroll is animated only when the existing adapter was kept; a rebuilt pager
            // jumps.
            pager.setCurrentItem(CalendarPagerAdapter.INITIAL_ITEM + monthsDiff, !pagerChanged);
        }
    }

    private void reloadMonthAndReselect() {
        // The date is read before dropSelection nulls the selected item. It is stored as the
        // delayed reselect date with reselectDateDelay false, so the first page change from the
        // rebuild keeps it; then the same month is rebuilt (null calendar).
        int selectedDate = selectedCalendarItem == null ? 0 : selectedCalendarItem.date;
        dropSelection(true);
        BpApp.reselectDateDelayed = selectedDate;
        BpApp.reselectDateDelay = false;
        loadMonth(null, true);
    }

    private void dropSelection(boolean dataReset) {
        if (selectedCalendarAdapter != null) {
            // The date of the dropped day is left in BpApp.reselectDate (0 when no item was
            // selected) before the selection fields are cleared.
            BpApp.reselectDate = selectedCalendarItem == null ? 0 : selectedCalendarItem.date;
            selectedCalendarAdapter.dataset.get(selectedCalendarItem.index).selected = false;
            selectedCalendarAdapter.selectedIndex = -1;
            // The cell is redrawn only when dataReset is true; otherwise only its selected flag
            // and the adapter's index are reset.
            if (dataReset) {
                selectedCalendarAdapter.notifyItemChanged(selectedCalendarItem.index);
            }
        }
        recyclerView.setVisibility(View.GONE);
        llBalance.setVisibility(View.GONE);
        selectedCalendarAdapter = null;
        selectedCalendarItem = null;
    }

    /**
     * Labels the seven weekday columns from locale short names, indexed by Calendar.SUNDAY through
     * Calendar.SATURDAY.
     */
    private void setDayHeaders() {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] dayNames = symbols.getShortWeekdays();
        // Monday-first order puts Saturday and Sunday in the last two columns in red; the other
        // order puts Sunday first and Saturday last, both in red.
        if (BpApp.getSettings().FirstWeekDay == 1) {
            ((TextView) findViewById(R.id.dayhdr_1)).setText(dayNames[Calendar.MONDAY]);
            ((TextView) findViewById(R.id.dayhdr_2)).setText(dayNames[Calendar.TUESDAY]);
            ((TextView) findViewById(R.id.dayhdr_3)).setText(dayNames[Calendar.WEDNESDAY]);
            ((TextView) findViewById(R.id.dayhdr_4)).setText(dayNames[Calendar.THURSDAY]);
            ((TextView) findViewById(R.id.dayhdr_5)).setText(dayNames[Calendar.FRIDAY]);
            ((TextView) findViewById(R.id.dayhdr_6)).setText(dayNames[Calendar.SATURDAY]);
            ((TextView) findViewById(R.id.dayhdr_7)).setText(dayNames[Calendar.SUNDAY]);
            ((TextView) findViewById(R.id.dayhdr_1)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_2)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_3)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_4)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_5)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_6)).setTextColor(colorDateRed);
            ((TextView) findViewById(R.id.dayhdr_7)).setTextColor(colorDateRed);
        } else {
            ((TextView) findViewById(R.id.dayhdr_1)).setText(dayNames[Calendar.SUNDAY]);
            ((TextView) findViewById(R.id.dayhdr_2)).setText(dayNames[Calendar.MONDAY]);
            ((TextView) findViewById(R.id.dayhdr_3)).setText(dayNames[Calendar.TUESDAY]);
            ((TextView) findViewById(R.id.dayhdr_4)).setText(dayNames[Calendar.WEDNESDAY]);
            ((TextView) findViewById(R.id.dayhdr_5)).setText(dayNames[Calendar.THURSDAY]);
            ((TextView) findViewById(R.id.dayhdr_6)).setText(dayNames[Calendar.FRIDAY]);
            ((TextView) findViewById(R.id.dayhdr_7)).setText(dayNames[Calendar.SATURDAY]);
            ((TextView) findViewById(R.id.dayhdr_1)).setTextColor(colorDateRed);
            ((TextView) findViewById(R.id.dayhdr_2)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_3)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_4)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_5)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_6)).setTextColor(colorBlack);
            ((TextView) findViewById(R.id.dayhdr_7)).setTextColor(colorDateRed);
        }
    }

    /**
     * Deletes the payment with all of its parts, for a recurring payment the whole series, then
     * rebuilds the month and reselects the day.
     */
    private void deleteOne(Payment payment) {
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        dba.deletePaymentWithParts(payment, false);
        dba.close();
        reloadMonthAndReselect();
    }

    /**
     * Deletes cached parts dated on or after fromDate and moves the end date one period before
     * fromDate. If the new end date falls before the start date, the whole payment is deleted. For
     * example, deleting from the first occurrence leaves an end date earlier than startdate, so
     * the payment and its parts go.
     */
    private void deleteFromDate(Payment payment, int fromDate) {
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        for (Part part : payment.cachedParts) {
            if (part.date >= fromDate) {
                dba.deletePart(part, false);
            }
        }
        payment.enddate = TimeCounter.addPeriod(fromDate, payment.period, -1);
        if (payment.enddate >= payment.startdate) {
            dba.updatePayment(payment, false);
            dba.reloadParts(payment);
        } else {
            dba.deletePaymentWithParts(payment, false);
        }
        dba.close();
        reloadMonthAndReselect();
    }

    public void startPurchase() {
        // A failed purchase shows an error toast. A successful one for the Pro product sets Pro
        // and rebuilds the current month page.
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Toast.makeText(Main.this, R.string.toast_purchase_error, Toast.LENGTH_SHORT).show();
                } else if (purchase.getSku().equals(BpApp.proContentId)) {
                    Toast.makeText(Main.this, R.string.toast_purchase_success, Toast.LENGTH_LONG).show();
                    BpApp.getSettings().setPro(true);
                    dropSelection(false);
                    loadMonth(null, true);
                }
            }
        };
        try {
            // Request code 10001 is the one onActivityResult hands to the billing helper. Any
            // exception while launching the flow shows the error toast.
            iab.launchPurchaseFlow(Main.this, BpApp.proContentId, 10001, mPurchaseFinishedListener, BpApp.devPayload);
        } catch (Exception exc) {
            Toast.makeText(this, R.string.toast_purchase_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showRateDialog() {
        // The rate prompt can be closed only by a button: Cancel, open the feedback mailer, or
        // open the store rating page.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
        dialog.setMessage(R.string.lbl_rate).setCancelable(false).setNeutralButton(R.string.btn_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            }).setNegativeButton(R.string.btn_email, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    BpApp.openFeedbackMailer(Main.this);
                }
            }).setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    BpApp.openPlayStoreForRating(Main.this);
                }
            }).show();
    }

    /**
     * The message resource varies by entry point; Purchase starts the billing flow and Cancel does
     * nothing.
     */
    private void showPurchaseDialog(int message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
        dialog.setTitle(R.string.app_name_pro).setMessage(message).setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                startPurchase();
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        }).show();
    }

    private void showBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
        builder.setTitle(R.string.menu_backuprestore);
        // Entry 0 backs up, entry 1 lists the backup files for restore. Cancel dismisses the
        // chooser.
        builder.setItems(new CharSequence[]{res.getString(R.string.backup), res.getString(R.string.restore)},
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:      // backup
                            showDialog(BACKUP_DIALOG);
                            // This Handler binds to the main thread's looper, so handleMessage
                            // runs on the UI thread. The progress dialog closes and the result
                            // string is toasted once a message reports total of at least 100.
                            Handler handleBackup = new Handler() {
                                public void handleMessage(Message msg) {
                                    if (msg.getData().getInt("total") >= 100) {
                                        tryDismissDialog(BACKUP_DIALOG);
                                        Toast.makeText(Main.this, msg.getData().getString("result"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            new BackupThread(handleBackup).start();
                            break;
                        case 1:      // restore
                            final String[] items = FileWriter.listBackupFileStrings();
                            showRestoreDialog(items);
                            break;
                    }
                }
            }
        );
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showRestoreDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BPWhite_Dialog);
        builder.setTitle(R.string.restore);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        // Picking a backup asks for confirmation, which cannot be dismissed without a button. Yes
        // shows the restore progress dialog and starts RestoreThread on that file.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int fileIndex) {
                new AlertDialog.Builder(Main.this, R.style.BPWhite_Dialog).setMessage(String.format(res.getString(R.string.lbl_restore), items[fileIndex])).setTitle(R.string.restore).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(RESTORE_DIALOG);
                        Handler handleRestore = new Handler() {
                            public void handleMessage(Message msg) {
                                if (msg.getData().getInt("total") >= 100) {
                                    tryDismissDialog(RESTORE_DIALOG);
                                    // Result 0 is success, after which default categories are
                                    // regenerated if the restored data has none; 2 shows the
                                    // format error, any other value the generic error.
                                    if (msg.getData().getInt("result") == 0) {
                                        DBA dba = new DBA(BpApp.getContext());
                                        dba.open();
                                        Category[] categories = dba.getAllCategories();
                                        if (categories.length == 0) {
                                            Category[] cats = Category.generateDefaultCategories(Main.this).toArray(new Category[0]);
                                            for (Category cat : cats) {
                                                cat.modified = 1;
                                                dba.insertCategory(cat, true, false);
                                            }
                                        }
                                        dba.close();
                                        Toast.makeText(BpApp.getContext(), R.string.toast_restored, Toast.LENGTH_SHORT).show();
                                    } else if (msg.getData().getInt("result") == 2) {
                                        Toast.makeText(BpApp.getContext(), R.string.toast_restore_error_format, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(BpApp.getContext(), R.string.toast_restore_error, Toast.LENGTH_SHORT).show();
                                    }
                                    // After any outcome the accounts are reloaded and the pager is
                                    // rebuilt at the current month (day start, day 1).
                                    Calendar c = Calendar.getInstance();
                                    c.setTimeInMillis(System.currentTimeMillis());
                                    TimeCounter.resetCalendarToDayStart(c);
                                    c.set(Calendar.DAY_OF_MONTH, 1);
                                    loadAccounts();
                                    dropSelection(false);
                                    loadMonth(c, true);
                                }
                            }
                        };
                        new RestoreThread(handleRestore, items[fileIndex]).start();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                }).create().show();
            }
        });
        builder.show();
    }

    /**
     * Managed dialog ids for backup and restore progress, distinct from DATE_DIALOG_ID.
     */
    private static final int BACKUP_DIALOG = 10;
    private static final int RESTORE_DIALOG = 11;

    /**
     * Exceptions from dismissDialog, such as for a dialog that was never shown, are ignored.
     */
    private void tryDismissDialog(int id) {
        try {
            dismissDialog(id);
        } catch (Exception e) {
        }
    }

    private void showPaidToast(boolean isPaid) {
        // Paid and not-paid hints are tracked by separate settings flags, so each toast shows once
        // per install.
        if (isPaid && !BpApp.getSettings().PaidShown) {
            Toast.makeText(this, R.string.toast_paid, Toast.LENGTH_LONG).show();
            BpApp.getSettings().setPaidShown(true);
        } else if (!isPaid && !BpApp.getSettings().NotPaidShown) {
            Toast.makeText(this, R.string.toast_notpaid, Toast.LENGTH_LONG).show();
            BpApp.getSettings().setNotPaidShown(true);
        }
    }

    private void checkedStartAutoSync() {
        // Auto-sync needs Pro, a stored email and token, and more than 12 hours (43,200,000 ms)
        // since LastSync. In that case SyncTask downloads rates itself after syncing, so this
        // method returns without scheduling them.
        if (BpApp.pro() && !TextUtils.isEmpty(BpApp.getSettings().WebAuthEmail) && !TextUtils.isEmpty(BpApp.getSettings().WebAuthToken)) {
            if (System.currentTimeMillis() - BpApp.getSettings().LastSync > 12 * 3600 * 1000) {
                startSyncDelayed();
                return;
            }
        }
        checkedStartDownloadRates(true);
    }

    private void checkedStartDownloadRates(boolean delayed) {
        // Uses the same 12-hour window, measured from LastCurrencyUpdate. From onResume the
        // download starts 1 second later; after a sync it starts at once.
        if (System.currentTimeMillis() - BpApp.getSettings().LastCurrencyUpdate > 12 * 3600 * 1000) {
            if (delayed) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new DownloadRatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 1000);
            } else {
                new DownloadRatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void startSyncDelayed() {
        // isSyncing is checked again when the 1 second delay expires, since a manual sync may have
        // started in between.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!SyncController.isSyncing) {
                    new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 1000);
    }

    private class DownloadRatesTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... v) {
            // Runs the rate download on the thread pool; the returned value is not used.
            SyncController.downloadRates();
            return true;
        }
    }

    private class SyncTask extends AsyncTask<String, Void, WebSyncResult> {
        @Override
        protected WebSyncResult doInBackground(String... p) {
            return SyncController.sync();
        }

        @Override
        protected void onPreExecute() {
            // isSyncing is set on the main thread before the background work, so menu taps and
            // delayed starts see it at once.
            SyncController.isSyncing = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final WebSyncResult result) {
            // The flag is cleared and sync errors are reported before the UI update. Throwables
            // from the UI update are swallowed.
            SyncController.isSyncing = false;
            SyncController.showErrorSync(result, BpApp.getContext());
            try {
                progressBar.setVisibility(View.GONE);
                // New data clears the category cache and rebuilds the current month with reloaded
                // accounts. A rate download follows in any case.
                if (result.newData) {
                    Category.categoriesCache = null;
                    Calendar c = CalendarPagerAdapter.positionToCalendar(pager.getCurrentItem());
                    loadAccounts();
                    dropSelection(false);
                    loadMonth(c, true);
                }
                checkedStartDownloadRates(false);
            } catch (Throwable thr) {
            }
        }
    }

    private class MigratePartsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            Log.i("asynctask", "Main.MigratePartsTask.doInBackground()");
            DBA dba = new DBA(BpApp.getContext());
            dba.open();
            Account[] accounts = dba.getAllAccounts();
            Payment[] payments = dba.getAllPaymentsSortByDate();
            ArrayList<Part> parts = new ArrayList<>();
            for (Account account : accounts) {
                account.sId = UUID.randomUUID().toString();
                account.status = 1;
            }
            for (Payment payment : payments) {
                payment.sId = UUID.randomUUID().toString();
                payment.status = 1;
                int[] dates = payment.getPaidOLD();
                if (payment.period == 0) {
                    payment.isPaid = Converter.contains(dates, payment.startdate);
                } else {
                    ArrayList<Part> paymentParts = payment.partsOLD != null ? payment.partsOLD : new ArrayList<Part>();
                    for (int date : dates) {
                        Part part = null;
                        for (Part lPart : paymentParts) {
                            if (lPart.date == date) {
                                part = lPart;
                                part.paid = true;
                                break;
                            }
                        }
                        if (part == null) {
                            part = new Part();
                            part.amount = payment.amount;
                            part.date = date;
                            part.paid = true;
                            paymentParts.add(part);
                        }
                    }
                    for (Part part : paymentParts) {
                        part.paymentId = payment.id;
                        parts.add(part);
                    }
                }
            }
            // All accounts, payments and parts are stored in one call, whose boolean result
            // becomes the task result.
            boolean result = dba.saveMigratePartsResult(accounts, payments, parts);
            dba.close();
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable indeterminate dialog that blocks the screen during migration.
            migratePartsProgressDialog = ProgressDialog.show(Main.this, "Updating...", "", true, false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("asynctask", "Main.MigratePartsTask.onPostExecute()");
            migratePartsProgressDialog.dismiss();
            // PartsMigrated is set only on success; otherwise the next onResume runs the migration
            // again.
            if (result) BpApp.getSettings().setPartsMigrated(true);
            // onResume returned before building the calendar, so it is built here on first load.
            if (!loaded) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                dropSelection(false);
                loadMonth(c, true, true);
                loaded = true;
            }
        }
    }

    private class DisplayRatePromptTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            Log.i("asynctask", "Main.DisplayRatePromptTask.doInBackground()");
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("asynctask", "Main.DisplayRatePromptTask.onPostExecute()");
            showRateDialog();
        }
    }

    private class AddPaymentTask extends AsyncTask<CalendarItem, Void, CalendarItem> {
        @Override
        protected CalendarItem doInBackground(CalendarItem... params) {
            Log.i("asynctask", "Main.AddPaymentTask.doInBackground()");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(CalendarItem result) {
            Log.i("asynctask", "Main.AddPaymentTask.onPostExecute()");
            Intent i = new Intent();
            BpApp.setIntentClass(i, EditPayment.class.getSimpleName());
            i.putExtra(BpApp.ns() + ".PaymentId", -1);
            i.putExtra(BpApp.ns() + ".EditDate", result.date);
            startActivity(i);
        }
    }
}
