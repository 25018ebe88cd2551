/*
 * Shows an array of categories in a RecyclerView, as list rows or as grid cells depending on the
 * grid flag, and passes a tap on any cell back to the hosting screen. Each cell draws the category
 * icon on a tinted round background. The click handler reaches the host through the adapter's
 * context, so a tap does something only when that context is one of the two screens it checks for.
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

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {
    /**
     * Read by index and by length with no null check, so it must be set before the list is laid
     * out.
     */
    public Category[] dataset;
    private Context context;
    private boolean grid;

    public CategoriesAdapter(Context context, boolean grid) {
        this.context = context;
        this.grid = grid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(grid ? R.layout.item_category_grid : R.layout.item_category, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.content = dataset[position];
        Category category = holder.content;

        holder.txtName.setText(category.name);
        // Expense categories get the circle_white background with an icon tinted in the category
        // colour; other categories get the dot_white background with a white icon. mutate() gives
        // this view its own drawable state, so the tint does not spread to other users of the same
        // resource.
        Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, category.isExpense ? R.drawable.circle_white : R.drawable.dot_white));
        DrawableCompat.setTint(background.mutate(), category.parsedColor());
        BpApp.setBackground(holder.img, background);
        holder.img.setImageResource(Converter.catResId(category.icon));
        holder.img.setColorFilter(category.isExpense ? category.parsedColor() : Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return dataset.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private CategoriesAdapter adapter;
        public Category content;
        public View viewRoot;
        private TextView txtName;
        private ImageView img;

        public ViewHolder(View v, CategoriesAdapter adapter) {
            super(v);
            this.adapter = adapter;
            viewRoot = v;
            txtName = (TextView) v.findViewById(R.id.category_txt_name);
            img = (ImageView) v.findViewById(R.id.category_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only an EditPayment or Categories host receives the tapped category; under any other
            // context the tap is ignored.
            if(adapter.context instanceof EditPayment) {
                ((EditPayment)adapter.context).categorySelected(content);
            }
            else if(adapter.context instanceof Categories) {
                ((Categories)adapter.context).categorySelected(content);
            }
        }
    }
}
