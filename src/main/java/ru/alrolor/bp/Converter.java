/*
 * Static helpers for the app: they turn period codes, colours, weekdays, month indexes and
 * category ids into display strings or resource ids, and they encode, escape, search and join
 * values. The period, month and category lookups read app resources through BpApp, and monthName
 * caches its result.
 */
package ru.alrolor.bp;

import android.content.res.Resources;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

public class Converter {
	
	// -------------------------
	/** название периодов */
	public static String periodValueToString(int period) {
		// Codes map to non-sequential slots of BpApp.getPeriods(). For example, code 4 reads slot
		// 5 and code 6 reads slot 3. Code 1 uses a string resource instead, and any code outside
		// 0–10 gives an empty string.
		switch (period) {
			case 0: return BpApp.getPeriods()[0];
			case 1: return BpApp.getContext().getResources().getString(R.string.planned);
			case 2: return BpApp.getPeriods()[1];
			case 3: return BpApp.getPeriods()[2];
			case 4: return BpApp.getPeriods()[5];
			case 5: return BpApp.getPeriods()[9];
			case 6: return BpApp.getPeriods()[3];
			case 7: return BpApp.getPeriods()[4];
			case 8: return BpApp.getPeriods()[6];
			case 9: return BpApp.getPeriods()[7];
			case 10: return BpApp.getPeriods()[8];
			default: return "";
		}
	}
	
	public static String colorToString(int color) {
		// The mask drops the alpha byte, and %06X pads with leading zeros, so 0xFF0000FF becomes
		// "#0000FF".
		return String.format("#%06X", (0xFFFFFF & color));
	}
	
	/** Получаем день недели: 1 - воскресенье. 2 - понедельник . 7-Суббота */
	public static String dayOfWeek(int weekday) {
		// The weekday names are in the default locale. Valid indexes are 1–7, and a larger index
		// throws ArrayIndexOutOfBoundsException.
		return new DateFormatSymbols().getWeekdays()[weekday];
	}
	
	public static String urlEncode(String string) {
		try {
			// Encoding is form-style, so a space becomes "+".
			return URLEncoder.encode(string, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	static public String clearJson(String str) {
		// Backslashes are doubled before quotes are escaped. If the order were reversed, the
		// backslash added before each quote would be doubled too, and a"b would become a\\"b
		// instead of a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	// проверяем, что массив содержит значение
	public static boolean contains(String[] arr, String targetValue) {
		// The match ignores case. A null element throws NullPointerException.
		for(String s: arr) if(s.equalsIgnoreCase(targetValue)) return true;
		return false;
	}
	
	// определяет наличие целого числа в массиве
	public static boolean contains(int[] a, int b){
		for(int i : a) if (i == b) return true;
		return false;
	}
	
	// определяет индекс значения в массиве
	public static int indexOf(String[] a, String b){
		// Returns the first case-insensitive match, or -1 when there is none.
		for(int i = 0; i < a.length; i++)  if (a[i].equalsIgnoreCase(b)) return i;
		return -1;
	}
	
	// определение наличия в отсортированном массиве чисел с возвратом false по выходу за его границы
	public static boolean containsSorted(int[] arr, int value) {
		// The array must be sorted ascending, because the scan stops at the first larger element.
		// For [1,3,5] and value 4, it returns false on reaching 5.
		for (int i:arr) {
			if (i == value) return true;
			else if (i > value) return false;
		}
		return false;
	}
	
	// собираем массив чисел в строку через запятую
	public static String arrayToString(long[] arr) {
		// A null array gives an empty string, and [3,7] gives "3,7".
		String result = "";
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				result = result + String.valueOf(arr[i]);
				if (i < arr.length - 1) result = result + ",";
			}
		}
		return result;
	}
	
	public static SimpleDateFormat getMediumDateInstanceWithoutYears() {
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		// Removes the year letters together with any adjacent separators or quoted literals, so
		// "MMM d, y" becomes "MMM d".
		String newPat = sdf.toPattern().replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
		sdf.applyPattern(newPat);
		return sdf;
	}
	
	/**
	 * Filled on the first monthName call and kept for the life of the class, so later resource
	 * changes are not picked up.
	 */
	private static String[] monthNames;
	
	public static String monthName(int pos) {
		if (monthNames == null) {
			Resources res = BpApp.getContext().getResources();
			monthNames = new String[] {res.getString(R.string.month_1), res.getString(R.string.month_2), res.getString(R.string.month_3),
					res.getString(R.string.month_4), res.getString(R.string.month_5), res.getString(R.string.month_6), res.getString(R.string.month_7),
					res.getString(R.string.month_8), res.getString(R.string.month_9), res.getString(R.string.month_10), res.getString(R.string.month_11),
					res.getString(R.string.month_12)};
		}
		
		// pos is zero-based (0 is month_1), and values outside 0–11 throw.
		return monthNames[pos];
	}

	
	// парсим цвет строкового представления
	public static int parsedColor(String color) {
		try {
			// Catching Throwable means a null, malformed or unknown colour string falls back to
			// gray instead of failing.
			return Color.parseColor(color);
		} catch (Throwable e) {
			return Color.GRAY;
		}
	}
	
	// получаем ресурс иконки с переданным id
	public static int catResId(int id) {
		// Ids without a case, such as 5–9 or 12–19, fall back to the same icon as id 0.
		switch (id) {
			case 0: return R.drawable.bp_cat_0;
			case 1: return R.drawable.bp_cat_1;
			case 2: return R.drawable.bp_cat_2;
			case 3: return R.drawable.bp_cat_transfer;
			case 4: return R.drawable.bp_cat_edit;
			case 10: return R.drawable.bp_cat_10;
			case 11: return R.drawable.bp_cat_11;
			case 20: return R.drawable.bp_cat_20;
			case 21: return R.drawable.bp_cat_21;
			case 22: return R.drawable.bp_cat_22;
			case 23: return R.drawable.bp_cat_23;
			case 24: return R.drawable.bp_cat_24;
			case 25: return R.drawable.bp_cat_25;
			case 26: return R.drawable.bp_cat_26;
			case 27: return R.drawable.bp_cat_27;
			case 28: return R.drawable.bp_cat_28;
			case 29: return R.drawable.bp_cat_29;
			case 30: return R.drawable.bp_cat_30;
			case 31: return R.drawable.bp_cat_31;
			case 32: return R.drawable.bp_cat_32;
			case 33: return R.drawable.bp_cat_33;
			case 34: return R.drawable.bp_cat_34;
			case 35: return R.drawable.bp_cat_35;
			case 36: return R.drawable.bp_cat_36;
			case 37: return R.drawable.bp_cat_37;
			case 38: return R.drawable.bp_cat_38;
			case 39: return R.drawable.bp_cat_39;
			case 40: return R.drawable.bp_cat_40;
			case 41: return R.drawable.bp_cat_41;
			case 42: return R.drawable.bp_cat_42;
			case 43: return R.drawable.bp_cat_43;
			default: return R.drawable.bp_cat_0;
		}
	}
}
