/*
 * Shows a swipeable pager of Picla items passed in through the launching intent, starting at a
 * chosen index. Callers either start it for a result from a fragment with a list, or plainly with
 * one item wrapped in a one-element list. As pages change the adapter is told which item is
 * active, and each updatePicla call replaces the activity result with the adapter's full current
 * list, so the caller receives every edit made while the screen was open.
 */
package la.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

import la.pic.adapters.PiclaFragmentAdapter;
import la.pic.entities.Picla;

public class PiclaActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Request code the launching fragment matches in its result callback.
	 */
	public static int PICLA_ACTIVITY_REQUEST = 19293;

	public static void LaunchForResult(Fragment fragment,
			ArrayList<Picla> piclas, int selected) {
		Intent i = new Intent(fragment.getActivity(), PiclaActivity.class);
		i.putExtra(Picla.TAG, piclas);
		i.putExtra("Selected", selected);
		fragment.startActivityForResult(i, PICLA_ACTIVITY_REQUEST);
	}

	/**
	 * Just Launch a single picla
	 * 
	 * @param c
	 * @param picla
	 */
	public static void Launch(Context c, Picla picla) {
		ArrayList<Picla> p = new ArrayList<Picla>();
		p.add(picla);
		Intent i = new Intent(c, PiclaActivity.class);
		i.putExtra(Picla.TAG, p);
		i.putExtra("Selected", 0);
		c.startActivity(i);
	}

	/**
	 * The view pager that is being shown
	 */
	private ViewPager pager;

	/**
	 * The adapter used back by the {@link PiclaActivity#pager}
	 */
	private PiclaFragmentAdapter pagerAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setShowMenu(false);

		super.onCreate(savedInstanceState);

		pager = new ViewPager(this);
		pager.setId(R.id.picla_pager);
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
		contentFrame.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		ArrayList<Picla> piclas = this.getIntent().getParcelableArrayListExtra(
				Picla.TAG);
		pagerAdapter = new PiclaFragmentAdapter(this.getSupportFragmentManager(), piclas);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		// Defaults to 0 when the extra is absent; setting the active picla directly keeps the
		// adapter in step with the first page without relying on a page-change callback.
		int selected = this.getIntent().getIntExtra("Selected", 0);
		pager.setCurrentItem(selected, false);
		pagerAdapter.setActivePicla(selected);
	}

	Intent result;

	/**
	 * Update a picla in the pagerAdapter and make sure that the
	 * {@link PiclaActivity#result} stays up to date
	 * 
	 * @param picla
	 */
	public void updatePicla(Picla picla) {
		pagerAdapter.updatePicla(picla);
		result = new Intent();
		result.putExtra(Picla.TAG, pagerAdapter.getPiclas());
		setResult(Activity.RESULT_OK, result);
	}

	public void nextPicla() {
		// Advances one page with animation, or closes the screen once the last item, index
		// getCount() - 1, is shown; with 3 items, being on index 2 finishes.
		if (pager.getCurrentItem() < pagerAdapter.getCount() - 1)
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		else
			finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		pagerAdapter.setActivePicla(position);
	}
}
