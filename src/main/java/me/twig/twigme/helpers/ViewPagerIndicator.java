/*
 * Draws a row of lit and unlit bulb images, one per page of a ViewPager, and keeps the lit bulb in
 * step with the pager. setViewPager registers this view as the pager's page listener and builds
 * the bulbs; tapping a bulb moves the pager to the page stored in its tag, and the pager's
 * onPageSelected callback then repaints the bulbs. The three page callbacks are passed on to an
 * optional listener set with setOnPageChangeListener, so callers still get page events.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;

public class ViewPagerIndicator extends LinearLayout implements OnPageChangeListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "ViewPagerIndicator";
	private ViewPager pager;
	private LinearLayout itemContainer;
	private List<ImageView> items;
	private Context context;
	private OnPageChangeListener onPageChangeListener;

	public ViewPagerIndicator(Context context)
	{
		super(context);
		this.context = context;
		setup();
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setup();
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
		setup();
	}
	
	/**
	 * Inflates the indicator layout into this view and finds the bulb container; if no inflater is
	 * returned, itemContainer and items stay null.
	 */
	private void setup()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null)
		{
			inflater.inflate(R.layout.view_pager_indicator, this);
			itemContainer = (LinearLayout) findViewById(R.id.pager_indicator_container);
			items = new ArrayList<>();
		}
	}
	
	/**
	 * Rebuilds every bulb from the adapter's current count, lighting the pager's current page;
	 * call it again after the page count changes. Does nothing until a pager with an adapter is
	 * set.
	 */
	public void notifyDataSetChanged()
	{
		if (pager != null && pager.getAdapter() != null)
		{
			itemContainer.removeAllViews();
			// Removing the list from itself empties it.
			items.removeAll(items);
			for(int i = 0; i < pager.getAdapter().getCount(); i++)
			{
				ImageView item = new ImageView(context);
				if(i == pager.getCurrentItem())
					item.setImageResource(R.drawable.bulb_lit);
				else
					item.setImageResource(R.drawable.bulb_unlit);

				// The tag holds the page index that itemClickListener reads back on a tap.
				item.setTag(i);
				item.setOnClickListener(itemClickListener);
				items.add(item);
				itemContainer.addView(item);
			}
		}
	}
	
	public ViewPager getViewPager()
	{
		return pager;
	}
	
	/**
	 * Replaces whatever page listener the pager had with this view, then builds the bulbs at once.
	 */
	public void setViewPager(ViewPager pager)
	{
		this.pager = pager;
		this.pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}
	
	private OnClickListener itemClickListener = new OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			pager.setCurrentItem(position);
		}
	};
	
	public OnPageChangeListener getOnPageChangeListener()
	{
		return onPageChangeListener;
	}
	
	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener)
	{
		this.onPageChangeListener = onPageChangeListener;
	}

	/**
	 * Relights the bulbs for the given page; it reads one bulb per adapter page, so items must
	 * have been rebuilt for the current count.
	 */
	private void setCurrentItem(int item)
	{
		if(pager != null && pager.getAdapter() != null)
		{
			int count = pager.getAdapter().getCount();
			for(int i = 0; i < count; i++)
			{
				ImageView image = items.get(i);
				if(image != null)
				{
					if(i == item)
						image.setImageResource(R.drawable.bulb_lit);
					else
						image.setImageResource(R.drawable.bulb_unlit);
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if(onPageChangeListener != null)
			onPageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if(onPageChangeListener != null)
			onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		// Repaints before forwarding, so the outside listener runs after the bulbs are updated.
		setCurrentItem(position);
		if(onPageChangeListener != null)
			onPageChangeListener.onPageSelected(position);
	}
}
