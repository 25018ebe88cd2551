/*
 * Two-tab pager for category statistics: tab 0 holds spending and tab 1 holds income, and both
 * fragments are built once in the constructor and reused. reloadTabs lets the owner refresh
 * whichever tabs implement IReloadableFragment.
 */
package ru.alrolor.bp.fragments;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;

public class CategoriesPagerAdapter extends FragmentPagerAdapter
{
   private String[] titles;
   private Fragment[] frags;
   
   public CategoriesPagerAdapter(FragmentManager fm)
   {
      super(fm);
      
      Resources r = BpApp.getContext().getResources();
      titles = new String[] { r.getString(R.string.stats_spent), r.getString(R.string.stats_income) };
      // The order must match titles, because one position indexes both arrays and getCount returns
      // a fixed 2.
      frags = new Fragment[] { FragCategories.newInstance(true), FragCategories.newInstance(false) };
   }
   
   @Override
   public Fragment getItem(int position)
   {
      return frags[position];
   }
   
   @Override
   public CharSequence getPageTitle(int position)
   {
      return titles[position];
   }
   
   public void reloadTabs()
   {
      for (int i = 0; i < frags.length; i++)
      {
         // Tabs that do not implement the interface are skipped without notice.
         if (frags[i] instanceof IReloadableFragment)
         {
            ((IReloadableFragment)frags[i]).reload();
         }
      }
   }
   
   @Override
   public int getCount()
   {
      return 2;
   }
}
