/*
 * Lists upcoming payment occurrences, each a PaymentWrapper, under sticky month headers for the
 * UpcomingPayments screen. Each row shows the amount, a period description, the occurrence date, a
 * paid checkbox and a category icon tinted with the category colour. A tap on the row calls
 * act.onPaymentClick and a user change to the checkbox calls act.onPaid. When the last row is
 * bound the adapter asks the activity to loadMore, at most once per wrapper. Header ids come from
 * each wrapper's dateHeader, which the header binder reads as a year-then-month number.
 */
package ru.alrolor.bp.listadapters;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.activities.UpcomingPayments;
import ru.alrolor.bp.data.Category;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.PaymentWrapper;

public class UpcomingAdapter
        extends RecyclerView.Adapter<UpcomingAdapter.ViewHolder>
        implements StickyHeaderAdapter<UpcomingAdapter.HeaderHolder> {

    /**
     * Set from outside the adapter. getItemCount treats null as an empty list.
     */
    public ArrayList<PaymentWrapper> dataset;
    private UpcomingPayments act;
    public ArrayList<PaymentWrapper> pendingRefresh = null;
    /**
     * This formatter and calendar are shared by every bind; intToCalendar resets the calendar each
     * time before it is formatted.
     */
    private final DateFormat df = DateFormat.getDateInstance();
    private final Calendar cal = Calendar.getInstance();
    private LayoutInflater mInflater;

    /**
     * Constructor
     * @param curact current activity
     */
    public UpcomingAdapter(UpcomingPayments curact) {
        act = curact;
        mInflater = LayoutInflater.from(curact);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_main, parent, false);

        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PaymentWrapper pw = this.dataset.get(position);
        final Payment obj = pw.payment;
        final Part part;
        // Payments with period 0 keep their paid state on the Payment itself. Repeating payments
        // look up the Part for this occurrence's date, and a missing Part shows as unpaid.
        if (obj.period == 0) {
            part = null;
        } else {
            part = obj.findPart(pw.date);
        }
        holder.content = pw;
        holder.txtAmount.setText(BpApp.formatCurrency(pw.amount, obj.currency, false));
        // For periods 3, 6 and 7 the weekday name is added after the period text. Other periods of
        // 2 or more show the text alone, and periods 0 and 1 show nothing.
        if ((obj.period == 3) || (obj.period == 6) || (obj.period == 7)) {
            holder.txtPeriod.setText(Converter.periodValueToString(obj.period)
                    + " (" + Converter.dayOfWeek(obj.weekday) + ")");
        } else if (obj.period >= 2) {
            holder.txtPeriod.setText(Converter.periodValueToString(obj.period));
        } else {
            holder.txtPeriod.setText("");
        }
        TimeCounter.intToCalendar(cal, pw.date);
        holder.txtDate.setText(df.format(cal.getTime()));
        if (obj.period == 0) {
            holder.chkPaid.setChecked(obj.isPaid);
        } else if ((part != null) && part.paid) {
            holder.chkPaid.setChecked(true);
        } else {
            holder.chkPaid.setChecked(false);
        }
        // A new listener is set on every bind, so a recycled checkbox reports the payment and date
        // of the row it now shows. The setChecked calls above run while the previous listener is
        // still attached. The isPressed check makes that listener ignore those calls and react
        // only to the user's own taps.
        holder.chkPaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    holder.adapter.act.onPaid(obj, pw.date, isChecked);
                }
            }
        });

        final Category ctg;
        // Category id -1 means the default category and -2 means a transfer. In both cases a
        // negative amount picks the expense variant and any other amount the income variant.
        if (obj.categoryId == -1) {
            if (obj.amount < 0) {
                ctg = Category.defaultExpense(act);
            } else {
                ctg = Category.defaultIncome(act);
            }
        } else if (obj.categoryId == -2) {
            if (obj.amount < 0) {
                ctg = Category.defaultTransferExpense(act);
            } else {
                ctg = Category.defaultTransferIncome(act);
            }
        } else {
            ctg = Category.getCategory(obj.categoryId);
        }
        // Expense categories get a circle background and other categories a dot, tinted with the
        // category colour. mutate keeps the tint from spreading to other uses of the same drawable
        // resource.
        Drawable bg = DrawableCompat.wrap(ContextCompat.getDrawable(act,
                ctg.isExpense ? R.drawable.circle_white : R.drawable.dot_white));
        DrawableCompat.setTint(bg.mutate(), ctg.parsedColor());
        BpApp.setBackground(holder.img, bg);
        holder.img.setImageResource(Converter.catResId(ctg.icon));
        // Expense icons are drawn in the category colour and all other icons in opaque white.
        holder.img.setColorFilter(ctg.isExpense ? ctg.parsedColor() : 0xffffffff);
        holder.txtName.setText(TextUtils.isEmpty(obj.name) ? ctg.name : obj.name);

        // Paging trigger: showing the last row asks the activity for more items. The loadedMore
        // flag on the wrapper stops the same last row from asking again when it is bound a second
        // time.
        if ((position == (this.dataset.size() - 1)) && (!pw.loadedMore)) {
            pw.loadedMore = true;
            this.act.loadMore();
        }
    }

    @Override
    public int getItemCount() {
        return (this.dataset == null) ? 0 : this.dataset.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PaymentWrapper content;
        /**
         * The holder keeps the adapter so the click handler can reach the activity.
         */
        UpcomingAdapter adapter;
        public View viewRoot;
        private TextView txtAmount;
        private TextView txtName;
        private TextView txtPeriod;
        private TextView txtDate;
        private CheckBox chkPaid;
        private ImageView img;

        public ViewHolder(View v, UpcomingAdapter ad) {
            super(v);
            this.adapter = ad;
            this.viewRoot = v;
            this.txtAmount = v.findViewById(R.id.main_item_txt_amount);
            this.txtName = v.findViewById(R.id.main_item_txt_name);
            this.txtPeriod = v.findViewById(R.id.main_item_txt_period);
            this.txtDate = v.findViewById(R.id.main_item_txt_date);
            this.chkPaid = v.findViewById(R.id.main_item_chk_paid);
            this.img = v.findViewById(R.id.main_item_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // content is the wrapper that onBindViewHolder set most recently, so the click reports
            // the row currently shown.
            this.adapter.act.onPaymentClick(this.content);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Rows that share a dateHeader value are grouped under one header.
        return this.dataset.get(position).dateHeader;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = mInflater.inflate(R.layout.header_date, parent, false);
        return new HeaderHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder viewholder, int position) {
        String headerId = String.valueOf(this.getHeaderId(position));
        // The header id's digits are read as the year in the first four and the month in the fifth
        // and sixth. The month number is passed to Converter.monthName and the year is added after
        // it as text.
        int month = Integer.parseInt(headerId.substring(4, 6), 10);
        viewholder.header.setText(Converter.monthName(month)
                + " " + headerId.substring(0, 4));
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView header;

        public HeaderHolder(View itemView) {
            super(itemView);
            // The cast requires the root view of header_date to be a TextView.
            header = (TextView) itemView;
        }
    }
}
