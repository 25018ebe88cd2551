/*
 * Builds a 42-cell, six-week month grid for the Main calendar. load() fills the cells with the
 * trailing days of the previous month, every day of the month and the leading days of the next
 * month. It then reads payments from DBA for the grid's span and gives each cell its balance, its
 * change in balance and its list of payments. The holders draw the cells and turn taps into
 * selection, calling the delegate's onDateClick or onDateSecondClick. BpApp.reselectDate and
 * reselectDateDelayed are shared static state that lets a bind select a date by itself. load moves
 * cMonthStart as it works, and it does not notify the adapter.
 */
package ru.alrolor.bp.listadapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.Main;
import ru.alrolor.bp.data.CalendarItem;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;

@SuppressLint("NewApi")
public class CalendarRecAdapter extends RecyclerView.Adapter<CalendarRecAdapter.ViewHolder> {

	public Main delegate;
	
	public ArrayList<CalendarItem> dataset = new ArrayList<CalendarItem>();
	/**
	 * The position of the selected cell, or -1 when no cell is selected; a second tap on this
	 * position counts as a second click.
	 */
	public int selectedIndex = -1;
	
	private int colorWhite, colorRed, colorSelected, colorRedAmount, colorBlack;
	private int colorDateRedMuted = Color.argb(255, 220, 185, 185);
	private int colorDateMuted = 0xffcccccc;
	private int colorDateRed = Color.argb(255, 175, 0, 0);
	
	public CalendarRecAdapter(Main m){	
		delegate = m;
		
		colorWhite = ContextCompat.getColor(delegate, R.color.globalbkg);
        colorRed = ContextCompat.getColor(delegate, R.color.bp_red_bkg);
        colorSelected = ContextCompat.getColor(delegate, R.color.accent_fallback);
        colorRedAmount = ContextCompat.getColor(delegate, R.color.bp_red);
        colorBlack = ContextCompat.getColor(delegate, R.color.bp_text_primary);	
		
	}
	
	/**
	 * cMonthStart must be the first day of the shown month and is changed by this method. The year
	 * and month of the cells for the shown month are taken from cMonthEnd.
	 */
	public void load(Calendar cMonthStart, Calendar cMonthEnd, int selectedDate, String mainCurrency){
		ArrayList<CalendarItem> d = new ArrayList<CalendarItem>();
		Payment[] payments;
		int dim, dimNext, dimCur;
		int dowStart, dowCur, dowFirst, daystartIndex=0, endIndex=0, monthIndex=0, index;
		int dayend = 0, daycur;
		int yearRef, monthRef;
		boolean showChanges, hidePaid;
		double zeroBalance, curBalance, amount;
		int curDate;
		boolean notNull, add;
		
		for(int i=0; i<42; i++){
			d.add(new CalendarItem(i));
		}
		
		// dim is read before cMonthStart is moved, so it is the length of the shown month.
		dim = cMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH);								// number of days in month
		
		dowStart = cMonthStart.get(Calendar.DAY_OF_WEEK);
		dowFirst = BpApp.getSettings().FirstWeekDay;
		//dowFirst is 0 when the week starts on Sunday, 1 when it starts on Monday
		//DAY_OF_WEEK is [1, 2, 3, 4, 5, 6, 7] Sun - Sat
		
		showChanges = BpApp.getSettings().CalendarMode > 0;
		// In CalendarMode 1 or 2 cells show the day's change in balance; in mode 2, payments that
		// are already paid are left out of that change.
		hidePaid = BpApp.getSettings().CalendarMode == 2;
		
		for(int i=0; i<42; i++){
			d.get(i).dateTypeface = Typeface.NORMAL;
		}
		
		// When the month does not begin on the first day of the week, the grid starts with the
		// previous month's last days. The calendar is moved back to the weekday that starts the
		// grid. For a Monday-start week (dowFirst 1) and a month beginning on Wednesday
		// (DAY_OF_WEEK 4), it moves back 4-1-1 = 2 days to the Monday. A Sunday first day in a
		// Monday-start week needs 6 days, which the general formula would get wrong, so that case
		// is handled apart.
		if ((dowStart != (dowFirst + 1))){
			//need prev month
			
			// first day of month
			if (dowFirst == 1 && dowStart == 1){
				cMonthStart.add(Calendar.DATE, -6);	// добавим еще неделю к предыдущему месяцу
			}
			else cMonthStart.add(Calendar.DATE, (dowStart-1-dowFirst)*-1);			// отнимем столько, сколько нужно, чтобы попасть на "редактируемый" день недели
			daystartIndex = 0;
			
			// last day of month
			dayend = cMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			// show days
			yearRef = cMonthStart.get(Calendar.YEAR);
			monthRef = cMonthStart.get(Calendar.MONTH);
			daycur = cMonthStart.get(Calendar.DAY_OF_MONTH);
			dowCur = cMonthStart.get(Calendar.DAY_OF_WEEK);
			// Cells from 0 onward get the previous month's days up to its last day, so
			// daystartIndex ends up as the number of leading cells: starting on day 27 of a 28-day
			// month fills cells 0 and 1.
			for (int i=daycur; i<=dayend; i++, daystartIndex++){
				d.get(daystartIndex).dateStr = String.valueOf(i);
				d.get(daystartIndex).dateColor = checkWeekend(daystartIndex, dowFirst) ? colorDateRed : colorBlack;
				d.get(daystartIndex).isCurrentMonth = false;
				d.get(daystartIndex).date = TimeCounter.dateInt(yearRef, monthRef, i);
			}
		}				
		else{
			// daysStartIndex is 0
			dowCur = dowStart;
		}
		
		// On both paths dowCur now holds the weekday of cell 0, and it advances by one per cell in
		// the amount loop.
		monthIndex = daystartIndex;
		
		for (int i=1; i<=dim; i++, monthIndex++){
			
			yearRef = cMonthEnd.get(Calendar.YEAR);
			monthRef = cMonthEnd.get(Calendar.MONTH);

			// set dates			
			d.get(monthIndex).dateStr = String.valueOf(i);
			d.get(monthIndex).dateColor = checkWeekend(monthIndex, dowFirst) ? colorDateRed : colorBlack;
			d.get(monthIndex).isCurrentMonth = true;
			
			curDate = TimeCounter.dateInt(yearRef, monthRef, i);
			d.get(monthIndex).date = curDate;
			// The selected date, if it falls in the shown month, is drawn bold italic.
			if (curDate == selectedDate)
				d.get(monthIndex).dateTypeface = Typeface.BOLD_ITALIC;
		}
		
		// The count of trailing cells is 42 minus the month's length minus the leading cells,
		// worked out the same way as the shift back: a 31-day month with 2 leading cells leaves 9.
		if (dowFirst == 1 && dowStart == 1)
			endIndex = 42 - (dim) - 6;
		else 
			endIndex = 42 - (dim) - (dowStart-1-dowFirst);
		
		// If cMonthStart was never moved it is still in the shown month and one month forward
		// reaches the next month. If it was moved back into the previous month, two months are
		// needed. Only its year, month and length are used after this.
		if (cMonthEnd.get(Calendar.MONTH) == cMonthStart.get(Calendar.MONTH))
			cMonthStart.add(Calendar.MONTH, 1);
		else cMonthStart.add(Calendar.MONTH, 2);						
		dimNext = cMonthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		index = monthIndex;
		// The index < 42 check keeps the loop inside the grid.
		for (int i=1; i<=endIndex && index<42; i++, index++){
			
			yearRef = cMonthStart.get(Calendar.YEAR);
			monthRef = cMonthStart.get(Calendar.MONTH);

			// set dates
			d.get(index).dateStr = String.valueOf(i);
			d.get(index).dateColor = checkWeekend(index, dowFirst) ? colorDateRed : colorBlack;
			d.get(index).isCurrentMonth = false;				
			
			curDate = TimeCounter.dateInt(yearRef, monthRef, i);
			d.get(index).date = curDate;			
		}

		///////// FILL AMOUNTS
		int startDate = d.get(0).date;
		// The grid spans cell 0 to cell 41. The opening balance comes from the main accounts'
		// payments up to the first cell, and only the payments inside the grid are fetched for the
		// loop below.
		int endDate = d.get(41).date;		
		
		DBA db = new DBA(BpApp.getContext());
		db.open();	
		
		zeroBalance = BalanceCounter.countPaymentsForDate(db.getPaymentsBetween(0, startDate, BpApp.getSettings().MainAccounts), startDate, mainCurrency, BpApp.pro());
		payments = db.getPaymentsBetween(startDate, endDate, BpApp.getSettings().MainAccounts);
		
		db.close();
		
		// Cell 0 shows the opening balance. In change mode the loop overwrites this label; in
		// balance mode the loop leaves it alone.
		d.get(0).amountStr = BpApp.formatCurrency(Math.round(zeroBalance), "", false);
		d.get(0).amountColor = (zeroBalance >= 0) ? colorBlack : colorRedAmount;
		
		// dimCur is the length of the month the current cell belongs to. When there are no leading
		// cells, dayend is 0, but at i == 0 daystartIndex is also 0, so dimCur becomes dim before
		// it is used.
		dimCur = dayend;
		curBalance = 0;
		for(int i=0; i<42; i++){
			d.get(i).payments = null;
			
			// month length of the cell's month
			if (i == daystartIndex)
				dimCur = dim;
			else if (i == monthIndex)
				dimCur = dimNext;
			
			amount=0;
			notNull = false;
			for(int j=0; j<payments.length; j++){
				
				add = true;
				
				// A nonzero result means the payment falls on this cell's date. Its weekday and
				// month length are passed in for the check.
				double cPayment = TimeCounter.checkPaymentOnDate(payments[j], d.get(i).date, dowCur, dimCur);
				
				// добыть баланс
				if (cPayment != 0){
					// проверить на валюту
					boolean conv = true;
					// A payment in another currency is converted only in the pro mode and only
					// when a nonzero rate is known. Otherwise it adds nothing to the balance or to
					// the day's change, but it is still listed on the day below.
					if (!payments[j].currency.equalsIgnoreCase(mainCurrency)){
						if (BpApp.pro()){
							double rate = BalanceCounter.rate(payments[j].currency, mainCurrency);
							if (rate != 0){
								cPayment *= rate;
							}
							else{
								conv = false;
							}
						}
						else{
							conv = false;
						}
					}
					
					if (conv || payments[j].currency.equalsIgnoreCase(mainCurrency)){
						// Payments on cell 0 are left out of the running balance, so cell 0's
						// balance is the opening balance alone.
						if (i > 0)
							curBalance += cPayment;
						
						// Hiding a paid payment removes it from the day's change only; it still
						// counts toward the running balance.
						if (hidePaid)
							if (payments[j].isPaid(d.get(i).date))
								add = false;
						
						if (add){
							amount += cPayment;
							notNull = true;
						}
					}
					
					// The day's list and coloured dots use the amount before conversion, even when
					// that amount was not counted.
					addPayment(d.get(i), payments[j], cPayment);
				}					
			}
			
			if (showChanges){
				if (notNull){
					String tempAmount = BpApp.formatCurrency(Math.round(amount), "", false);
					// Only a positive change gets a plus sign and black text; a day whose payments
					// cancel out to 0 is shown in red without a sign.
					if (amount > 0){
						tempAmount = "+" + tempAmount; 
						d.get(i).amountColor = colorBlack;
					}
					else d.get(i).amountColor = colorRedAmount;
					
					d.get(i).amountStr = tempAmount;
				}
				else d.get(i).amountStr = "";
			}
			else{
				if (i == 0){
					// do nothing
				}
				else{
					// In balance mode a day shows the running total only if at least one counted
					// payment fell on it; other days stay blank.
					if (notNull){
						d.get(i).amountStr = BpApp.formatCurrency(Math.round(zeroBalance+curBalance), "", false);
						d.get(i).amountColor = (zeroBalance+curBalance >= 0) ? colorBlack : colorRedAmount;
					}
					else d.get(i).amountStr = "";
				}
			}
			
			// The balance is stored for every cell and decides in bindItem whether the background
			// is red.
			d.get(i).balance = zeroBalance+curBalance;
			
			// change weekday
			dowCur++; if (dowCur == 8) dowCur = 1;
		}
				
		// A new list replaces the old one, so holders bound earlier keep references to the old
		// items.
		dataset = d;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, parent, false);		
		return new ViewHolder(v, this);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bindItem(dataset.get(position));
	}
	
	@Override
	public int getItemCount() {
		return dataset.size();
	}
	
	/**
	 * The payments list is created on first use. A positive amount turns on the green dot, a
	 * negative one the red dot, and an amount of zero leaves both off.
	 */
	private void addPayment(CalendarItem day, Payment payment, double amount){
		if (day.payments == null)
			day.payments = new ArrayList<Payment>();
		
		day.payments.add(payment);
		
		if (amount > 0)
			day.balanceChangePositive = true;
		else if (amount < 0)
			day.balanceChangeNegative = true;
	}
	
	/**
	 * Checks by grid column: with a Sunday-start week, columns 0 and 6 (Sunday and Saturday) are
	 * red; with a Monday-start week, columns 5 and 6 (Saturday and Sunday).
	 */
	private boolean checkWeekend(int index, int dowFirst){
		if (dowFirst == 0){
			if (index == 0 || index == 6 || index == 7 || index == 13 ||
				index == 14 || index == 20 || index == 21 || index ==
				27 || index == 28 || index == 34 || index == 35 || index == 41)
				return true;
		}
		else{
			if (index == 5 || index == 6 || index == 12 || index == 13 ||
				index == 19 || index == 20 || index == 26 || index ==
				27 || index == 33 || index == 34 || index == 40 || index == 41)
				return true;
		}
		
		return false;
	}
	
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public FrameLayout bkg;
		public View viewRoot;
		private CalendarItem content;
		private CalendarRecAdapter adapter;
		
        public TextView txtDate;
        public TextView txtAmount;
		public View dotGreen, dotRed;
		public View overlay;

        public ViewHolder(View v, CalendarRecAdapter a) {
            super(v);
			viewRoot = v;
			adapter = a;
			
            txtDate = (TextView)v.findViewById(R.id.cal_txt_date);
			txtAmount = (TextView)v.findViewById(R.id.cal_txt_amount);			
			bkg = (FrameLayout)v.findViewById(R.id.cal_bkg);
			dotGreen = v.findViewById(R.id.cal_dot_green);
			dotRed = v.findViewById(R.id.cal_dot_red);
			overlay = v.findViewById(R.id.cal_overlay);
			
			viewRoot.setOnClickListener(this);
        }

		@Override
		public void onClick(View v){
			onClick(v, false);
		}
		
		public void onClick(View v, boolean isBinding){
			
			// Both reselect dates are cleared before anything else, so a pending reselection fires
			// once at most, even when a bind started it.
			BpApp.reselectDate = 0;
			BpApp.reselectDateDelayed = 0;
			
			int position = getLayoutPosition();
			
			if (content == null) return;
			
			// A tap on a new position marks the item selected and reports it; a tap on the already
			// selected position goes to onDateSecondClick.
			if (position != adapter.selectedIndex){
				// select and update recycler
				content.selected = true;
				// During binding the cell is not notified. Any exception from notifying is
				// swallowed, so the selection still goes through.
				if (!isBinding){
					try{
						adapter.notifyItemChanged(position);
					}catch(Throwable t){
						
					}
				}
				
				adapter.selectedIndex = position;
				
				adapter.delegate.onDateClick(adapter, content);
			}
			else{
				adapter.delegate.onDateSecondClick(content);
			}
		}
		
		public void bindItem(CalendarItem item){
			content = item;
			txtDate.setText(content.dateStr);
			txtAmount.setText(content.amountStr);
			txtDate.setTextColor(content.dateColor);
			txtAmount.setTextColor(content.amountColor);
			txtDate.setTypeface(null, content.dateTypeface);
			overlay.setVisibility(View.GONE);
			bkg.setBackgroundColor(content.balance < 0 ? adapter.colorRed : adapter.colorWhite);
			dotGreen.setVisibility(content.balanceChangePositive ? View.VISIBLE : View.GONE);
			dotRed.setVisibility(content.balanceChangeNegative ? View.VISIBLE : View.GONE);
			
			// Matching a pending reselect date marks the cell selected and runs the click path
			// without notifying, and that click clears both dates.
			if (BpApp.reselectDate == content.date || BpApp.reselectDateDelayed == content.date){
				content.selected = true;
				onClick(viewRoot, true);
			}
			
			// The selection colour replaces the red or white balance background. Cells outside the
			// shown month are dimmed by the overlay only when they are not selected.
			if (content.selected)
				bkg.setBackgroundColor(adapter.colorSelected);
			else if (!content.isCurrentMonth)
				overlay.setVisibility(View.VISIBLE);
			
			BpApp.setViewElevation(bkg, content.selected ? 8.0f : 0.0f);
		}
    }	
	
}
