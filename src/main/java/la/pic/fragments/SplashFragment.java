/*
 * Landing screen that clears any stored profile, then fetches the "featured" Picla list and shows
 * it in a ViewPager. The pager advances by itself every piclaSwitchDelay milliseconds and wraps to
 * the first page. Any scroll restarts that wait. The buttons open the sign-in and register
 * activities. The self-reposting switch runnable is removed when the view is destroyed.
 */
package la.pic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

import la.pic.R;
import la.pic.RegisterActivity;
import la.pic.SignInActivity;
import la.pic.adapters.SplashPiclaFragmentAdapter;
import la.pic.data.ApiConnector;
import la.pic.data.AppData;
import la.pic.entities.Picla;

public class SplashFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	public final static String TAG = SplashFragment.class.getSimpleName();
	
	ImageButton signInButton;
	ImageButton registerButton;
	ViewPager piclaPager;
	SplashPiclaFragmentAdapter piclaAdapter;
	
	Handler mHandler = new Handler();
	
	/**
	 * Milliseconds between automatic page switches.
	 */
	long piclaSwitchDelay = 5000;
		
	Runnable mSwitchPicla = new Runnable()
	{
		@Override
		public void run() 
		{
			// Wraps after the last page. With 3 items on page 2, nextPage is 3, which is not below
			// the count, so the pager goes back to page 0.
			int nextPage = piclaPager.getCurrentItem() + 1;
			if (nextPage >= piclaAdapter.getCount())
			{
				nextPage = 0;
			}
			
			piclaPager.setCurrentItem(nextPage, true);
						
			// Reposts itself, so switching continues until the callback is removed.
			mHandler.postDelayed(mSwitchPicla, piclaSwitchDelay);
		}		
	};
	
	/**
	 * Holds the in-flight featured request. It is set to null when the reply arrives.
	 */
	ApiConnector<Picla> getPiclas;
	
	public static SplashFragment getInstance()
	{
		return new SplashFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null) 
		{
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_splash, container, false);
		
		signInButton = (ImageButton)view.findViewById(R.id.sign_in_button);
		registerButton = (ImageButton)view.findViewById(R.id.register_button);
		piclaPager = (ViewPager)view.findViewById(R.id.picla_pager);
		piclaPager.setOnPageChangeListener(this);
		signInButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		
		AppData.setProfile(getActivity(), null);// sign out user		
		
		FeaturedFeed();
    	
		return view;
	}
	
	private void FeaturedFeed()
	{
		String url = "featured";
		
		getPiclas = new ApiConnector<Picla>(url, ApiConnector.HTTP_GET, new Picla());
		getPiclas.executeForResultAsync(new ApiConnector.ConnectorListListener<Picla>()
		{
			@Override
			public void OnPostExecute(ArrayList<Picla> result, String errorMessage) 
			{
				// The request is dropped whether or not the fragment is still attached.
				getPiclas = null;
				if (getActivity() != null)
				{
					if (result != null)
					{
						piclaAdapter = new SplashPiclaFragmentAdapter(getActivity().getSupportFragmentManager(), result);
								
						piclaPager.setAdapter(piclaAdapter);
								
						// The switch is removed before posting, so only one is ever queued even if
						// this runs again.
						mHandler.removeCallbacks(mSwitchPicla);
						mHandler.postDelayed(mSwitchPicla, piclaSwitchDelay);						
					}
					
					if (errorMessage != null)
					{
						// The error toast can appear even after a list was shown.
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
					}														
				}
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		// The switch reposts itself, so it is stopped with the pager that it turns.
		mHandler.removeCallbacks(mSwitchPicla);
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) 
	{
		if (view == signInButton)
		{
			SignInActivity.Launch(getActivity());
		}
		else if (view == registerButton)
		{
			RegisterActivity.Launch(getActivity());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{		
		// This also fires during the animated automatic switch and during manual swipes, so each
		// page change restarts the full delay.
		mHandler.removeCallbacks(mSwitchPicla);
		mHandler.postDelayed(mSwitchPicla, piclaSwitchDelay);
	}

	@Override
	public void onPageSelected(int position) 
	{
		if (piclaAdapter != null)
		{
			// Tells the adapter which page is now showing. This is skipped until the featured list
			// has loaded.
			piclaAdapter.setActivePicla(position);
		}
	}	
	
}
