/*
 * A three-step first-run setup screen. Step one saves the chosen currency, replaces all accounts
 * with one default account and, for a non-zero amount, records the starting balance as a one-off
 * payment. Step two turns up to six amounts into recurring income or expense payments, each with a
 * period and a start date picked in a dialog. Step three only finishes the activity. The buttons
 * and the "next" menu item drive the steps, with amountSet and paymentsCreated recording progress.
 * Step one also loads the categories that createPayment matches by icon number, so it must run
 * before step two.
 */
package ru.alrolor.bp.activities;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SpinnerModel;

/**
 * Holds the wizard's progress in fields, so the two step methods share the account, the categories
 * and six date Calendars between calls.
 */
public class Start extends LockAwareActivity {
    /**
     * Set once next() has saved the account; with paymentsCreated it tells onOptionsItemSelected
     * which step the menu item runs.
     */
    private boolean amountSet = false;
    private boolean paymentsCreated = false;
    /**
     * Read by the currency spinner's selected position, so its order must match the spinner's
     * items.
     */
    private String[] curcodes;
    private LinearLayout firstSection;
    private LinearLayout secondSection;
    private LinearLayout thirdSection;
    private EditText txtAmount;
    /**
     * Loaded in next() and searched by createPayment, so it must be filled before second() runs.
     */
    Category[] categories;
    /**
     * The account inserted by next(); createPayment takes its currency and id for every payment.
     */
    private Account selectedAccount;
    private DateFormat dateFormat = DateFormat.getDateInstance();
	/**
	 * Start of tomorrow in milliseconds, used as the minimum date of every date picker.
	 */
	private long tomorrow = 0;
    /**
     * Builds the views, fills the spinners and default dates, and wires buttons and date fields to
     * the step methods and pickers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        Resources r = getResources();
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        Spinner spinCurrency = findViewById(R.id.start_currency);
        Button btnNext1 = findViewById(R.id.start_btn_next1);
        Button btnNext2 = findViewById(R.id.start_btn_next2);
        Button btnFinish = findViewById(R.id.start_btn_next3);
        firstSection = findViewById(R.id.start_first);
        secondSection = findViewById(R.id.start_second);
        thirdSection = findViewById(R.id.start_third);
        txtAmount = findViewById(R.id.start_amount);
        ImageView catPmtIcon1 = findViewById(R.id.start_pmt_icon_1);
        ImageView catPmtIcon2 = findViewById(R.id.start_pmt_icon_2);
        ImageView catPmtIcon3 = findViewById(R.id.start_pmt_icon_3);
        ImageView catPmtIcon4 = findViewById(R.id.start_pmt_icon_4);
        ImageView catPmtIcon5 = findViewById(R.id.start_pmt_icon_5);
        ImageView catPmtIcon6 = findViewById(R.id.start_pmt_icon_6);
        curcodes = r.getStringArray(R.array.curcodes);
        // A spinner item's getValue() is compared with the device currency code below.
        ArrayList<SpinnerModel> currencies = SpinnerModel.loadAllCurrencies(r, null, true);
        ArrayAdapter<SpinnerModel> adapterCurrency = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, currencies);
        adapterCurrency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCurrency.setAdapter(adapterCurrency);
        // Currency.getInstance throws if the default locale has no country; then, as when no list
        // entry matches the device currency, item 0 stays selected.
        String deviceCur = "";
        try {
            deviceCur = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
        }
        // Item 0 is the fallback; the loop below moves the selection only on a case-insensitive
        // match and stops at the first one.
        spinCurrency.setSelection(0);
        for (int k = 0; k < currencies.size(); k++) {
            if (currencies.get(k).getValue().equalsIgnoreCase(deviceCur)) {
                spinCurrency.setSelection(k);
                break;
            }
        }
        // The two salary rows share one label, told apart by a " 1" or " 2" suffix.
        String salary = r.getString(R.string.category_income_1);
        TextInputLayout lam1 = findViewById(R.id.start_lam1);
        lam1.setHint(salary + " 1");
        TextInputLayout lam6 = findViewById(R.id.start_lam6);
        lam6.setHint(salary + " 2");
        // This local shadows the field; it is today plus one day, reset to day start, and its
        // millis are then kept in the field.
        Calendar tomorrow =  Calendar.getInstance();
        tomorrow.add( Calendar.DATE, 1);
        TimeCounter.resetCalendarToDayStart(tomorrow);
        this.tomorrow=tomorrow.getTimeInMillis();
        // The first salary date is the next 1st or 15th after now, and the second is the next one
        // after that. From the 14th, the first is the 15th and the second is the 1st of the next
        // month.
        firstSalaryDate = dateForSalary(Calendar.getInstance());
        secondSalaryDate = dateForSalary(firstSalaryDate);
        // Rows 4 and 5 start on the same day as the first salary but in their own Calendar
        // objects, so later picks change only one row.
        fifthDate = Calendar.getInstance();
        fifthDate.setTimeInMillis(firstSalaryDate.getTimeInMillis());
        // Both weekly rows default to the first Sunday on or after tomorrow, each in a separate
        // copy.
        firstWeeklyDate = dateForWeekly(tomorrow);
        secondWeeklyDate = dateForWeekly(tomorrow);
        fourthDate = Calendar.getInstance();
        fourthDate.setTimeInMillis(firstSalaryDate.getTimeInMillis());
        // Each call sets a date back onto its own Calendar, zeroing hour, minute and second, and
        // writes the formatted date into that row's text field.
        setDate(1, firstSalaryDate.get(Calendar.YEAR), firstSalaryDate.get(Calendar.MONTH), firstSalaryDate.get(Calendar.DAY_OF_MONTH));
        setDate(2, firstWeeklyDate.get(Calendar.YEAR), firstWeeklyDate.get(Calendar.MONTH), firstWeeklyDate.get(Calendar.DAY_OF_MONTH));
        setDate(3, secondWeeklyDate.get(Calendar.YEAR), secondWeeklyDate.get(Calendar.MONTH), secondWeeklyDate.get(Calendar.DAY_OF_MONTH));
        setDate(4, fourthDate.get(Calendar.YEAR), fourthDate.get(Calendar.MONTH), fourthDate.get(Calendar.DAY_OF_MONTH));
        setDate(5, fifthDate.get(Calendar.YEAR), fifthDate.get(Calendar.MONTH), fifthDate.get(Calendar.DAY_OF_MONTH));
        setDate(6, secondSalaryDate.get(Calendar.YEAR), secondSalaryDate.get(Calendar.MONTH), secondSalaryDate.get(Calendar.DAY_OF_MONTH));
        ArrayList<SpinnerModel> periods = SpinnerModel.loadPeriods(r);

        ArrayAdapter<SpinnerModel> adapterPeriod = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, periods);
        // One adapter serves all six period spinners; the default positions below (5 for four
        // rows, 2 for the two weekly rows) index into the list from loadPeriods.
        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        ((Spinner) findViewById(R.id.start_spin1)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin2)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin3)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin4)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin5)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin6)).setAdapter(adapterPeriod);
        ((Spinner) findViewById(R.id.start_spin1)).setSelection(5);
        ((Spinner) findViewById(R.id.start_spin2)).setSelection(2);
        ((Spinner) findViewById(R.id.start_spin3)).setSelection(2);
        ((Spinner) findViewById(R.id.start_spin4)).setSelection(5);
        ((Spinner) findViewById(R.id.start_spin5)).setSelection(5);
        ((Spinner) findViewById(R.id.start_spin6)).setSelection(5);
        // The three buttons run the steps in order; the menu item in onOptionsItemSelected reaches
        // the same methods.
        btnNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        btnNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                second();
            }
        });
        // The last step only closes the activity; everything was already saved by the earlier
        // steps.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Focus leaves the field at once, so it never keeps focus and each new tap fires this
        // listener again. The picker opens on the row's stored date, cannot go before tomorrow,
        // and its listener writes the choice back through setDate.
        findViewById(R.id.start_txt_date1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener1, firstSalaryDate.get(Calendar.YEAR), firstSalaryDate.get(Calendar.MONTH), firstSalaryDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // Same pattern for row 2, the first weekly date.
        findViewById(R.id.start_txt_date2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener2, firstWeeklyDate.get(Calendar.YEAR), firstWeeklyDate.get(Calendar.MONTH), firstWeeklyDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // Same pattern for row 3, the second weekly date.
        findViewById(R.id.start_txt_date3).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener3, secondWeeklyDate.get(Calendar.YEAR), secondWeeklyDate.get(Calendar.MONTH), secondWeeklyDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // Same pattern for row 4.
        findViewById(R.id.start_txt_date4).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener4, fourthDate.get(Calendar.YEAR), fourthDate.get(Calendar.MONTH), fourthDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // Same pattern for row 5.
        findViewById(R.id.start_txt_date5).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener5, fifthDate.get(Calendar.YEAR), fifthDate.get(Calendar.MONTH), fifthDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // Same pattern for row 6, the second salary date.
        findViewById(R.id.start_txt_date6).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondSection.requestFocus();
                    DatePickerDialog dp = new DatePickerDialog(Start.this, BpApp.themeForDatepicker(), mDateSetListener6, secondSalaryDate.get(Calendar.YEAR), secondSalaryDate.get(Calendar.MONTH), secondSalaryDate.get(Calendar.DAY_OF_MONTH));
					dp.getDatePicker().setMinDate(Start.this.tomorrow);
					dp.show();
                }
            }
        });
        // The icon numbers here (10, 20, 25, 43, 23, 10) are the same ones second() passes to
        // createPayment for each row, so each icon matches the category its payment gets.
        setCategory(catPmtIcon1, false, ContextCompat.getColor(this, R.color.bp_color_7), 10);
        setCategory(catPmtIcon2, true, ContextCompat.getColor(this, R.color.bp_color_2), 20);
        setCategory(catPmtIcon3, true, ContextCompat.getColor(this, R.color.bp_color_6), 25);
		setCategory(catPmtIcon4, true, ContextCompat.getColor(this, R.color.bp_color_1), 43);
		setCategory(catPmtIcon5, true, ContextCompat.getColor(this, R.color.bp_color_5), 23);
        setCategory(catPmtIcon6, false, ContextCompat.getColor(this, R.color.bp_color_7), 10);

    }

    @Override
    public void onResume() {
        // The first-start flag is cleared once the screen is shown, and the write is skipped when
        // it is already false.
        super.onResume();
        if (BpApp.getSettings().FirstStart)
            BpApp.getSettings().setFirstStart(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The single "next" item runs whichever step is due: the amount step, then the payments
        // step, then finish.
        if (id == R.id.start_menu_next) {
            if (!amountSet)
                next();
            else if (!paymentsCreated)
                second();
            else
                finish();
            return true;
        }
        // Every item, known or not, is reported as handled.
        return true;
    }
    /**
     * Step one: saves the currency, recreates the account, loads categories, optionally records
     * the opening balance, then shows the second section.
     */
    private void next() {
		String inputAmount = txtAmount.getText().toString();

        Spinner spinCurrency;


        spinCurrency = findViewById(R.id.start_currency);
        // The same code is saved in settings and given to the new account below.
        BpApp.getSettings().setCurrency(curcodes[spinCurrency.getSelectedItemPosition()]);

        // creating account

        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        // All existing accounts are removed before the single default account is inserted.
        dba.deleteAllAccountsForever();
        Account acc = new Account();
        acc.name = getResources().getString(R.string.default_account_name);
        acc.currency = curcodes[spinCurrency.getSelectedItemPosition()];
        acc.created = System.currentTimeMillis();
        acc.modified = 1;
        acc.index = 0;
        dba.insertAccount(acc, true, false);
        selectedAccount = acc;
		// acc.id is read right after insertAccount, both here and for the balance payment.
		BpApp.getSettings().setAccounts(new long[]{acc.id});

		// Loaded here for createPayment in step two.
		categories = dba.getAllCategories();

        // creating balance correction
		double amount = NumHelper.strToDouble(inputAmount);
        // A zero amount creates no balance correction payment.
        if (amount != 0) {
            Payment pmt = new Payment();
            pmt.amount = amount;
            pmt.currency = acc.currency;
            // The correction is dated at today's day start, with start and end on the same date
            // and period 0, so it happens once.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            TimeCounter.resetCalendarToDayStart(cal);

            pmt.startdate = TimeCounter.calendarToInt(cal);
            pmt.weekday = cal.get(Calendar.DAY_OF_WEEK);
            pmt.enddate = pmt.startdate;
            pmt.period = 0;
            pmt.name = getResources().getString(R.string.edit_balancecorrection);
            pmt.accountid = acc.id;
            dba.insertPayment(pmt, false, false);
        }
        dba.close();
		// The field is disabled and the flag set so the menu item moves on to step two and does
		// not repeat this step.
		txtAmount.setEnabled(false);
        amountSet = true;
            // Hides step one, shows step two, scrolls to the top and puts focus on the new
            // section.
            firstSection.setVisibility(LinearLayout.GONE);
            secondSection.setVisibility(LinearLayout.VISIBLE);
            ((ScrollView) findViewById(R.id.start_scroll)).fullScroll(ScrollView.FOCUS_UP);
            secondSection.requestFocus();

    }

    /**
     * Step two: for each of the six rows with a positive amount, creates one payment with the
     * row's period, date, weekday and category icon, then shows the final section.
     */
    private void second() {
        TextView txtAm1 = findViewById(R.id.start_am1);
        TextView txtAm2 = findViewById(R.id.start_am2);
        TextView txtAm3 = findViewById(R.id.start_am3);
        TextView txtAm4 = findViewById(R.id.start_am4);
        TextView txtAm5 = findViewById(R.id.start_am5);
        TextView txtAm6 = findViewById(R.id.start_am6);
        String strAm1 = txtAm1.getText().toString();
        String strAm2 = txtAm2.getText().toString();
        String strAm3 = txtAm3.getText().toString();
        String strAm4 = txtAm4.getText().toString();
        String strAm5 = txtAm5.getText().toString();
        String strAm6 = txtAm6.getText().toString();

		// Rows whose amount is not above zero are skipped below.
		double amount1 = NumHelper.strToDouble(strAm1);
		double amount2 = NumHelper.strToDouble(strAm2);
		double amount3 = NumHelper.strToDouble(strAm3);
		double amount4 = NumHelper.strToDouble(strAm4);
		double amount5 = NumHelper.strToDouble(strAm5);
		double amount6 = NumHelper.strToDouble(strAm6);
        Resources r = getResources();
        DBA dba = new DBA(BpApp.getContext());
        dba.open();
        // Rows 1 and 6 are income and stay positive; rows 2 to 5 are expenses and are negated. For
        // example, 500 in row 2 is stored as -500.
        if (amount1 > 0) {
            // The period is the int value of the item selected in that row's spinner; the start
            // date comes from the row's Calendar via TimeCounter.calendarToInt.
            createPayment(amount1, ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin1)).getSelectedItem()).getIntValue(), r.getString(R.string.category_income_1), TimeCounter.calendarToInt(firstSalaryDate), firstSalaryDate.get(Calendar.DAY_OF_WEEK), dba, 10);
        }
        if (amount2 > 0) {
            createPayment(amount2*(-1), ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin2)).getSelectedItem()).getIntValue(), r.getString(R.string.category_expense_1), TimeCounter.calendarToInt(firstWeeklyDate), firstWeeklyDate.get(Calendar.DAY_OF_WEEK), dba, 20);
        }
        if (amount3 > 0) {
            createPayment(amount3*(-1), ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin3)).getSelectedItem()).getIntValue(), r.getString(R.string.category_expense_6), TimeCounter.calendarToInt(secondWeeklyDate), secondWeeklyDate.get(Calendar.DAY_OF_WEEK), dba, 25);
        }
        if (amount4 > 0) {
            createPayment(amount4*(-1), ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin4)).getSelectedItem()).getIntValue(), r.getString(R.string.category_expense_11), TimeCounter.calendarToInt(fourthDate), fourthDate.get(Calendar.DAY_OF_WEEK), dba, 43);
        }
        if (amount5 > 0) {
            createPayment(amount5*(-1), ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin5)).getSelectedItem()).getIntValue(), r.getString(R.string.category_expense_4), TimeCounter.calendarToInt(fifthDate), fifthDate.get(Calendar.DAY_OF_WEEK), dba, 23);
        }
        if (amount6 > 0) {
            // The second salary uses the same name and icon 10 as the first, so both are matched
            // to the same category.
            createPayment(amount6, ((SpinnerModel) ((Spinner) findViewById(R.id.start_spin6)).getSelectedItem()).getIntValue(), r.getString(R.string.category_income_1), TimeCounter.calendarToInt(secondSalaryDate), secondSalaryDate.get(Calendar.DAY_OF_WEEK), dba, 10);
        }
        // One database connection serves all six inserts and is closed after the last one.
        dba.close();
        // The amount fields are disabled and the flag set so the menu item then finishes and does
        // not create the payments again.
        txtAm1.setEnabled(false);
        txtAm2.setEnabled(false);
        txtAm3.setEnabled(false);
        txtAm4.setEnabled(false);
        txtAm5.setEnabled(false);
        txtAm6.setEnabled(false);
        paymentsCreated = true;
        secondSection.setVisibility(LinearLayout.GONE);
        thirdSection.setVisibility(LinearLayout.VISIBLE);
        ((ScrollView) findViewById(R.id.start_scroll)).fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * A circle gets a tinted circle background and an icon in the same color; otherwise a tinted
     * dot background gets a white icon.
     */
    private void setCategory(ImageView img, boolean circle, int color, int icn) {

        Drawable dr;
        if (circle ) {
            dr = ContextCompat.getDrawable(this, R.drawable.circle_white);
        } else {
            dr = ContextCompat.getDrawable(this, R.drawable.dot_white);
        }
        dr = DrawableCompat.wrap(dr);
        // mutate() gives this drawable its own state, so tinting it does not change other uses of
        // the same resource.
        DrawableCompat.setTint(dr.mutate(), color);
        BpApp.setBackground(img, dr);
        // Converter.catResId maps the icon number to the image resource shown.
        img.setImageResource(Converter.catResId(icn));
        img.setColorFilter(circle ? color : Color.WHITE);
    }

    /**
     * One Calendar per row: setDate numbers them 1 first salary, 2 first weekly, 3 second weekly,
     * 4 fourth, 5 fifth, 6 second salary.
     */
    private Calendar firstSalaryDate;
    private Calendar secondSalaryDate;
    private Calendar fourthDate;
    private Calendar fifthDate;
    private Calendar firstWeeklyDate;
    private Calendar secondWeeklyDate;

    /**
     * Sets the numbered row's Calendar to the given date at 00:00:00 and shows it in that row's
     * text field; a number outside 1 to 6 does nothing.
     */
    private void setDate(int number, int y, int m, int d) {
        switch (number) {
            case 1: {
                firstSalaryDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date1)).setText(dateFormat.format(firstSalaryDate.getTime()));
                break;
            }
            case 2: {
                firstWeeklyDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date2)).setText(dateFormat.format(firstWeeklyDate.getTime()));
                break;
            }
            case 3: {
                secondWeeklyDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date3)).setText(dateFormat.format(secondWeeklyDate.getTime()));
                break;
            }
            case 4: {
                fourthDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date4)).setText(dateFormat.format(fourthDate.getTime()));
                break;
            }
            case 5: {
                fifthDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date5)).setText(dateFormat.format(fifthDate.getTime()));
                break;
            }
            case 6: {
                secondSalaryDate.set(y, m, d, 0, 0, 0);
                ((EditText) findViewById(R.id.start_txt_date6)).setText(dateFormat.format(secondSalaryDate.getTime()));
                break;
            }
        }
    }

    /**
     * Each of the six listeners passes the picked date to setDate with its own row number.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            setDate(1, year, month, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            setDate(2, year, month, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener3 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            setDate(3, year, month, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener4 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            setDate(4, year, month, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener5 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            setDate(5, year, month, dayOfMonth);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener6 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            setDate(6, year, month, dayOfMonth);
        }
    };

    /**
     * Inserts one payment into the account from next(). The category is the first one whose icon
     * equals icn; the name is set only when no category matches.
     */
    private void createPayment(double amount, long period, String name, int startdate, int weekday, DBA dba, int icn) {
        Category cat = null;
        // Throws if categories is still null, so next() must have run first.
        for (Category a : categories) {
            if (a.icon == icn) {
                cat = a;
                break;
            }
        }
        Payment pmt = new Payment();
        pmt.amount = amount;
        pmt.currency = selectedAccount.currency;
        pmt.startdate = startdate;
        // A one-off payment (period 0) ends on its start date; any repeating period gets the fixed
        // end value TimeCounter.maxDate instead of an end date.
        pmt.enddate = (period == 0 ? startdate : TimeCounter.maxDate);
        // The spinner's long value is narrowed to int here.
        pmt.period = (int) period;
        pmt.weekday = weekday;
        // With a matching category the payment gets the category id and no name; without one it
        // gets the name and no category.
        if (cat == null)
            pmt.name = name;
        pmt.accountid = selectedAccount.id;
        if (cat != null)
            pmt.categoryId = cat.id;
        dba.insertPayment(pmt, false, false);
    }

    /**
     * Returns a copy of from moved forward to the first Sunday on or after it; from itself is left
     * unchanged. From a Wednesday the result is 4 days later, and from a Sunday it is the same
     * day.
     */
    private Calendar dateForWeekly(Calendar from) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(from.getTimeInMillis());
        int day = next.get(Calendar.DAY_OF_WEEK); // SUNDAY = 1
        while (day != Calendar.SUNDAY) {
            next.add(Calendar.DATE, 1);
            day = next.get(Calendar.DAY_OF_WEEK);
        }
        return next;
    }

    /**
     * Returns a copy always at least one day after from, landing on the next 1st or 15th of a
     * month. From the 15th it moves to the 1st of the next month; from the 31st it moves to the
     * 1st.
     */
    private Calendar dateForSalary(Calendar from) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(from.getTimeInMillis());
        next.add(Calendar.DATE, 1);
        int day = next.get(Calendar.DAY_OF_MONTH); // 1 || 15
        while (!(day == 1 || day == 15)) {
            next.add(Calendar.DATE, 1);
            day = next.get(Calendar.DAY_OF_MONTH);
        }
        return next;
    }
}
