/*
 * Lets the user create or edit a payment or a repeating series. onCreate takes the payment id from
 * the intent extras or the saved state, load fills the widgets from the database or starts a fresh
 * Payment, and save checks the widgets, writes them into obj and then inserts or updates it. The
 * category, sign, start date and end date are kept in catId, isExpense, cStart, cEnd and the
 * startDateSet and endDateSet flags. The date pickers, the clear buttons and the category grid
 * change these fields, and save reads them. A catId of -1 means the default category for the
 * current sign, and -2 means a transfer.
 */
package ru.alrolor.bp.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.NumHelper;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.Backup;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SpinnerModel;
import ru.alrolor.bp.fragments.DialogEditAccount;
import ru.alrolor.bp.fragments.DialogId;
import ru.alrolor.bp.fragments.DialogNewAccountPrompt;
import ru.alrolor.bp.fragments.FragCategoriesGrid;
import ru.alrolor.bp.fragments.IDialogContext;

public class EditPayment extends LockAwareActivity implements IDialogContext {
  /**
   * Dialog ids passed to showDialog by the date field focus listeners and mapped to pickers in
   * onCreateDialog.
   */
  private static final int STARTDATE_DIALOG_ID = 0;
  private static final int ENDDATE_DIALOG_ID = 1;
  
  protected Resources res;
  
  EditText txtAmount;
  EditText txtName;
  
  Spinner spinAccount;
  Spinner spinPeriod;
  ImageButton btnStartDate;
  ImageButton btnEndDate;
  TextInputLayout txtStartDate;
  TextInputLayout txtEndDate;
  
  RelativeLayout rlEndDate;
  
  View btnCategories;
  ImageView imgCategory;
  TextView txtCategory;
  
  LinearLayout llFocusDummy;
  
  DialogFragment categoriesFragment;
  
  protected boolean isExpense;
  
  /**
   * When false, the start field shows "today". save then uses today's date for a new payment and
   * keeps the stored date for an existing one.
   */
  protected boolean startDateSet = false; 
  protected boolean endDateSet = false;
  protected boolean isNew = true;
  /**
   * Date in TimeCounter's int form, taken from the intent or the saved state. A positive value
   * presets the start date of a new payment.
   */
  protected int editDate = 0;
  /**
   * -1 is the default category for isExpense, -2 is a transfer, and any other value is a category
   * id.
   */
  protected long catId = -1; 
  
  protected Payment obj;
  protected Account[] accounts;
  
  protected Calendar cStart = Calendar.getInstance();
  protected Calendar cEnd = Calendar.getInstance();

  /**
   * Sets cStart to the picked day with hour, minute and second zeroed, then shows it through
   * setStartDate, which also marks the start date as set.
   */
  private DatePickerDialog.OnDateSetListener mStartDateSetListener =
      new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cStart.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            setStartDate(cStart.getTimeInMillis());
          }
      };
      
  private DatePickerDialog.OnDateSetListener mEndDateSetListener =
      new DatePickerDialog.OnDateSetListener() {
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cEnd.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            setEndDate(cEnd.getTimeInMillis());
          }
      };

  // region Events
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.edit_payment);
    
    res = getResources();
    
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    
    llFocusDummy = (LinearLayout)findViewById(R.id.edit_ll_focus_dummy);
    spinAccount = (Spinner) findViewById(R.id.edit_spin_account);
    spinPeriod = (Spinner) findViewById(R.id.edit_spin_period);
    txtAmount = (EditText) findViewById(R.id.edit_txt_amount);
    txtName = (EditText) findViewById(R.id.edit_txt_name);
    btnStartDate = (ImageButton) findViewById(R.id.edit_btn_startdate);
    btnEndDate = (ImageButton) findViewById(R.id.edit_btn_enddate);
    txtStartDate = (TextInputLayout) findViewById(R.id.edit_txt_startdate);
    txtEndDate = (TextInputLayout) findViewById(R.id.edit_txt_enddate);
    rlEndDate = (RelativeLayout) findViewById(R.id.edit_rl_enddate);
    btnCategories = findViewById(R.id.edit_categories);
    
    imgCategory = (ImageView)findViewById(R.id.edit_category_img);
    txtCategory = (TextView)findViewById(R.id.edit_category_txt_name);
    
    // Restore from previous state

    if (obj == null) {
      long dbDataId = -1;
      
      // Intent extras come first. The saved state is read only when the extras give no payment id.
      Bundle bundle = this.getIntent().getExtras();
      
      if (bundle != null) {
        dbDataId = bundle.getLong( BpApp.ns() + ".PaymentId", -1);
        this.editDate = bundle.getInt(BpApp.ns() + ".EditDate");
      }
      
      if (dbDataId == -1) {
        try {
          // On a first launch savedInstanceState is null, so this line throws and the catch leaves
          // the id at -1, which makes the payment new.
          dbDataId = savedInstanceState.getLong("PaymentId", -1);
          this.editDate = savedInstanceState.getInt("EditDate");
        }
        catch (Exception ex) {
          // No saved state
        }
      }
      
      isNew = (dbDataId == -1 ? true : false);

      if (isNew && editDate > 0) {
        setStartDateInt(editDate);
      }
      
      load(dbDataId);
    }
    
    btnCategories.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        // Category of a transfer can't be changed
      	if (catId == -2) {
      	  return;
      	}
      	
      	// A new payment passes true for both grid flags. An existing payment passes the pair
      	// derived from isExpense, so its two arguments are always opposite.
      	if (isNew) {
          categoriesFragment = FragCategoriesGrid.newInstance(true, true);
      	} 
      	else {
      	  categoriesFragment = FragCategoriesGrid.newInstance(!isExpense, isExpense);
      	}
      	
        categoriesFragment.show(getSupportFragmentManager(), "categories_dialog");
      }
    });
    
    btnStartDate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        // For a stored payment, the button restores the saved start date. setStartDateInt makes
        // the button visible again, so it has to be hidden afterwards. For a new payment, the
        // button falls back to "today".
        if (obj.id != -1) {
          setStartDateInt(obj.startdate);
          btnStartDate.setVisibility(View.GONE);
        }
        else {
          setStartDate(0);
        }
      }
    });
    
    btnEndDate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        setEndDate(0);
      }
    });
    
    
    spinPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is a single dated payment, so the end date row is hidden and the start field
        // is labelled as a plain date.
        if (position == 0) {
          txtStartDate.setHint(res.getString(R.string.edit_date));
          rlEndDate.setVisibility(View.GONE);
        } 
        else {
          txtStartDate.setHint(res.getString(R.string.edit_startdate));
          rlEndDate.setVisibility(View.VISIBLE);
        }
      }
  
      public void onNothingSelected(AdapterView<?> arg0) {
        
      }
    });
    
    
    txtStartDate.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // Focus is moved to the dummy layout so the field loses it again. Without this, a second
          // tap would raise no new focus event and the picker would not reopen.
          llFocusDummy.requestFocus();
          
          showDialog(STARTDATE_DIALOG_ID);
        }
      }
    });
    
    txtEndDate.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          llFocusDummy.requestFocus();
          
          showDialog(ENDDATE_DIALOG_ID);
        }
      }
    });
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // The category is looked up again on each resume, so changes made while this screen was hidden
    // are shown. A missing category falls back to the default for the current sign.
    if (catId != -1 && catId != -2) {
      // Refresh the category unless it is a default or a transfer one
      Category cat = Category.getCategory(catId);
      
      if (cat == null) {
        // Category not found, fall back to the default one
        setCategory(-1, isExpense);
      }
      else {
        setCategory(cat.id, cat.isExpense);
      }
    }
    
    // When the lock screen was started, the amount field is not focused.
    if (lockIfNeeded()) {
      return;
    }
    
    if (isNew) {
      txtAmount.requestFocusFromTouch();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.edit_menu, menu);
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // A -1 id saved here makes the screen new again when onCreate restores it.
    savedInstanceState.putLong("PaymentId", obj.id);
    savedInstanceState.putInt("EditDate", this.editDate);
  }
  
  @Override  
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    case R.id.edit_menu_save:
      // The screen stays open when validation fails; save has already shown a toast explaining
      // why.
      if (save()) {
        finish();
      }
      break;
    }
    
    return true;
  }
  
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      case STARTDATE_DIALOG_ID:
          // The picker opens on the date currently held in cStart, or cEnd for the end picker.
          return new DatePickerDialog(this, BpApp.themeForDatepicker(), mStartDateSetListener,
              cStart.get(Calendar.YEAR), cStart.get(Calendar.MONTH),
              cStart.get(Calendar.DAY_OF_MONTH));
      case ENDDATE_DIALOG_ID:
          return new DatePickerDialog(this, BpApp.themeForDatepicker(), mEndDateSetListener,
              cEnd.get(Calendar.YEAR), cEnd.get(Calendar.MONTH),
              cEnd.get(Calendar.DAY_OF_MONTH));
    }
    return null;
  }

  @Override
  public void dialogFinishedCallback(DialogId id, boolean result, Object e) {
    // e is the newly added Account. After the spinner is rebuilt, its position is found by id and
    // selected.
    if (id == DialogId.EditAccount && result) {
      // New account added
      
      // Reload dropdown list widget with accounts
      loadAccounts();
      
      for (int i = 0; i < accounts.length; i++) {
        if (accounts[i].id == ((Account)e).id) {
          spinAccount.setSelection(i);
          break;
        }
      }
    }
    else if (id == DialogId.NewAccountPrompt && result) {
      // User agreed to add an account, raise new account dialog 
      new DialogEditAccount(this, null).show();
    }
  }
  
  /**
   * Called by the category grid. The grid dialog is closed before the choice is applied.
   */
  public void categorySelected(Category cat) {
    if (categoriesFragment != null) { 
      categoriesFragment.dismiss();
    }
    
    setCategory(cat.id, cat.isExpense);
  }
  
  // endregion 
  
  // region Text Helpers

  protected void loadAccounts() {
    DBA dba = new DBA(BpApp.getContext());
    dba.open();
    accounts = dba.getAllAccounts();
    dba.close();
    
    // This local list of spinner models shadows the accounts field. this.accounts is the Account
    // array read above.
    ArrayList<SpinnerModel> accounts = SpinnerModel.loadAccounts(this.accounts);
    ArrayAdapter<SpinnerModel> dataAdapter = new ArrayAdapter<SpinnerModel>(this, android.R.layout.simple_spinner_item, accounts);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinAccount.setAdapter(dataAdapter);
    
    spinAccount.setSelection(0);

    // The stored account is selected when there is one. Otherwise the first entry stays selected.
    if (obj.accountid != -1) {
      for (int i = 0; i < accounts.size(); i++) {
        if (accounts.get(i).getIntValue() == obj.accountid) {
          spinAccount.setSelection(i);
          break;
        }
      }
    }
    
    // With a single account, a touch on the spinner opens a prompt to add an account instead of
    // the dropdown. Returning true consumes the event. After an account is added and the spinner
    // reloaded, the listener is removed.
    if (this.accounts.length == 1) {
      spinAccount.setOnTouchListener(new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            new DialogNewAccountPrompt(EditPayment.this).show();
          }
          return true;
        }
      });
    }
    else {
      spinAccount.setOnTouchListener(null);
    }
  }
  
  protected void load(long paymentId) {
    DBA dba = new DBA(BpApp.getContext());
    dba.open();
    accounts = dba.getAllAccounts();
    dba.close();

    // Sets the category shown for a new payment. For an existing payment it is replaced once the
    // payment is read.
    setCategory(-1, true); // default to expense as default values

    if (paymentId != -1) {
      dba.open();
      obj = dba.getPayment(paymentId);
      dba.close();
      
      // The sign of the stored amount gives the direction. For example, -25.5 is an expense, and
      // the field below shows 25.5.
      setCategory(obj.categoryId, obj.amount < 0);
      
      setStartDateInt(obj.startdate);
      // TimeCounter.maxDate marks an open-ended series, as written by save() when no end date is
      // given.
      if (obj.period > 0 && obj.enddate != TimeCounter.maxDate) {
        setEndDateInt(obj.enddate);
      }
      
      // A period of 0 is edited as a single payment. Any other period is edited as a series with
      // an end date row.
      if (obj.period == 0) {
        getSupportActionBar().setTitle(res.getString(R.string.lbl_editpayment));

        txtStartDate.setHint(res.getString(R.string.edit_date));
        rlEndDate.setVisibility(View.GONE);
      }
      else {
        txtStartDate.setHint(res.getString(R.string.edit_startdate));
        rlEndDate.setVisibility(View.VISIBLE);
        
        getSupportActionBar().setTitle(res.getString(R.string.lbl_editseries));
      }

      double dbl_amount = obj.amount > 0 ? obj.amount : obj.amount * -1;
      txtAmount.setText(BpApp.formatCurrencyForEdit(dbl_amount, true));
      txtName.setText(obj.name);
    }
    else {
      obj = new Payment();
    }
    
    // Runs after obj is set, because loadAccounts reads obj.accountid to select the account.
    loadAccounts();

    ArrayList<SpinnerModel> periods = SpinnerModel.loadPeriods(res);
    ArrayAdapter<SpinnerModel> dataAdapter = new ArrayAdapter<SpinnerModel>(this, android.R.layout.simple_spinner_item, periods);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinPeriod.setAdapter(dataAdapter);

    if (paymentId != -1) {
      // Period 1 is shown at spinner position 0, the same as period 0. Other periods are matched
      // by value. A new payment keeps the spinner's default position.
      if (obj.period != 1) {
        for (int i = 0; i < periods.size(); i++) {
          if (periods.get(i).getIntValue() == obj.period) {
            spinPeriod.setSelection(i);
            break;
          }
        }
      }
      else {
        spinPeriod.setSelection(0);
      }
    }
  }
  
  protected void setCategory(long catId, boolean isExpense) {
    Category cat;
    // The -1 and -2 markers need the sign to choose between the expense and income versions. Any
    // other id is looked up directly.
    if (catId == -1) {
      if (isExpense) {
        cat = Category.defaultExpense(this);
      }
      else {
        cat = Category.defaultIncome(this);
      }
    }
    else if (catId == -2) {
      if (isExpense) {
        cat = Category.defaultTransferExpense(this);
      }
      else {
        cat = Category.defaultTransferIncome(this);
      }
    }
    else {
      cat = Category.getCategory(catId); 
    }
    
    // Expense categories get a tinted circle behind an icon in the category colour. Income
    // categories get a tinted dot behind a white icon.
    Drawable iconBg = DrawableCompat.wrap(ContextCompat.getDrawable(this, (cat.isExpense ? R.drawable.circle_white : R.drawable.dot_white)));
    DrawableCompat.setTint(iconBg.mutate(), cat.parsedColor());
    BpApp.setBackground(imgCategory, iconBg);
    
    imgCategory.setImageResource(Converter.catResId(cat.icon));

    imgCategory.setColorFilter(cat.isExpense ? cat.parsedColor() : Color.WHITE);
    txtCategory.setText(cat.name);
    
    // The id is stored as passed, so the -1 and -2 markers are kept for save.
    this.catId = catId;
    this.isExpense = isExpense;
  }
  
  protected boolean save() {
    String amountStr = txtAmount.getText().toString(); 
    // An empty amount or one that is not a number fails with the same toast as a non-positive
    // amount.
    if (amountStr.equalsIgnoreCase("") || !NumHelper.checkIfNumber(amountStr)) {
      Toast.makeText(BpApp.getContext(), R.string.toast_no_amount, Toast.LENGTH_SHORT).show();
      return false;
    }
    
    double dblAmount = NumHelper.strToDouble(amountStr);
    // Amount == 0 is allowed only when editing an existing payment
    if (dblAmount < 0 || (isNew && dblAmount == 0)) {
      Toast.makeText(BpApp.getContext(), R.string.toast_no_amount, Toast.LENGTH_SHORT).show();
      return false;
    }
    
    // The account id and currency both come from the selected spinner model.
    SpinnerModel account = (SpinnerModel) spinAccount.getSelectedItem();
    obj.accountid = account.getIntValue();
    obj.currency = account.getValue();
    
    if (obj.categoryId != -2) {  // Do not modify obj.categoryId if it was a transfer
      obj.categoryId = catId;
    }
    
    // The stored sign encodes the direction. For example, 40 entered for an expense is stored as
    // -40.
    obj.amount = dblAmount;
    if (isExpense) {
      obj.amount = obj.amount * -1;
    }
    
    obj.name = txtName.getText().toString().trim();
    
    SpinnerModel selectedPeriod = (SpinnerModel) spinPeriod.getSelectedItem();
    obj.period = (int) selectedPeriod.getIntValue();
    
    // The weekday of the chosen start is stored alongside the date.
    if (startDateSet) {
      obj.startdate = TimeCounter.calendarToInt(cStart);
      obj.weekday = cStart.get(Calendar.DAY_OF_WEEK);
    } 
    else {
      // A new payment with no chosen date gets the start of today. An existing payment with no
      // chosen date keeps the start date it was loaded with.
      if (isNew) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        TimeCounter.resetCalendarToDayStart(today);

        obj.startdate = TimeCounter.calendarToInt(today);
        obj.weekday = today.get(Calendar.DAY_OF_WEEK);
      }
    }

    // Periods 0 and 1 are single-date, so end equals start. Otherwise the end must not precede the
    // start, or TimeCounter.maxDate is stored when none is set.
    if (obj.period < 2) {
      obj.enddate = obj.startdate;
    } else {
      if (endDateSet) {
        int end = TimeCounter.calendarToInt(cEnd);
        // For example, a series starting on the 10th with an end on the 5th is refused, and
        // nothing is written.
        if (end < obj.startdate) {
          Toast.makeText(BpApp.getContext(), R.string.toast_incorrect_dates, Toast.LENGTH_SHORT).show();
          return false;
        }
        
        obj.enddate = end;
      }
      else {
        obj.enddate = TimeCounter.maxDate;
      }
    }

    DBA dba = new DBA(BpApp.getContext());
    
    dba.open();
    // A payment loaded from the database is updated. A new payment is inserted.
    if (!isNew && obj.id != -1) {
      dba.updatePayment(obj, false);
    }
    else {
      dba.insertPayment(obj, false, false);
    }

    // Runs on the same open connection after the write and before the connection closes.
    Backup.fixParts(obj, dba, Calendar.getInstance());
    dba.close();

    Toast.makeText(BpApp.getContext(), R.string.toast_saved, Toast.LENGTH_SHORT).show();

    // Increase rate counter
    if (BpApp.getSettings().RateCounter >= 1000)
      BpApp.getSettings().setRateCounter(BpApp.getSettings().RateCounter + 1);

    return true;
  }
  
  protected void setStartDate(long startdateMillis) {
    // 0 means no chosen start date. The field then reads "today" and the clear button is hidden.
    if (startdateMillis != 0) {
      startDateSet = true;
      
      cStart.setTimeInMillis(startdateMillis);

      DateFormat df = DateFormat.getDateInstance();
      txtStartDate.getEditText().setText(df.format(cStart.getTime()));
      
      btnStartDate.setVisibility(View.VISIBLE);
    }
    else {
      startDateSet = false;
      
      txtStartDate.getEditText().setText(R.string.c_today);

      btnStartDate.setVisibility(View.GONE);
    }
  }
  
  protected void setEndDate(long enddateMillis) {
    // 0 clears the end date, so save stores TimeCounter.maxDate for a series.
    if (enddateMillis != 0) {
      endDateSet = true;
      
      cEnd.setTimeInMillis(enddateMillis);
      
      DateFormat df = DateFormat.getDateInstance();
      txtEndDate.getEditText().setText(df.format(cEnd.getTime()));
      
      btnEndDate.setVisibility(View.VISIBLE);
    }
    else {
      endDateSet = false;
      
      txtEndDate.getEditText().setText("");
      
      btnEndDate.setVisibility(View.GONE);
    }
  }
  
  // endregion

  // region Helpers

  protected void setStartDateInt(int date) {
    // An int date of 0 passes through as 0, which clears the date. Any other value is converted
    // into cStart, which is changed in place, and then passed on as milliseconds.
    long d = (date == 0 ? 0 : TimeCounter.intToCalendar(cStart, date).getTimeInMillis());
    setStartDate(d);
  }
  
  protected void setEndDateInt(int date) {
    long d = (date == 0 ? 0 : TimeCounter.intToCalendar(cEnd, date).getTimeInMillis());
    setEndDate(d);
  }
  
  // endregion
}
