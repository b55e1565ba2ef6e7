/*
 * Keeps the colour as HSV floats plus a separate alpha int, with the packed ARGB int in color
 * derived from them. A touch edits hsv or alpha and rebuilds color through changeColor, while
 * setColor goes the other way and splits an int into both. The rectangles are recomputed from the
 * view size before every draw and every touch, so drawing and hit-testing always agree. The
 * listener hears each change a touch makes, and any setColor that asks for a callback.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation (left to right) and value (top to bottom) square, a hue bar beside
 * it (360 at the top, 0 at the bottom) and, while shown, an alpha bar below (transparent at the
 * left). A touch or drag that starts in one of them sets that part of the colour.
 */
public class ShowTimeColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Pixel sizes taken from the density: 10 dp of padding, a 10 dp gap between parts and a bar
     * thickness of 30 dp.
     */
    private final float offset, spacing, barSize;

    /**
     * hsv[0] is the hue from 0 to 360, and hsv[1] and hsv[2] are the saturation and value from 0
     * to 1. They are kept apart from color, so dragging the value down to black and back up keeps
     * the chosen hue, which converting black back from an int would lose.
     */
    private final float[] hsv = new float[3];

    /**
     * alpha runs from 0 to 255; color stays 0 until setColor or a touch sets it.
     */
    private int alpha = 0xFF, color;

    private boolean alphaSliderVisible;

    private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();

    /**
     * The part that a press started in, or null. A drag keeps editing that part even after the
     * finger leaves it.
     */
    private RectF touchedRect;

    private final Paint paint = new Paint(), markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnColorChangedListener listener;

    public ShowTimeColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        offset = 10 * density;
        spacing = 10 * density;
        barSize = 30 * density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.GRAY);
    }

    /** The padding around the square and the bars. */
    public float getDrawingOffset() {
        return offset;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color, boolean callback) {
        // Alpha is read on its own, because colorToHSV ignores it.
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        // The int is stored exactly as given, not rebuilt from hsv, so setColor does not shift the
        // colour by rounding.
        changeColor(color, callback);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    private void changeColor(int newColor, boolean callback) {
        color = newColor;
        invalidate();
        // With callback false, a caller can set the colour without its own listener firing back at
        // it.
        if (callback && listener != null) listener.onColorChanged(newColor);
    }

    private float alphaBarHeight() {
        // This is the height the alpha bar adds below the square, or 0 while it is hidden.
        // onMeasure and layoutRects both use it, so toggling the bar needs the requestLayout in
        // setAlphaSliderVisible.
        return alphaSliderVisible ? spacing + barSize : 0;
    }

    private void layoutRects() {
        // The square's side is the smaller of the width left after the padding, the gap and the
        // hue bar, and the height left after the padding and the alpha strip. Example at density 1
        // in a 300 by 280 view with no alpha bar: min(300 - 20 - 10 - 30, 280 - 20) = min(240,
        // 260) = 240.
        float side = Math.min(getWidth() - 2 * offset - spacing - barSize,
                getHeight() - 2 * offset - alphaBarHeight());
        svRect.set(offset, offset, offset + side, offset + side);
        hueRect.set(svRect.right + spacing, offset, svRect.right + spacing + barSize, svRect.bottom);
        // The alpha bar runs from the square's left edge to the hue bar's right edge, a gap below
        // the square.
        alphaRect.set(offset, svRect.bottom + spacing, hueRect.right, svRect.bottom + spacing + barSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for two paddings, one gap and seven bar widths, which is 300 px at density 1, and
        // lets the parent's spec adjust that.
        int width = resolveSize(Math.round(2 * offset + spacing + 7 * barSize), widthMeasureSpec);
        // The square takes the width that the hue bar leaves.
        int height = Math.round(width - spacing - barSize + alphaBarHeight());
        // Example at density 1 with the alpha bar shown: a width of 300 gives a height of 300 - 10
        // - 30 + 40 = 300, which leaves a 240 px square either way.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutRects();
        // The square is a vertical white-to-black gradient multiplied by a horizontal gradient
        // from white to the pure hue. Each point therefore shows its value times its saturation
        // blend, which matches where the marker below is placed.
        Shader valueShader = new LinearGradient(0, svRect.top, 0, svRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturationShader = new LinearGradient(svRect.left, 0, svRect.right, 0,
                Color.WHITE, Color.HSVToColor(new float[] { hsv[0], 1f, 1f }), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);
        // The marker ring has radius offset / 2. Its x grows with saturation and its y with 1 -
        // value, so full value sits at the top.
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1 - hsv[2]) * svRect.height(),
                offset / 2, markerPaint);

        int[] hues = new int[7];
        // Seven stops at hues 360, 300 and so on down to 0, where i = 0 gives 360 % 360 = 0. The
        // bar therefore starts and ends on red and runs from 360 at the top down to 0 at the
        // bottom.
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { (360 - 60 * i) % 360, 1f, 1f });
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        // Example: hue 90 on a 240 px bar sits at top + (1 - 0.25) * 240 = top + 180.
        float hueY = hueRect.top + (1 - hsv[0] / 360f) * hueRect.height();
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, markerPaint);

        if (alphaSliderVisible) {
            // The alpha bar shows the current RGB fading from alpha 0 at the left to 255 at the
            // right.
            int rgb = color & 0xFFFFFF;
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    rgb, rgb | 0xFF000000, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            // Example: alpha 128 on a 280 px bar sits at left + 128 / 255 * 280, about left +
            // 140.5.
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawLine(alphaX, alphaRect.top, alphaX, alphaRect.bottom, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout is recomputed here as well, so hit-testing uses the same rectangles as the
        // view's current size.
        layoutRects();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The parts are tested in the order square, hue bar, alpha bar. The alpha bar counts
            // only while it is shown, because its rectangle is laid out even when it is hidden.
            touchedRect = svRect.contains(x, y) ? svRect : hueRect.contains(x, y) ? hueRect
                    : alphaSliderVisible && alphaRect.contains(x, y) ? alphaRect : null;
            // A press is a move to the pressed point.
        case MotionEvent.ACTION_MOVE:
            // A press outside every part returns false, so the view is not sent the rest of that
            // gesture.
            if (touchedRect == null) return false;
            // A drag that leaves the square or bar it started in stays at that edge.
            float fx = Math.max(0f, Math.min(1f, (x - touchedRect.left) / touchedRect.width()));
            float fy = Math.max(0f, Math.min(1f, (y - touchedRect.top) / touchedRect.height()));
            if (touchedRect == svRect) {
                hsv[1] = fx;
                hsv[2] = 1 - fy;
            } else if (touchedRect == hueRect) {
                // fy 0 at the top gives hue 360 and fy 1 at the bottom gives 0, which is the
                // inverse of the marker formula in onDraw.
                hsv[0] = (1 - fy) * 360;
            } else {
                // Example: fx 0.5 gives alpha round(127.5) = 128.
                alpha = Math.round(fx * 255);
            }
            // color is rebuilt from hsv and alpha on every touch, so a value set by setColor is
            // replaced by its HSV round trip once the user drags.
            changeColor(Color.HSVToColor(alpha, hsv), true);
            return true;
        }
        // Up, cancel and any other action go to View's default handling.
        return super.onTouchEvent(event);
    }
}
