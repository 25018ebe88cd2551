/*
 * Supplies one calendar page per month to a view pager, mapping each page position to a month
 * counted from the current month, so position 50 is this month. The page count is fixed from the
 * pro flag when the adapter is built, while getItem checks the pro flag again on every call.
 */
package ru.alrolor.bp.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Calendar;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;

public class CalendarPagerAdapter extends FragmentPagerAdapter
{
   public final static int NUMBER_OF_ITEMS = 200;
   
   public final static int NUMBER_OF_ITEMS_FREE = 53;
   /**
    * Position of the current month: 49 is last month, 51 is next month, and 0 is fifty months
    * back.
    */
   public final static int INITIAL_ITEM = 50;
   
   private boolean pro;
   
   public CalendarPagerAdapter(FragmentManager fm)
   {
      super(fm);
      // Read once, so getCount keeps the same value for the adapter's whole life.
      pro = BpApp.pro();
   }
   
   @Override
   public Fragment getItem(int position)
   {
      // The second argument is true only without pro and only for the last free page, position 52.
      return FragCalendar.newInstance(position, !BpApp.pro() && position == CalendarPagerAdapter.NUMBER_OF_ITEMS_FREE - 1);
   }
   
   @Override
   public int getCount()
   {
      return pro ? NUMBER_OF_ITEMS : NUMBER_OF_ITEMS_FREE;
   }
   
   @Override
   public CharSequence getPageTitle(int position)
   {
      Calendar c = positionToCalendar(position);
      return Converter.monthName(c.get(Calendar.MONTH)) + " " + c.get(Calendar.YEAR);
   }
   
   public static Calendar positionToCalendar(int position)
   {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(System.currentTimeMillis());
      // Position 52 adds two months to the current moment; the day of month and time of day come
      // from now.
      c.add(Calendar.MONTH, position - INITIAL_ITEM);
      return c;
   }
}
