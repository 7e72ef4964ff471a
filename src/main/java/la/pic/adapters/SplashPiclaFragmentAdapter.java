/*
 * Pages through a fixed list of Picla items with one SplashPiclaFragment each, created on first
 * request and cached so the active flag can be switched later. setActivePicla clears the flag on
 * every created page and sets it on the chosen one, and getItem applies it to a page created
 * afterwards.
 */
package la.pic.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import la.pic.entities.Picla;
import la.pic.fragments.SplashPiclaFragment;

public class SplashPiclaFragmentAdapter extends FragmentStatePagerAdapter {
	
	ArrayList<Picla> piclas;
	SplashPiclaFragment[] fragments;
	
	/**
	 * Starts at 0, so the first page is active until setActivePicla is called.
	 */
	int _active;
	
	public SplashPiclaFragmentAdapter(FragmentManager fm, ArrayList<Picla> piclas) {
		super(fm);
		this.fragments = new SplashPiclaFragment[piclas.size()];
		this.piclas = piclas;
	}
	
	@Override
	public Fragment getItem(int i) {
		if(fragments[i] == null) {
			fragments[i] = SplashPiclaFragment.getInstance(piclas.get(i));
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
		
		for(SplashPiclaFragment fragment : fragments) {
			if(fragment != null) {
				fragment.setActive(false);
			}
		}
		
		if(fragments[position] != null) {
			fragments[position].setActive(true);
			
		}
	}
}
