/*
 * Shows one ImageView per page in a horizontal row, each taking its background from a layer of a
 * LayerDrawable: layer 0 for pages not yet reached, layer 1 for the current page, and layer 2
 * (when present) for pages already visited. setTotalPages adds or removes children to match the
 * count, then reapplies the current page. setCurrentPage clamps its input, advances the visited
 * high-water mark and repaints every child. The drawable comes from styled attributes, otherwise
 * from a default resource or from the two setters, which take effect on the next repaint.
 */
package com.galravo.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravo.R;

public class PageIndicator extends LinearLayout {
	
	private int mTotalPages = 0;
	private int mCurrentPage = 0;
	/**
	 * The highest page index reached so far. It only decreases when clamped to a smaller page
	 * count.
	 */
	private int mVisited = 0;
	private LayerDrawable mIndicatorDrawable = null;
	/**
	 * Margin in pixels on each side of every indicator: 5 unless the itemMerging attribute
	 * supplies another value.
	 */
	private int mItemMerging = 5;

	/**
	 * Instantiates a new page indicator.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the default style
	 */
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init(context, attrs);
	}
	
	private void _init(Context context, AttributeSet attrs) {
		if(attrs!=null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, 
					R.style.PageIndicatorDefaultTheme, 0);
			try {
				mIndicatorDrawable = (LayerDrawable) a.getDrawable(R.styleable.PageIndicator_indicator);
				// getDimension returns pixels, rounded here to an int; the current value serves as
				// the fallback when the attribute is absent.
				mItemMerging = Math.round(a.getDimension(R.styleable.PageIndicator_itemMerging, mItemMerging));
			} finally {
				a.recycle();
			}
		}
		if(mIndicatorDrawable == null) {
			// Used when there are no attributes or the indicator attribute is missing, so
			// mIndicatorDrawable is non-null after construction.
			mIndicatorDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.default_page_indecator);
		}
	}
	
    public PageIndicator(Context context)
    {
        this(context, null);
		_init(context, null);
    }

	public PageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * Children are not repainted here; the new drawable shows on the next setCurrentPage or
	 * setTotalPages.
	 */
	public void setPageIndicatorDrawable(LayerDrawable indicatorDrawable) {
		mIndicatorDrawable = indicatorDrawable;
	}

	/**
	 * Adding custom drawable description
	 * defaultDrawable - for nonVisited Items
	 * activeDrawable - for current active item
	 * visitedDrawableable - for already visited items
	 *
	 * @param defaultDrawable the default drawable
	 * @param activeDrawable the active drawable
	 * @param visitedDrawableable the visited drawableable
	 */
	public void setPageIndicatorStatesDrawable(final int defaultDrawable, final int activeDrawable, final int visitedDrawableable){
		// Passing -1 as the visited drawable reuses the default one, so visited pages look like
		// unvisited ones. The layer order (default, active, visited) matches the indices read in
		// setCurrentPage.
		int third = visitedDrawableable == -1 ? defaultDrawable: visitedDrawableable;
		mIndicatorDrawable = new LayerDrawable(new Drawable[]{
				getContext().getResources().getDrawable(defaultDrawable),
				getContext().getResources().getDrawable(activeDrawable),
				getContext().getResources().getDrawable(third)});
	}
	
	/**
	 * Sets the total pages count and adds or removes indicator views to match it.
	 *
	 * @param totalPages total pages count
	 */
	public void setTotalPages(int totalPages) {
		mTotalPages = totalPages;
        if (getChildCount() != totalPages) {
            if (getChildCount() > totalPages) {
                // Extra children are removed from the front. The reapply at the end repaints every
                // remaining child, so which ones were dropped makes no visible difference.
                while ( getChildCount() > totalPages )
                    removeViewAt(0);
            } else {
                while ( getChildCount() < totalPages ) {
                    ImageView indicator = new ImageView(getContext());
                    // FILL_PARENT width with a weight of 1 gives each indicator an equal share of
                    // the row.
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = mItemMerging;
                    layoutParams.rightMargin = mItemMerging;
                    layoutParams.weight = 1;
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    addView(indicator, layoutParams);
                }
            }
        }
		// Repainting with the stored page gives new children a background and clamps a page that
		// no longer exists.
		setCurrentPage(mCurrentPage);
	}
	
	/**
	 * Sets the current page and visited count for paginator.
	 *
	 * @param currentPage The current page of paginator
	 */
	public void setCurrentPage(int currentPage) {
		// Example: with 5 pages, page 7 clamps to 4 and mVisited rises to 4. Children 0 to 3 get
		// the visited layer and child 4 the active one. With 0 pages, -1 clamps to 0 and no child
		// is painted.
		if( currentPage >= mTotalPages ) {
		    currentPage = mTotalPages - 1;    
		}		
		if( currentPage < 0 ) {
		    currentPage = 0;    
		}
		if( mVisited >= mTotalPages ) {
		    mVisited = mTotalPages - 1;    
		}		
		if( mVisited < 0 ) {
		    mVisited = 0;    
		}
		mCurrentPage = currentPage;
		if (mVisited < currentPage)
			mVisited = currentPage;
		// Visited pages use layer 2 when the drawable has a third layer, otherwise layer 0.
		for (int pos = 0; pos <= mVisited; ++pos) {
			if (pos != currentPage) {
                if (mIndicatorDrawable.getNumberOfLayers() > 2){
                    getChildAt(pos).setBackground(mIndicatorDrawable.getDrawable(2));
                } else {
                    getChildAt(pos).setBackground(mIndicatorDrawable.getDrawable(0));
                }
            }
		}
		for (int pos = mVisited + 1; pos < mTotalPages; ++pos) {
			if (pos != currentPage) 
				getChildAt(pos).setBackground(mIndicatorDrawable.getDrawable(0));
		}
		// Guards the zero-page case, where the clamped index 0 has no child. Otherwise this relies
		// on the child count equalling mTotalPages, as setTotalPages keeps it.
		if (getChildCount()>0)
			getChildAt(currentPage).setBackground(mIndicatorDrawable.getDrawable(1));
	}

}
