/*
 * Holds one ARGB int and paints the whole canvas with it. setColor invalidates the view, so the
 * new colour shows on the next draw; until it is called, the colour is 0, which is fully
 * transparent.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that fills itself with one colour: the old and new colours of the picker dialog and the
 * swatch of a colour row.
 */
public class ShowTimeColorPickerPanelView extends View {

    private int color;

    public ShowTimeColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }
}
