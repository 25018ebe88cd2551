/*
 * Shows a palette of colour strings as circles for the category editor, highlights the chosen one
 * and passes taps to an EditCategory host. Selecting a colour that is not in the palette inserts
 * it at the front, so a colour outside the palette can still be shown and highlighted.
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

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {
    public String[] dataset;
    public String selectedColor = "";
    private Context context;

    public ColorsAdapter(Context context) {
        this.context = context;
    }

    /**
     * dataset must already be set. A missing colour is prepended: with dataset [A, B] and color C
     * the result is [C, A, B], while a colour already present leaves the array unchanged.
     * notifyDataSetChanged then redraws every circle, which also clears the old highlight.
     */
    public void setSelectedColor(String color) {
        if(!Converter.contains(dataset, color)) {
            String[] newColors = new String[dataset.length + 1];
            System.arraycopy(dataset, 0, newColors, 1, dataset.length);
            newColors[0] = color;
            dataset = newColors;
        }
        selectedColor = color;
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
        String color = holder.content;

        // The match ignores case. Only the selected item gets an accent-tinted circle_white
        // background; the null background on the others clears any highlight left on a recycled
        // holder.
        if(color.equalsIgnoreCase(selectedColor)) {
            Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.circle_white));
            DrawableCompat.setTint(background.mutate(), ContextCompat.getColor(context, R.color.accent));
            BpApp.setBackground(holder.img, background);
        }
        else {
            BpApp.setBackground(holder.img, null);
        }
        holder.img.setImageResource(R.drawable.dot_white);
        // The colour itself is shown by filtering dot_white with the parsed value.
        holder.img.setColorFilter(Converter.parsedColor(color));
    }

    @Override
    public int getItemCount() {
        return dataset.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private ColorsAdapter adapter;
        public String content;
        public View viewRoot;
        private ImageView img;

        public ViewHolder(View v, ColorsAdapter adapter) {
            super(v);
            this.adapter = adapter;
            viewRoot = v;
            img = (ImageView) v.findViewById(R.id.circle_img);
            this.viewRoot.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps do nothing unless the host context is EditCategory.
            if (adapter.context instanceof EditCategory) {
                ((EditCategory)adapter.context).clickColor(content);
            }
        }
    }
}
