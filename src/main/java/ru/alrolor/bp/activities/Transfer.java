/*
 * Records a transfer between two accounts as a pair of paid payments: a negative one on the source
 * account and a positive one on the destination, both on the same single day. Two spinners pick
 * the accounts, and three fields (source amount, destination amount, rate) are kept in step by
 * text watchers that detach themselves while they write, so one edit does not set off the others.
 * In pro mode the rate is filled from stored exchange rates, which a background task refreshes
 * when the last update is more than a day old, on resume or from the rate button. The save menu
 * item writes both payments through DBA and closes the screen.
 */
package ru.alrolor.bp.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.ExchangeRate;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SpinnerModel;
import ru.alrolor.bp.data.SyncController;

public class Transfer extends LockAwareActivity {
    Spinner spinFromAccount;
    Spinner spinToAccount;
    ProgressBar bpRates;
    EditText txtFromAmount;
    EditText txtToAmount;
    EditText txtRate;
    TextInputLayout txtStartDate;
    ImageButton btnStartDate;
    ImageButton btnRate;
    LinearLayout llFocusDummy;
    /**
     * Date chosen for the transfer; save reads it only while startDateSet is true and otherwise
     * uses the start of today.
     */
    protected Calendar cStart = Calendar.getInstance();
    protected boolean startDateSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transfer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        llFocusDummy = (LinearLayout) findViewById(R.id.trans_ll_focus_dummy);
        txtStartDate = (TextInputLayout) findViewById(R.id.trans_txt_startdate);
        btnStartDate = (ImageButton) findViewById(R.id.trans_btn_startdate);
        btnRate = (ImageButton) findViewById(R.id.trans_btn_rate);

        txtFromAmount = (EditText) findViewById(R.id.trans_txt_fromamount);
        txtToAmount = (EditText) findViewById(R.id.trans_txt_toamount);
        txtRate = (EditText) findViewById(R.id.trans_txt_rate);
        spinFromAccount = (Spinner) findViewById(R.id.trans_spin_fromaccount);
        spinToAccount = (Spinner) findViewById(R.id.trans_spin_toaccount);
        bpRates = (ProgressBar)findViewById(R.id.trans_wait);

        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 0 clears a chosen date, so the field shows "today" again and this clear
                // button hides itself.
                setStartDate(0);
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Non-pro users only get an explanatory dialog; no download or rate lookup happens
                // for them.
                if (!BpApp.pro()) {
                    new AlertDialog.Builder(Transfer.this,R.style.BPWhite_Dialog)
                            .setTitle(R.string.app_name_pro)
                            .setMessage(R.string.pro_dialog4)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                } else {
                    // in pause for 24 hours
                    if (System.currentTimeMillis() - BpApp.getSettings().LastCurrencyUpdate > 86400000L) {
                        // The argument true makes onPostExecute call updateRate once the download
                        // ends; when rates are fresh, the rate is recomputed directly from the
                        // stored values.
                        new DownloadRatesTask().execute(true);
                    } else {
                        updateRate();
                    }
                }
            }
        });

        txtStartDate.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Focus moves to the dummy layout at once, so the date field never keeps focus
                    // and a later tap gains focus again and reopens the picker.
                    llFocusDummy.requestFocus();
                    new DatePickerDialog(Transfer.this, BpApp.themeForDatepicker(), mStartDateSetListener,
                            cStart.get(Calendar.YEAR), cStart.get(Calendar.MONTH), cStart.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        loadAccounts();

        // The listeners are attached only after loadAccounts has set the adapters and initial
        // selections.
        spinFromAccount.setOnItemSelectedListener(spinnerSelectedListener);
        spinToAccount.setOnItemSelectedListener(spinnerSelectedListener);

        addTextWatchers();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Zero means no date was passed; a date equal to today also leaves the default, since
            // save falls back to today anyway.
            int eDate = extras.getInt(BpApp.ns() + ".EditDate", 0);
            if (eDate != 0 && eDate != TimeCounter.nowInt()) {
                Calendar cal = Calendar.getInstance();
                TimeCounter.intToCalendar(cal, eDate);
                setStartDate(cal.getTimeInMillis());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lockIfNeeded()) return;

        // Focus goes to the source amount, the field that drives the destination amount through
        // its watcher.
        txtFromAmount.requestFocus();

        if (BpApp.pro()) {
            // in pause for 24 hours
            if (System.currentTimeMillis() - BpApp.getSettings().LastCurrencyUpdate > 86400000L) {
                // execute with a little delay
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passing false means the rate field is not refreshed when this automatic
                        // download ends; the 500 ms delay postpones it past the start of resume.
                        new DownloadRatesTask().execute(false);
                    }
                }, 500);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transfer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.transfer_menu_save:
                // When save fails for a missing amount, the screen stays open so the user can
                // correct it.
                if (save()) {
                    finish();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, handled or not.
        return true;
    }

    protected void loadAccounts() {
        // Both spinners share one adapter built from all accounts; selecting positions 0 and 1
        // starts them on different accounts.
        DBA db = new DBA(BpApp.getContext());
        db.open();
        Account[] accounts = db.getAllAccounts();
        db.close();

        ArrayList<SpinnerModel> ac = SpinnerModel.loadAccounts(accounts);

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ac);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinFromAccount.setAdapter(dataAdapter);
        spinToAccount.setAdapter(dataAdapter);
        spinFromAccount.setSelection(0);
        spinToAccount.setSelection(1);
        // spinner handlers are after this - they will call updateRate()
    }

    /**
     * Both parsed amounts must be nonzero, or nothing is written. For example, from 100 and to 90
     * give a source payment of -100 and a destination payment of 90, each pointing at the other
     * account through toAccountId and both marked paid.
     */
    protected boolean save() {
        boolean res = false;
        Payment from = new Payment();
        Payment to = new Payment();

        String fa = txtFromAmount.getText().toString();
        String ta = txtToAmount.getText().toString();
        double famount = NumHelper.strToDouble(fa);
        double tamount = NumHelper.strToDouble(ta);
        if (famount != 0 && tamount != 0) {
            from.amount = -1 * famount;
            to.amount = tamount;
            from.categoryId = -2L;
            to.categoryId = -2L;

            // Each spinner item carries the account id as its int value and the currency as its
            // string value.
            SpinnerModel sm = ((SpinnerModel) spinFromAccount.getSelectedItem());
            from.accountid = sm.getIntValue();
            from.currency = sm.getValue();
            sm = ((SpinnerModel) spinToAccount.getSelectedItem());
            to.accountid = sm.getIntValue();
            to.currency = sm.getValue();
            from.toAccountId = to.accountid;
            to.toAccountId = from.accountid;

            from.period = 0;
            to.period = 0;
            if (startDateSet) {
                from.startdate = TimeCounter.calendarToInt(cStart);
                from.weekday = cStart.get(Calendar.DAY_OF_WEEK);
            } else {
                // This local calendar shadows the field, so the field stays untouched; it holds
                // the start of today.
                Calendar cStart = Calendar.getInstance();
                cStart.setTimeInMillis(System.currentTimeMillis());
                TimeCounter.resetCalendarToDayStart(cStart);

                from.startdate = TimeCounter.calendarToInt(cStart);
                from.weekday = cStart.get(Calendar.DAY_OF_WEEK);
            }
            // Period 0 and equal start and end dates make each payment a one-day entry.
            from.enddate = from.startdate;

            // The destination payment copies the dates and weekday, so both halves land on the
            // same day.
            to.startdate = from.startdate;
            to.enddate = from.enddate;
            to.weekday = from.weekday;

            from.isPaid = true;
            to.isPaid = true;

            from.name = getResources().getString(R.string.menu_transfer);
            // Both names start from the same text; each then gets the other account's name
            // appended, the source naming the destination and the destination naming the source.
            to.name = from.name;

            DBA db = new DBA(BpApp.getContext());
            db.open();

            Account accF = db.getAccount(from.accountid);
            Account accT = db.getAccount(to.accountid);
            if (accF != null) {
                to.name += " (" + accF.name + ")";
            }
            if (accT != null) {
                from.name += " (" + accT.name + ")";
            }

            // Both payments are written on the one open connection before it is closed.
            db.insertPayment(from, false, false);
            db.insertPayment(to, false, false);

            db.close();

            Toast.makeText(BpApp.getContext(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
            res = true;

        } else {
            Toast.makeText(BpApp.getContext(), R.string.toast_no_amount, Toast.LENGTH_SHORT).show();
        }

        return res;
    }

    private AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Keeps the two spinners off the same position: when the other spinner shows the
            // position just picked, it moves to the first different position.
            Spinner other;
            if (adapterView == spinFromAccount)
                other = spinToAccount;
            else
                other = spinFromAccount;
            boolean invoked = false;
            if (other.getSelectedItemPosition() ==  i) {
                for (int k = 0; k < other.getAdapter().getCount(); k++) {
                    if (k != i) {
                        other.setSelection(k);
                        // Moving the other spinner fires this listener again for that spinner, and
                        // that call runs updateRate, so it is skipped here to avoid computing
                        // twice. With a single account no other position exists and updateRate
                        // runs here.
                        invoked = true;
                        break;
                    }
                }
            }
            if (!invoked)
                updateRate();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    
    TextWatcher twFromAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The watchers are removed while this one writes, so setting the destination amount
            // does not fire twToAmount and rewrite the rate.
            removeTextWatchers();
            String samount = txtFromAmount.getText().toString();
            String srate = txtRate.getText().toString();
            if (!TextUtils.isEmpty(samount)) {
                double famount = NumHelper.strToDouble(samount);
                double rate = NumHelper.strToDouble(srate);
                // For example, from 100 with rate 0.9 gives 90. A zero or unparsable rate leaves
                // the destination amount unchanged.
                if (rate != 0)
                    txtToAmount.setText(BpApp.formatCurrencyForEdit(famount * rate, true));
            } else {
                txtToAmount.setText("");
            }
            addTextWatchers();
        }
    };

    TextWatcher twToAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            removeTextWatchers();
            // The rate is derived back from the two amounts: destination 90 over source 100 gives
            // 0.9. Both must be nonzero, so a division by zero cannot happen.
            String famount = txtFromAmount.getText().toString();
            String tamount = txtToAmount.getText().toString();
            if (!TextUtils.isEmpty(famount) && !TextUtils.isEmpty(tamount)) {
                    double famountD = NumHelper.strToDouble(famount);
                    double tamountD = NumHelper.strToDouble(tamount);
                    if (famountD != 0 && tamountD != 0)
                        txtRate.setText(BpApp.getDoubleFormatter().format(tamountD / famountD).replace(",", "."));
            }
            addTextWatchers();
        }
    };

    TextWatcher twRate = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same rule as the source-amount watcher: a new rate recomputes the destination amount
            // from the source amount, with watchers detached while writing.
            removeTextWatchers();
            String samount = txtFromAmount.getText().toString();
            String srate = txtRate.getText().toString();
            if (!TextUtils.isEmpty(samount)) {
                double famount = NumHelper.strToDouble(samount);
                double rate = NumHelper.strToDouble(srate);
                if (rate != 0)
                    txtToAmount.setText(BpApp.formatCurrencyForEdit(famount * rate, true));
            } else {
                txtToAmount.setText("");
            }
            addTextWatchers();
        }
    };

    /**
     * removeTextWatchers and addTextWatchers must always be called as a pair; otherwise the fields
     * stop updating each other or a watcher gets added twice.
     */
    private void removeTextWatchers() {
        txtFromAmount.removeTextChangedListener(twFromAmount);
        txtToAmount.removeTextChangedListener(twToAmount);
        txtRate.removeTextChangedListener(twRate);
    }

    private void addTextWatchers() {
        txtFromAmount.addTextChangedListener(twFromAmount);
        txtToAmount.addTextChangedListener(twToAmount);
        txtRate.addTextChangedListener(twRate);
    }

    private void updateRate() {
        // Besides the pro check, the result is written into txtRate while the watchers are
        // attached, so twRate then recomputes the destination amount from the source amount.
        if (!BpApp.pro()) return;

        String from = ((SpinnerModel) spinFromAccount.getSelectedItem()).getValue();
        String to = ((SpinnerModel) spinToAccount.getSelectedItem()).getValue();
        // The currencies are compared, not the accounts, so two accounts in one currency get rate
        // 1.
        if (from.equals(to)) {
            txtRate.setText("1");
        } else {
            DBA db = new DBA(BpApp.getContext());
            db.open();
            ExchangeRate rf = db.getRate(from);
            ExchangeRate rt = db.getRate(to);
            db.close();
            if (rf != null && rt != null) {
                // The destination rate is divided by the source rate; for example stored rates 2
                // for the source and 3 for the destination give 1.5. If either rate is missing,
                // the field keeps its old value.
                double rate = rt.rate/rf.rate;
                txtRate.setText(BpApp.getDoubleFormatter().format(rate).replace(",", "."));
            }
        }
    }

    /**
     * The Boolean argument only passes through doInBackground to onPostExecute, where it decides
     * whether to refresh the rate field.
     */
    private class DownloadRatesTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... result) {
            SyncController.downloadRates();
            return result[0];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress bar replaces the rate button while the download runs, so it cannot be
            // started twice from the button.
            bpRates.setVisibility(View.VISIBLE);
            btnRate.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bpRates.setVisibility(View.GONE);
            btnRate.setVisibility(View.VISIBLE);

            if (result) {
                updateRate();
            }
        }
    }

    /**
     * A nonzero time in milliseconds marks the date as chosen, shows it in the default date format
     * and shows the clear button; zero goes back to today.
     */
    protected void setStartDate(long t) {
        if (t != 0) {
            startDateSet = true;
            cStart.setTimeInMillis(t);

            DateFormat df = DateFormat.getDateInstance();
            txtStartDate.getEditText().setText(df.format(cStart.getTime()));
            btnStartDate.setVisibility(View.VISIBLE);
        } else {
            startDateSet = false;
            txtStartDate.getEditText().setText(R.string.c_today);
            btnStartDate.setVisibility(View.GONE);
        }
    }


    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picked day is set with its time at 00:00:00 and then goes through setStartDate,
            // which marks it chosen and shows it.
            cStart.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            setStartDate(cStart.getTimeInMillis());
        }
    };
}
