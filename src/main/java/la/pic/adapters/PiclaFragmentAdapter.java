/*
 * Pages through a fixed list of Picla items, creating one PiclaFragment per item on first request
 * and caching it so the active flag can be switched across pages. setActivePicla clears the flag
 * on every created page and sets it on one, and a page created later picks up the flag in getItem.
 */
package la.pic.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import la.pic.entities.Picla;
import la.pic.fragments.PiclaFragment;

public class PiclaFragmentAdapter extends FragmentStatePagerAdapter {

	ArrayList<Picla> piclas;
	PiclaFragment[] fragments;
	
	/**
	 * Starts at 0, so the first page is active until setActivePicla is called.
	 */
	int _active;
	
	public PiclaFragmentAdapter(FragmentManager fm, ArrayList<Picla> piclas) {
		super(fm);
		this.fragments = new PiclaFragment[piclas.size()];
		this.piclas = piclas;
	}

	@Override
	public Fragment getItem(int i) {
		if(fragments[i] == null) {
			fragments[i] = PiclaFragment.getInstance(piclas.get(i));
			if(i == _active) {
				fragments[i].setActive(true);
			}
		}
		return fragments[i];
	}

	@Override
	public int getCount() {
		// Fixed at the list size given to the constructor; later changes to the list's length are
		// not paged.
		return fragments.length;
	}
	
	public ArrayList<Picla> getPiclas() {
		return piclas;
	}
	
	public void updatePicla(Picla update) {
		for(int i = 0; i < getCount(); i++) {
			Picla picla = piclas.get(i);
			if(picla.getID().equals(update.getID())) {
				picla.update(update);
				break;
			}
		}
	}
	
	public void setActivePicla(int position) {
		this._active = position;
		
		for(PiclaFragment fragment : fragments) {
			if(fragment != null) {
				fragment.setActive(false);
			}
		}
		
		if(fragments[position] != null) {
			fragments[position].setActive(true);
			
		}
	}
}
