/*
 * Shows a color picker in a dialog together with two panels: one fixed to the starting color and
 * one that follows the picker. The constructor inflates the layout and wires the listeners in one
 * step. After that, each change from the picker updates the new-color panel and is passed on to a
 * ColorSelectionListener if one is set. getColor reads the picker directly. Both colors survive a
 * save and restore of instance state under two fixed bundle keys.
 */
package wan.util.showtime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public abstract class ColorPickerDialog extends Dialog
	implements ShowTimeColorPickerView.OnColorChangedListener, View.OnClickListener {       

    private ShowTimeColorPickerView colorPicker;
    
    private ShowTimeColorPickerPanelView oldColorPanel;
    
    private ShowTimeColorPickerPanelView newColorPanel;
    
    private ColorSelectionListener listener;
    
    private Button okButton;
    
    private Button cancelButton;
    
    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        
        init(initialColor);
    }
    
    
    
    /**
     * Receives each color the picker reports while the user drags, not only the final choice.
     */
    public interface ColorSelectionListener
    {
        void onColorSelected(int color);
    }

    private void init(int color) {
        // Asks for a 32-bit RGBA window surface before the layout is inflated and set as content.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
	    initViews(color);
    }
    
    private void initViews(int color)
    {
	     LayoutInflater inflater = (LayoutInflater) getContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     View layout = inflater.inflate(R.layout.showtime_color_picker, null);
	     setContentView(layout);     

	     colorPicker = layout.findViewById(R.id.color_picker_view);
	     oldColorPanel = layout.findViewById(R.id.old_color_panel);
	     newColorPanel = layout.findViewById(R.id.new_color_panel);
	     
	     okButton = layout.findViewById(R.id.buttonOK);
	     cancelButton = layout.findViewById(R.id.buttonCancel);
	     

	     ((LinearLayout) oldColorPanel.getParent()).setPadding(
	                  Math.round(colorPicker.getDrawingOffset()), 
	                  0, 
	                  Math.round(colorPicker.getDrawingOffset()), 
	                  0);
	     // Both panels and both buttons send their clicks to this dialog's single onClick handler.
	     oldColorPanel.setOnClickListener(this);
	     newColorPanel.setOnClickListener(this);
	     okButton.setOnClickListener(this);
	     cancelButton.setOnClickListener(this);
	     colorPicker.setOnColorChangedListener(this);
	     // The old panel keeps the starting color for comparison, and the picker starts at that
	     // same value.
	     oldColorPanel.setColor(color);
	     colorPicker.setColor(color, true); 
    }
           
    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        
        if(listener != null) {
            listener.onColorSelected(color);
        }
    }
    
    public int getColor() {
        return colorPicker.getColor();
    }
    
    public void setAlphaSliderVisible(boolean visible) {
        colorPicker.setAlphaSliderVisible(visible);
    }
    
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved current color goes back into the picker rather than straight into the
        // new-color panel.
        oldColorPanel.setColor(savedInstanceState.getInt("picker_prev_color"));
        colorPicker.setColor(savedInstanceState.getInt("picker_cur_color"), true);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState(); 
        
        // Save previous and current colors.
        state.putInt("picker_prev_color", oldColorPanel.getColor());
        // The current color comes from the new-color panel, which onColorChanged keeps equal to
        // the picker's last reported color.
        state.putInt("picker_cur_color", newColorPanel.getColor());
        
        return state;
    }


}
