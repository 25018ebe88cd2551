/*
 * Shows icon ids as circles for the category editor, highlights the one equal to selectedIcon and
 * passes taps to an EditCategory host. Unlike the colour palette, setting a selection never
 * changes the dataset.
 */
package ru.alrolor.bp.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;
import ru.alrolor.bp.activities.EditCategory;

public class IconsAdapter extends RecyclerView.Adapter<IconsAdapter.ViewHolder> {
    /**
     * Read by index and by length, so it must be set before the list is laid out.
     */
    public int[] dataset;
    /**
     * Starts at -1, so no cell is highlighted before setSelectedIcon is called unless dataset
     * holds -1.
     */
    public int selectedIcon = -1;
    private Context context;

    public IconsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Redraws the whole list, so the previous highlight is removed and the new one is drawn. An
     * icon not found in dataset leaves no cell highlighted.
     */
    public void setSelectedIcon(int icon) {
        selectedIcon = icon;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_circle, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.content = dataset[position];
        int icon = holder.content;

        if(icon == selectedIcon) {
            Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.circle_white));
            DrawableCompat.setTint(background.mutate(), ContextCompat.getColor(context, R.color.accent));
            BpApp.setBackground(holder.img, background);
        }
        else {
            // Clearing the background matters because holders are recycled and may still carry the
            // highlight of an earlier position.
            BpApp.setBackground(holder.img, null);
        }

        holder.img.setImageResource(Converter.catResId(icon));
        // Every icon uses the same secondary text colour; only the background shows the selection.
        holder.img.setColorFilter(ContextCompat.getColor(context, R.color.bp_text_secondary));
    }

    @Override
    public int getItemCount() {
        return dataset.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private IconsAdapter adapter;
        public int content;
        public View viewRoot;
        private ImageView img;

        public ViewHolder(View v, IconsAdapter adapter) {
            super(v);
            this.adapter = adapter;
            viewRoot = v;
            img = (ImageView) v.findViewById(R.id.circle_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapter.context instanceof EditCategory) {
                ((EditCategory)adapter.context).clickIcon(content);
            }
        }
    }
}
