/*
 * A TextView that can draw an outline behind its text and can show the text turned a quarter turn.
 * Outline settings come from XML attributes or setters, and rotation is set through setters. When
 * rotated, onMeasure swaps the measured sides and onDraw turns the canvas, then draws the outline
 * layout followed by the normal layout itself. When not rotated, onDraw draws the outline and then
 * lets TextView draw the fill on top of it.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ShowTimeTextView extends TextView {	
	
    private boolean textStroke = false; 
	private float textStrokeWidth = 0.0f; 
	/**
	 * Reused on every draw; its size, typeface, flags and color are copied from the view each
	 * time, so later text changes also reach the outline.
	 */
	private TextPaint strokePaint = new TextPaint();
    private StaticLayout staticLayout;
    /**
     * 0 means no rotation, 1 means turned 90 degrees clockwise (reading downward), and 2 means
     * turned -90 degrees (reading upward).
     */
    int rotation = 0;
    private int strokeColor;

	public ShowTimeTextView(Context context) {
		super(context);
		adjustGravity(context);
	}

	public ShowTimeTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
       	readAttributes(context, attrs);
	}

	public ShowTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs,defStyleAttr);
       	readAttributes(context, attrs);
	}
	
	private void adjustGravity(Context context) {
		if(rotation==0)
			return;
		int gravity = getGravity();
		
		// Keeps the horizontal gravity bits. For example, BOTTOM|CENTER_HORIZONTAL becomes
		// TOP|CENTER_HORIZONTAL with rotation 2, and any other vertical gravity gives rotation 1.
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// Move bottom-aligned text to the top and rotate upward
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotation = 2;
		} else {
			rotation = 1;
		}		
	}

    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults are no outline, width 0 and white; the TypedArray must be recycled once the
        // values have been read.
        TypedArray stroke = context.obtainStyledAttributes(attrs,R.styleable.ShowTimeTextView);
        textStroke = stroke.getBoolean(R.styleable.ShowTimeTextView_textStroke,false); 
		textStrokeWidth = stroke.getFloat(R.styleable.ShowTimeTextView_textStrokeWidth,0.0f); 
	    strokeColor = stroke.getColor(R.styleable.ShowTimeTextView_textStrokeColor, Color.WHITE);
		stroke.recycle();
		// Set rotation
		if(rotation==0)
			return;
		// Try to adjust the gravity
		int gravity = getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// Reset everything to upward
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			rotation = 2;
		} else {
			rotation = 1;			
		}		
	}
    
	public void setRotationUpward() {
		rotation = 2;
	}
	public void setRotationNone() {
		rotation = 0;
	}
	public void setRotationDownward() {
		rotation = 1;
	}
	
	public boolean getTextStroke() { 
		return textStroke; 
	} 

	public float getTextStrokeWidth() { 
		return textStrokeWidth; 
	} 
	
	public int getTextStrokeColor() {
		return strokeColor;
	}
       
	@Override
	protected void onDraw(Canvas canvas) {				
		
		if(rotation!=0) {
			// Sync the paint with the current text color and drawable state
			TextPaint paint = getPaint();
			// super.onDraw, which normally sets the paint's color and drawable state, is skipped
			// when rotated, so both are set here.
			paint.setColor(getCurrentTextColor());
			paint.drawableState = getDrawableState();			
		}

	    //Initalize the paint and staticlayout objects 		
		if (textStroke) { 	              
			
			if(strokePaint == null)
				strokePaint = new TextPaint();
	
			strokePaint.setTextSize(getTextSize());
			strokePaint.setTypeface(getTypeface());
			strokePaint.setFlags(getPaintFlags());
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(textStrokeWidth);
							
			Layout.Alignment alignment;
			// The horizontal part of the gravity, with start and end resolved, aligns the outline
			// as the text is aligned.
			int gravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
			// LEFT maps to ALIGN_NORMAL and RIGHT to ALIGN_OPPOSITE; every other horizontal
			// gravity, including center, is drawn centered.
			if (gravity == Gravity.LEFT) {
				alignment = Layout.Alignment.ALIGN_NORMAL;
			} else if (gravity == Gravity.RIGHT) {
				alignment = Layout.Alignment.ALIGN_OPPOSITE;
			} else {
				alignment = Layout.Alignment.ALIGN_CENTER;
			}
			if(rotation!=0) {
				// After rotation the view's height is the length each line runs along, so the
				// outline wraps at that height.
				staticLayout = new StaticLayout(getText(), strokePaint, getHeight(),
			    		alignment, 1.0f, 0.0f, true); 
			} else {
				// Unrotated, the outline wraps at the same width TextView gives its own text,
				// which is the width minus the compound padding on both sides.
				staticLayout = new StaticLayout(getText(), strokePaint, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(),
			    		alignment, 1.0f, 0.0f, true); 				
			}
		} 
		
		//Draw Canvas 
		canvas.save();
		if(rotation!=0) {
			if (rotation==1) {
				// Moving the origin to the right edge before turning 90 degrees keeps the turned
				// text inside the view. The upward case moves it to the bottom edge before turning
				// -90 degrees.
				canvas.translate(getWidth(), 0);
				canvas.rotate(90);
			} else {
				canvas.translate(0, getHeight());
				canvas.rotate(-90);
			}
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
			// The outline is drawn first so the fill from getLayout lands on top of it.
			if (textStroke)
				staticLayout.draw(canvas);
			getLayout().draw(canvas);			
		}
	    if (rotation==0 && textStroke)  { 
	    	// Placed where TextView draws the text: inside the padding and compound drawables.
	    	canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
	    	staticLayout.draw(canvas);                          
	    } 

		canvas.restore();
		
		// Rotated text has already been drawn in full, so TextView's own drawing runs only when
		// unrotated, after restore, on top of the outline.
		if(rotation==0)
			super.onDraw(canvas);
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        if(rotation!=0) {
        	// Measures with the specs swapped and then swaps the result back. For example, text
        	// that measures 200 by 40 unrotated takes 40 by 200.
        	super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        	setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public void setTextStroke(boolean stroke) { 
		textStroke = stroke; 
	}	
	
	public void setTextStrokeColor(int color) {
		strokeColor = color;
	}

	/**
	 * The int is widened to float. None of the setters request a redraw, so a change appears on
	 * the next draw.
	 */
	public void setTextStrokeWidth(int width) {
		textStrokeWidth = width;
	}

}
