/*
 * Feeds a ViewPager one full-size ImageView per image file path. Every mutator changes the path
 * list and calls notifyDataSetChanged, and since getItemPosition always returns POSITION_NONE,
 * each change rebuilds all pages from the list. Each page's view is also its key object.
 */
package it.norrelin.arcodesdkInternal;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collection;
import java.util.Vector;

public class GalleryAdapter extends PagerAdapter {

	private Vector<String> _sources = new Vector<String>();
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		ImageView img = new ImageView( container.getContext() );
		// Drawable.createFromPath returns null for an unreadable file, leaving that page blank.
		img.setImageDrawable( Drawable.createFromPath( _sources.get( position ) ) );
		container.addView( img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
		
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		container.removeView( (View)object );
	}

	@Override
	public int getCount() {
		return _sources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		// The key object is the ImageView returned by instantiateItem.
		return view==object;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Pages carry no source, so after a change every page is made again from the list.
		return POSITION_NONE;
	}
	
	
	public void addSource( String source ){
		_sources.add(source);
		this.notifyDataSetChanged();
	}
	
	public void addSource( int location, String source ){
		// location must lie in 0..size, or Vector throws ArrayIndexOutOfBoundsException.
		_sources.add(location,source);
		this.notifyDataSetChanged();
	}
	
	public void addSources( Collection<? extends String > sources ){
		_sources.addAll( sources );
		this.notifyDataSetChanged();
	}
	
	public void addSources( int location, Collection<? extends String > sources ){
		_sources.addAll( location, sources );
		this.notifyDataSetChanged();
	}
	
	public void removeSource( int location ){
		// Throws ArrayIndexOutOfBoundsException for an index outside the list.
		_sources.remove( location );
		this.notifyDataSetChanged();
	}
	
	public void removeSource( String source ){
		// Removes only the first equal path; removeSources removes every occurrence.
		_sources.remove( source );
		this.notifyDataSetChanged();
	}
	
	public void removeSources( Collection<? extends String > sources ){
		_sources.removeAll( sources );
		this.notifyDataSetChanged();
	}
	
	public void clear(){
		_sources.clear();
		this.notifyDataSetChanged();
	}
}
