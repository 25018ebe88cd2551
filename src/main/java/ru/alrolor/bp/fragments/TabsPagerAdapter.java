package ru.alrolor.bp.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	private String[] titles;
	private Fragment[] frags;
	
	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
		
		Context c = BpApp.getContext();
		Resources res = c.getResources();
		
		// titles and frags are parallel arrays: entry i of each must describe the same tab.
		titles = new String[]{res.getString(R.string.tab3), res.getString(R.string.tab1), res.getString(R.string.tab2)};
		// Each fragment is created once and reused by getItem. instantiateItem puts in its place the
		// one the pager shows, which after a recreation is the restored one, so reloadTabs reaches
		// the instances actually shown.
		frags = new Fragment[]{ FragStats.newInstance(), FragPeriodic.newInstance(), FragOnce.newInstance() };
	}

	@Override
	public Fragment getItem(int position) {		
		return frags[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		frags[position] = (Fragment) super.instantiateItem(container, position);
		return frags[position];
	}

	@Override
	public int getCount() {		
		// Must equal the length of titles and frags, or getItem and getPageTitle go out of bounds.
		return 3;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }	
	
	public void reloadTabs(){
		for (int i=0; i<frags.length; i++){
			if (frags[i] instanceof IReloadableFragment)
				((IReloadableFragment)frags[i]).reload();
		}
	}

}
