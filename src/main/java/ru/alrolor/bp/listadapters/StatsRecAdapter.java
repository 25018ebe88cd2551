/*
 * Builds a twelve-row summary of income, spending and net totals for a date range, shown as plain
 * totals, weekly averages and monthly averages. load reads the main accounts' payments from the
 * database and skips transfers; unless withSingle is set it also skips payments whose period is
 * below 2. It converts each remaining payment's amount in the range to the settings currency,
 * splits the results into income and spending sums, and turns them into formatted StatsItem rows.
 * getItemViewType assumes the fixed row order that load builds, so the two must change together.
 * onCreateViewHolder and onBindViewHolder pick the separator or item holder from that type.
 */
package ru.alrolor.bp.listadapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.TimeCounter;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Payment;

/**
 * Recycler view adapter for Statistics tab activity
 *
 */
public class StatsRecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These range bounds and options are static, so every instance shares them and each load call
     * overwrites them.
     */
    private static int mindate;
    private static int maxdate;
    private static int weekday;
    private static boolean single;

    /**
     * These are the only two values getItemViewType returns. Any other type makes
     * onCreateViewHolder throw.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Starts empty, so the list shows no rows until load runs. load replaces the whole list rather
     * than changing it in place.
     */
    private ArrayList<StatsItem> mData = new ArrayList<>();

    public StatsRecAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vr;
        switch (viewType){
            case TYPE_ITEM:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_stats, parent, false);
                vr = new ViewHolderItem(v);
                break;
            case TYPE_SEPARATOR:
                View v2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_stats_sep, parent, false);
                vr = new ViewHolderSeparator(v2);
                break;
            default:
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }
        return vr;
    }

    private StatsItem getItem(int position) {
        return mData.get(position);
    }


    /**
     * Rebuilds the list as exactly twelve rows: three groups (total, weekly average, monthly
     * average), each a separator followed by income, spent and total.
     */
    public void load(int fromDate, int toDate, int fromWeekday, boolean withSingle) {
        mindate = fromDate;
        maxdate = toDate;
        weekday = fromWeekday;
        single = withSingle;
        // A fresh list is built here, so nothing from an earlier load remains.
        mData = new ArrayList<>();
        Payment[] pmts;
        // The database is opened only long enough to read the payment array and is closed before
        // any sums are computed.
        DBA db = new DBA(BpApp.getContext()); /* open DB */
        db.open();
        // A reversed range reads no payments, so every sum stays zero.
        if (maxdate >= mindate) {
            pmts = db.getPaymentsForAccounts(BpApp.getSettings().MainAccounts);
        } else {
            pmts = new Payment[0];
        }
        db.close();

        // These counts are the divisors for the weekly and monthly averages below. For example,
        // 700 of income over a range with 7 matching weekdays gives a weekly income of 100.
        long weekdayCount = TimeCounter.countWeekday(mindate, maxdate, weekday);
        long monthCount = TimeCounter.countMonths(mindate, maxdate);
        final String target_currency = BpApp.getSettings().getCurrency();
        double tmpSum;
        double inSum = 0;
        double outSum = 0;
        double dblRate;
        for (int iIndex = 0; iIndex < pmts.length; iIndex++) {
            // When withSingle is false, payments with period 0 or 1 add nothing to any sum.
            if (pmts[iIndex].categoryId != -2 && (single || pmts[iIndex].period >= 2)) {
                //exclude transfers between accounts
                dblRate = BalanceCounter.rate(pmts[iIndex].currency, target_currency);
                // The sign of the converted amount picks the bucket, and zero counts as income.
                // Spending is kept as a positive amount: a tmpSum of -30 adds 30 to outSum.
                if ((tmpSum = dblRate * BalanceCounter.countPayment(pmts[iIndex], mindate, maxdate)) >= 0) {
                    inSum += tmpSum;
                } else {
                    outSum -= tmpSum;
                }

            }
        }
        // Net result. Income 100 and spending 30 give 70, and it can be negative.
        double totalSum = inSum - outSum;
        Resources res = BpApp.getContext().getResources();
        // Separator rows have an empty amount. ViewHolderSeparator reads only the label, so their
        // kind value is never used.
        StatsItem groupIn = new StatsItem(true, res.getString(R.string.stats_total), "", 0);
        StatsItem weekIn = new StatsItem(true, res.getString(R.string.stats_avg_week), "", 0);
        StatsItem monthIn = new StatsItem(true, res.getString(R.string.stats_avg_month), "", 0);
        // The last argument, 0, 1 or 2, is the index of the icon that ViewHolderItem shows for the
        // row.
        StatsItem inTotal = new StatsItem(false, res.getString(R.string.stats_income),
                BpApp.formatCurrency(inSum, target_currency, true), 0);
        StatsItem outTotal = new StatsItem(false, res.getString(R.string.stats_spent),
                BpApp.formatCurrency(outSum, target_currency, true), 1);
        StatsItem sumTotal = new StatsItem(false, res.getString(R.string.stats_total),
                BpApp.formatCurrency(totalSum, target_currency, true), 2);
        StatsItem inWeek = new StatsItem(false, res.getString(R.string.stats_income),
                BpApp.formatCurrency(inSum / weekdayCount, target_currency, true), 0);
        StatsItem outWeek = new StatsItem(false, res.getString(R.string.stats_spent),
                BpApp.formatCurrency(outSum / weekdayCount, target_currency, true), 1);
        StatsItem sumWeek = new StatsItem(false, res.getString(R.string.stats_total),
                BpApp.formatCurrency(totalSum / weekdayCount, target_currency, true), 2);
        StatsItem inMonth = new StatsItem(false, res.getString(R.string.stats_income),
                BpApp.formatCurrency(inSum / monthCount, target_currency, true), 0);
        StatsItem outMonth = new StatsItem(false, res.getString(R.string.stats_spent),
                BpApp.formatCurrency(outSum / monthCount, target_currency, true), 1);
        StatsItem sumMonth = new StatsItem(false, res.getString(R.string.stats_total),
                BpApp.formatCurrency(totalSum / monthCount, target_currency, true), 2);
        // Rows are added in this order so that the separators fall at positions 0, 4 and 8, the
        // positions getItemViewType treats as separators.
        mData.add(groupIn);
        mData.add(inTotal);
        mData.add(outTotal);
        mData.add(sumTotal);
        mData.add(weekIn);
        mData.add(inWeek);
        mData.add(outWeek);
        mData.add(sumWeek);
        mData.add(monthIn);
        mData.add(inMonth);
        mData.add(outMonth);
        mData.add(sumMonth);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when mData is null, so the view asks for no rows.
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        final StatsItem item = getItem(position);
        // The holder's class comes from onCreateViewHolder, which used getItemViewType for this
        // same position, so a separator position always gets a ViewHolderSeparator.
        if (holder instanceof ViewHolderItem) {
            ViewHolderItem vi = (ViewHolderItem) holder;
            vi.bindView(item);
        } else {
            ViewHolderSeparator vi = (ViewHolderSeparator) holder;
            vi.bindView(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each group takes four rows, a separator and three amounts, so separators sit at every
        // fourth position starting from 0.
        if (position!= 0 && position != 4 && position != 8) {
            return TYPE_ITEM;
        } else {
            return TYPE_SEPARATOR;
        }
    }

    /**
     * Struct for ViewHolder, that represents one piece of data
     */
    public static class StatsItem {
        public String label;
        public String amount;
        //0 - plus, 1 - minus, 2 - plus/minus
        public int kind;
        public boolean separator;

        public StatsItem(boolean separator, String label, String amount, int kind) {
            this.separator = separator;
            this.label = label;
            this.amount = amount;
            this.kind = kind;
        }
    }


    /**
     * Viewholder for a particular data entry
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        private TextView txtLabel;
        private TextView txtAmount;
        /**
         * Indexed by StatsItem.kind, so kind must be 0, 1 or 2.
         */
        private ImageView[] img;

        public ViewHolderItem(View v) {
            super(v);
            this.txtLabel = v.findViewById(R.id.stats_item_left);
            this.txtAmount = v.findViewById(R.id.stats_item_amount);
            this.img = new ImageView[]{v.findViewById(R.id.stats_icon1), 
                                    v.findViewById(R.id.stats_icon2), 
                                    v.findViewById(R.id.stats_icon3)};
        }

        public void bindView(StatsItem d) {
            this.txtLabel.setText(d.label);
            this.txtAmount.setText(d.amount);
            // Recycled holders keep the visibility of whatever row they showed before. All three
            // icons are hidden first, then only the one for this row is shown.
            for (int i = 0; i < 3; i++) {
                this.img[i].setVisibility(View.GONE);
            }
            this.img[d.kind].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Viewholder for division line with text only
     */
    public static class ViewHolderSeparator extends RecyclerView.ViewHolder {

        private TextView txtLabel;

        public ViewHolderSeparator(View v) {
            super(v);
            this.txtLabel = v.findViewById(R.id.stats_item_sep_txt);
        }

        public void bindView(StatsItem d) {
            // Separators show only their group label; their amount string is empty and is not
            // displayed.
            this.txtLabel.setText(d.label);
        }
    }
}
