package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep its drawable's proportions, optionally capped by an ancestor
 * view chosen by ID and scaled by width and height ratios.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	
	private final boolean adjustHeight;
	
	private final int anchorViewId;
	
	private final double widthRatio;
	
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// bit 1 adjusts the width, bit 2 adjusts the height
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		
		// -1 means no anchor; onMeasure skips the ancestor search in that case.
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_anchorView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
		
        // The TypedArray must be recycled once all values are read; reading from it after this
        // point is not allowed.
        a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
        
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        
        // Content area: the spec size minus padding. Under UNSPECIFIED the size may be 0, so the
        // scaled results below can come out as padding only.
        double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // if the aspect ratio anchor's view ID has been set
        // look for its layout params and use them to constrain
        // the maximum image width and maximum image height
        if (anchorViewId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
        	double maxWidth, maxHeight;
        	
        	ViewParent parent = getParent();
	        // Walks up the parents until the anchor ID matches or a non-View parent (the view
	        // root) is reached; if there's no match nothing is capped.
	        while (true)
	        {
	            if (parent == null || !(parent instanceof View))
	                break;
	
	            View view = (View)parent;
	            if (view.getId() == anchorViewId)
	            {
	                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
	                if (layoutParams != null)
	                {
	                	// A fixed layout size wins over the measured size. Example: anchor 400 px
	                	// wide, ratio 0.5, padding 20 gives a cap of 180.
	                	maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - hPadding;
	                	maxHeight = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - vPadding;
	        			
        				// A cap of zero or less, such as an unmeasured anchor, is ignored instead
        				// of shrinking the view to nothing.
        				if (maxWidth > 0 && width > maxWidth)
        					width = maxWidth;
        				if (maxHeight > 0 && height > maxHeight)
        					height = maxHeight;
	                }
	                break;
	            }
	
	            parent = view.getParent();
	        }
        }
		
		Drawable d = getDrawable();
        if (d != null)
        {
        	/*
	            If we have a drawable, then let's start with its intrinsic
	            dimensions to calculate the ratio.
	        */
        	
        	if (adjustWidth && adjustHeight)
        	{
        		double widthImageRatio;
        		{
        			double intrinsicWidth = d.getIntrinsicWidth();
                    double intrinsicHeight = d.getIntrinsicHeight();

                    // Zero or negative intrinsic sizes (for example colour drawables) can't give a
                    // ratio, so measuring falls back to the default.
                    if (intrinsicWidth > 0 && intrinsicHeight > 0)
                    {
                        // largest scale at which the image fits both dimensions
                        widthImageRatio = Math.min(
                        	Math.abs(width / intrinsicWidth), 
                        	Math.abs(height / intrinsicHeight));
                    }
                    else
                    {
                        // intrinsic dimensions not defined, abort!
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
        		}
        		
        		// scale each image dimension by the computed ratio and add padding dimensions
        		super.onMeasure(
	    			MeasureSpec.makeMeasureSpec(
    					hPadding + (int)(d.getIntrinsicWidth() * widthImageRatio + 0.5), 
	    				MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(
						vPadding + (int)(d.getIntrinsicHeight() * widthImageRatio + 0.5), 
	    				MeasureSpec.EXACTLY));
        	}
        	else if (adjustWidth)
        	{
        		double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // Only the width is a divisor here, so a zero intrinsic height just yields zero
                // height.
                if (intrinsicWidth <= 0.)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    /** 
                     * Resize this aspect ratio view so its visible area has
                     * the same ratio as the intrinsic dimensions of the bitmap.
                     * We do this by scaling the current view width to the width
                     * of the intrinsic bitmap and multiplying by the intrinsic
                     * bitmap ratio. */
                    double scaledHeight = (width * intrinsicHeight) / intrinsicWidth;
                    // Example: width 300, image 100x50 gives height 150 plus vertical padding; the
                    // width spec passes through unchanged.
                    int measureHeight = vPadding + (int)(scaledHeight + 0.5);
                    
                    // set the measured dimensions using our calculated height
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
                }
        	}
        	else if (adjustHeight)
        	{
        		double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // Only the height is a divisor here; a zero intrinsic width yields zero width.
                if (intrinsicHeight <= 0.)
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    /** 
                     * Resize this aspect ratio view so its visible area has
                     * the same ratio as the intrinsic dimensions of the bitmap.
                     * We do this by scaling the current view height to the height
                     * of the intrinsic bitmap and multiplying by the intrinsic
                     * bitmap ratio. */
                    double scaledWidth = (height * intrinsicWidth) / intrinsicHeight;
                    int measureWidth = hPadding + (int)(scaledWidth + 0.5);
                    
                    // set the measured dimensions using our calculated width
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
        	}
        	else
        	{
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
        else
        {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
