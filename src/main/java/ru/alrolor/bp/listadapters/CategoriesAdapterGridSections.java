/*
 * Lays out income and expense categories in one grid, with a text header before each group.
 * setCategories flattens both arrays into a single CategoriesItem array, where a header entry has
 * only sectionName set and a category entry has only category set. getItemViewType reads that
 * difference, so creation and binding pick the matching holder. Category cells are drawn like the
 * plain category list and report taps to the hosting screen through the adapter's context.
 */
package ru.alrolor.bp.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.Categories;
import ru.alrolor.bp.activities.EditPayment;
import ru.alrolor.bp.data.Category;

public class CategoriesAdapterGridSections extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One slot of the flattened grid; exactly one field is set, depending on which constructor
     * built it, and a null category marks a header.
     */
    public static class CategoriesItem {
        public Category category;
        public String sectionName;

        public CategoriesItem(String sectionName) {
            this.sectionName = sectionName;
        }

        public CategoriesItem(Category category) {
            this.category = category;
        }
    }

    private CategoriesItem[] dataset;
    private Context context;

    public CategoriesAdapterGridSections(Context context) {
        this.context = context;
    }

    /**
     * Sizes the array as one header plus the items for each non-null group, then fills it in
     * order. For 2 income and 3 expense categories, len is 3 + 4 = 7: the income header sits at 0,
     * income at 1 and 2, the spent header at 3 and expenses at 4 to 6. An empty group still gets
     * its header, a null group is left out, and with both null the array is empty. No change
     * notification is sent here.
     */
    public void setCategories(Category[] income, Category[] expense) {
        int len = 0;
        if(income != null) len += 1 + income.length;
        if(expense != null) len += 1 + expense.length;
        dataset = new CategoriesItem[len];
        int i = 0;
        if(income != null) {
            dataset[i++] = new CategoriesItem(context.getResources().getString(R.string.stats_income));
            for(Category category : income) {
                dataset[i++] = new CategoriesItem(category);
            }
        }
        if(expense != null) {
            dataset[i++] = new CategoriesItem(context.getResources().getString(R.string.stats_spent));
            for(Category category : expense) {
                dataset[i++] = new CategoriesItem(category);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 0 is a category cell and any other value is a header, matching
        // getItemViewType.
        if(viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_grid, parent, false);
            return new ViewHolder(v, this);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_grid_section, parent, false);
            return new ViewHolderSection(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        if(getItemViewType(position) == 0) {
            ViewHolder holder = (ViewHolder)vh;
            holder.content = dataset[position].category;
            Category category = holder.content;

            holder.txtName.setText(category.name);
            // Same choice as the plain list: expense uses circle_white with a colour-tinted icon,
            // and income uses dot_white with a white icon. mutate() keeps the tint on this view's
            // own copy.
            Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, category.isExpense ? R.drawable.circle_white : R.drawable.dot_white));
            DrawableCompat.setTint(background.mutate(), category.parsedColor());
            BpApp.setBackground(holder.img, background);
            holder.img.setImageResource(Converter.catResId(category.icon));
            holder.img.setColorFilter(category.isExpense ? category.parsedColor() : Color.WHITE);
        }
        else {
            ViewHolderSection holder = (ViewHolderSection)vh;
            holder.txt.setText(dataset[position].sectionName);
        }
    }

    @Override
    public int getItemCount() {
        // dataset is only created by setCategories, so that must run before the list asks for its
        // size.
        return dataset.length;
    }

    @Override
    public int getItemViewType(int position) {
        return dataset[position].category == null ? 1 : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private CategoriesAdapterGridSections adapter;
        public Category content;
        public View viewRoot;
        private TextView txtName;
        private ImageView img;

        public ViewHolder(View v, CategoriesAdapterGridSections adapter) {
            super(v);
            this.adapter = adapter;
            viewRoot = v;
            txtName = (TextView) v.findViewById(R.id.category_txt_name);
            img = (ImageView) v.findViewById(R.id.category_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap is forwarded only to an EditPayment or Categories host; header cells have no
            // click listener at all.
            if(adapter.context instanceof EditPayment) {
                ((EditPayment)adapter.context).categorySelected(content);
            }
            else if(adapter.context instanceof Categories) {
                ((Categories)adapter.context).categorySelected(content);
            }
        }
    }

    public static class ViewHolderSection extends RecyclerView.ViewHolder {
        public TextView txt;

        public ViewHolderSection(View v) {
            super(v);
            // The section layout's root view is itself cast to TextView, so that layout must have
            // a TextView as its root.
            txt = (TextView) v;
        }
    }
}
