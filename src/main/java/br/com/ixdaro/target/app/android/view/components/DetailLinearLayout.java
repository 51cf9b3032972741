/*
 * Positions this layout horizontally as a fraction of the screen width in pixels, converting
 * fractions to and from absolute x; every setX call adds the device density factor as an offset.
 */
package br.com.ixdaro.target.app.android.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import br.com.ixdaro.target.app.android.storage.DeviceUtil;

public class DetailLinearLayout extends LinearLayout {
	Context context;

    public DetailLinearLayout(Context context) {
    	super(context);
        this.context = context;
    }

    public DetailLinearLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
    }

    public DetailLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.context = context;
    }

    @Override
	public void setX(float x) {
		// Each position set here, including those from setXFraction, ends up shifted right by the
		// density factor.
		super.setX(x + DeviceUtil.getDensityFactor(context)); 
	}
    
    public float getXFraction() {
        double width = (double) context.getResources().getDisplayMetrics().widthPixels;
        // A zero width yields 0 instead of dividing by zero; getX includes the density offset.
        return (width == 0) ? 0 : getX() / (float) width;
    }

    public void setXFraction(float fraction) {
        double width = (double) context.getResources().getDisplayMetrics().widthPixels;
        // Example: fraction 0.5 on a 1080-pixel-wide screen calls setX(540), which then adds the
        // density offset.
        setX( (float) ( (width > 0) ? (fraction * width) : 0 ) );
    }
}
