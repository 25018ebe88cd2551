/*
 * Reserves header space above each row that starts a new group and paints headers over the list on
 * every draw. getItemOffsets reserves the height, onDrawOver paints one header per group among the
 * visible rows, and both get header views from getHeader, which creates, binds, measures and lays
 * out one holder per header id. Cached holders are never rebound, so a header whose content or
 * size changes shows the change only after clearHeaderCache.
 */
package ru.alrolor.bp.listadapters;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Draws each group's header above the group's first row, and keeps the current group's header at
 * the top, pushed up by the next one. Header holders are cached by header id.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderAdapter adapter;
    /**
     * Keyed by header id, so all rows of one group share one measured header view.
     */
    private final HashMap<Long, RecyclerView.ViewHolder> headerCache = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    public void clearHeaderCache() {
        headerCache.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Only a group's first row gets a top offset, equal to the header's height, say 48 px;
        // other rows get none.
        if (position != RecyclerView.NO_POSITION && isFirstInGroup(position)) {
            outRect.top = getHeader(parent, position).itemView.getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // previousId starts at -1, but the i != 0 test below makes the first visible row draw its
        // header even when its id is -1.
        long previousId = -1;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            long id = adapter.getHeaderId(position);
            // A header is drawn for the first visible row and then only where the id differs from
            // the last row drawn for; rows without a position are skipped and leave previousId as
            // it was.
            if (i != 0 && id == previousId) {
                continue;
            }
            previousId = id;
            View header = getHeader(parent, position).itemView;
            // The header sits just above its row, clamped at 0: a row at y = 30 with a 48 px
            // header gives max(0, -18) = 0, so the top group's header sticks to the top.
            int top = Math.max(0, (int) child.getY() - header.getHeight());
            if (i == 0) {
                // The top header is pushed up by the first row of the next group.
                for (int j = 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && adapter.getHeaderId(nextPosition) != id) {
                        // With a 48 px header and the next group's first row at y = 80, that row's
                        // header spans 32 to 80, so the top header moves to 80 - 96 = -16 and its
                        // bottom meets it at 32, sliding it off as the list scrolls.
                        top = Math.min(top, (int) next.getY() - 2 * header.getHeight());
                        break;
                    }
                }
            }
            canvas.save();
            // The header is drawn at the row's left edge and the computed top, since its own
            // layout is at the origin.
            canvas.translate(child.getLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isFirstInGroup(int position) {
        // A row starts a group when it is first or the row before it has a different header id.
        return position == 0 || adapter.getHeaderId(position - 1) != adapter.getHeaderId(position);
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        long id = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headerCache.get(id);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            // Bound with the position that first asked for this id; later rows with the same id
            // reuse it as it is.
            adapter.onBindHeaderViewHolder(holder, position);
            View header = holder.itemView;
            // Width is fixed to the list's width and height left unspecified, so the header takes
            // its natural height; getChildMeasureSpec subtracts the list's padding and applies the
            // header's layout params, and layout at the origin leaves placement to the canvas
            // translation in onDrawOver.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            header.measure(ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headerCache.put(id, holder);
        }
        return holder;
    }
}
