/*
 * Binds payments to list rows that show amount, repeat period, date range, category icon and name,
 * plus a paid checkbox in this base class. For recurring payments the row reflects the Part found
 * for the adapter's date, so the amount and paid state follow that occurrence rather than the
 * payment as a whole. Taps on a row go to the IOnPaymentClick delegate, and checkbox presses
 * report the payment together with date. hasCheckboxes decides both the inflated layout and
 * whether the checkbox is looked up and bound, so a subclass turns the feature off by overriding
 * it.
 */
package ru.alrolor.bp.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.IOnPaymentClick;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;

public class MainRecAdapter extends RecyclerView.Adapter<MainRecAdapter.ViewHolder> {
    public ArrayList<Payment> dataset;
    protected Context context;
    /**
     * Occurrence date passed to findPart and onPaid; while it is 0 no Part is looked up.
     */
    public int date = 0;
    /**
     * cal and df are shared by every bind instead of being created per row.
     */
    protected Calendar cal = Calendar.getInstance();
    protected DateFormat df = DateFormat.getDateInstance();
    protected IOnPaymentClick delegate;

    public MainRecAdapter(IOnPaymentClick delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
    }

    protected boolean hasCheckboxes() {
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(hasCheckboxes() ? R.layout.item_main : R.layout.item_payment, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if(dataset == null) return;

        holder.content = dataset.get(position);
        final Payment payment = holder.content;
        // A Part is sought only for a recurring payment (period not 0) when a date is set;
        // otherwise part stays null and the payment's own values are used.
        Part part = payment.period != 0 && date != 0 ? payment.findPart(date) : null;

        // The occurrence amount is used only when it differs; an equal amount falls through to the
        // payment amount, which prints the same value.
        if(part != null && part.amount != payment.amount) {
            holder.txtAmount.setText(BpApp.formatCurrency(part.amount, payment.currency, false));
        }
        else {
            holder.txtAmount.setText(BpApp.formatCurrency(payment.amount, payment.currency, false));
        }

        // Periods 3, 6 and 7 add the weekday in brackets, other periods of 2 or more show only
        // their name, and 0 or 1 leave the field blank.
        if(payment.period == 3 || payment.period == 6 || payment.period == 7) {
            holder.txtPeriod.setText(Converter.periodValueToString(payment.period) + " (" + Converter.dayOfWeek(payment.weekday) + ")");
        }
        else if(payment.period >= 2) {
            holder.txtPeriod.setText(Converter.periodValueToString(payment.period));
        }
        else {
            holder.txtPeriod.setText("");
        }

        TimeCounter.intToCalendar(cal, payment.startdate);
        String dt = df.format(cal.getTime());
        // Recurring payments with enddate 0 or TimeCounter.maxDate show an open range. Other
        // payments show an end date only when it differs from the start.
        if (payment.period >= 2 && (payment.enddate == TimeCounter.maxDate || payment.enddate == 0)) {
            dt += " - \u221e";
        } else if(payment.enddate != 0 && payment.enddate != payment.startdate && payment.enddate != TimeCounter.maxDate) {
            TimeCounter.intToCalendar(cal, payment.enddate);
            dt += " - " + df.format(cal.getTime());
        }
        holder.txtDate.setText(dt);
        
        Category category;
        // Category ids -1 and -2 have no stored category. The sign of amount picks the default
        // expense variant (negative) or income variant (zero or positive), either plain or
        // transfer.
        if(payment.categoryId == -1) {
            if(payment.amount < 0) category = Category.defaultExpense(context);
            else category = Category.defaultIncome(context);
        }
        else if(payment.categoryId == -2) {
            if(payment.amount < 0) category = Category.defaultTransferExpense(context);
            else category = Category.defaultTransferIncome(context);
        }
        else {
            category = Category.getCategory(payment.categoryId);
        }

        // Expense categories draw circle_white with a colour-tinted icon, and others draw
        // dot_white with a white icon; mutate() keeps the tint on this row's drawable.
        Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, category.isExpense ? R.drawable.circle_white : R.drawable.dot_white));
        DrawableCompat.setTint(background.mutate(), category.parsedColor());
        BpApp.setBackground(holder.img, background);
        holder.img.setImageResource(Converter.catResId(category.icon));
        holder.img.setColorFilter(category.isExpense ? category.parsedColor() : Color.WHITE);

        holder.txtName.setText(TextUtils.isEmpty(payment.name) ? category.name : payment.name);

        if(hasCheckboxes()) {
            // One-off payments use their own isPaid flag; recurring ones are checked only when the
            // Part for date exists and is marked paid.
            if (payment.period == 0) {
                holder.chkPaid.setChecked(payment.isPaid);
            } else {
                holder.chkPaid.setChecked(part != null && part.paid);
            }
            // setChecked above runs before the new listener is attached, so on a recycled holder
            // it can fire the listener from the previous bind. The isPressed check means only a
            // user touch reaches onPaid, never these programmatic changes.
            holder.chkPaid.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        // date is read through the holder's adapter when the box is pressed, not
                        // at bind time, while payment is the one captured by this bind.
                        holder.adapter.delegate.onPaid(payment, holder.adapter.date, isChecked);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataset == null ? 0 : dataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private MainRecAdapter adapter;
        private Payment content;
        public View viewRoot;
        private TextView txtAmount;
        private TextView txtName;
        private TextView txtPeriod;
        private TextView txtDate;
        private CheckBox chkPaid;
        private ImageView img;

        public ViewHolder(View v, MainRecAdapter adapter) {
            super(v);
            this.adapter = adapter;
            viewRoot = v;
            txtAmount = (TextView) v.findViewById(R.id.main_item_txt_amount);
            txtName = (TextView) v.findViewById(R.id.main_item_txt_name);
            txtPeriod = (TextView) v.findViewById(R.id.main_item_txt_period);
            txtDate = (TextView) v.findViewById(R.id.main_item_txt_date);
            // chkPaid stays null when checkboxes are off, which is why binding also checks
            // hasCheckboxes before touching it.
            if(adapter.hasCheckboxes()) chkPaid = (CheckBox) v.findViewById(R.id.main_item_chk_paid);
            img = (ImageView) v.findViewById(R.id.main_item_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // content is the payment assigned by the most recent bind of this holder.
            adapter.delegate.onPaymentClick(content);
        }
    }
}
