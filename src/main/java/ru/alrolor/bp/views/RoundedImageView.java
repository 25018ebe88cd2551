/*
 * Clips each drawn frame of this image view to the largest circle centred in the view, then lets
 * the normal image drawing run inside that clip.
 */
package ru.alrolor.bp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** An ImageView clipped to a circle, over its rounded background. */
public class RoundedImageView extends AppCompatImageView {
    /**
     * Kept and reset on every draw rather than built once, because the view size can change
     * between draws.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The radius is half the shorter side, so a 200 by 100 view gets centre (100, 50) and
        // radius 50, touching the top and bottom edges.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        // The clip has to be set before the image is drawn, or the corners would show.
        super.onDraw(canvas);
    }
}
