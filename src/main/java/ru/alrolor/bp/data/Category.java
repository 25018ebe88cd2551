/*
 * Models a category of income or expense, with its name, icon, color and sort index, and moves it
 * between database cursor rows, hand-built JSON text and parsed JSONObjects. It also builds the
 * built-in categories from app resources. Income and expense defaults get id -1 and transfer
 * defaults get id -2. getCategory keeps a static, lazily filled array of every stored category and
 * finds entries by id. The first load opens DBA and adds a missing '#' to six-character colors,
 * writing each fixed row back. fillJson writes the same keys that fromJson reads, and neither one
 * carries the local id.
 */
package ru.alrolor.bp.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;

public class Category
{
	/**
	 * Stays null until getCategory first loads it, and later lookups reuse that array. The field
	 * is public, so setting it back to null makes the next getCategory call query the database
	 * again.
	 */
	public static Category[] categoriesCache = null;
	/**
	 * Guards the first load so that when several threads see a null cache, only one of them
	 * queries the database.
	 */
	private static final Object tempLock = new Object();

	/**
	 * Reads columns by position, so the query must select id, sId, modified, status, index, name,
	 * icon, color and isExpense in that order. isExpense is true only for a stored 1.
	 */
	public static Category fromCursor(Cursor c)
	{
		Category result = new Category();
		result.id = c.getLong(0);
		result.sId = c.getString(1);
		result.modified = c.getLong(2);
		result.status = c.getInt(3);
		result.index = c.getInt(4);
		result.name = c.getString(5);
		result.icon = c.getInt(6);
		result.color = c.getString(7);
		result.isExpense = c.getInt(8) == 1;
		return result;
	}

	public Category()
	{
	}

	public Category(String name, int icon, String color, boolean isExpense, int index)
	{
		this.name = name;
		this.icon = icon;
		this.color = color;
		this.isExpense = isExpense;
		this.index = index;
	}

	/**
	 * Left at -1 by both constructors and by fromJson. Only fromCursor replaces it with the row
	 * id, and the transfer defaults set it to -2.
	 */
	public long id = -1;
	public String sId = "";
	public long modified;
	public int status = 1;
	public int index = 0;
	
	public String name;
	public int icon;
	/**
	 * Kept as "#RRGGBB" text. fixColor and parsedColor also accept the six characters without the
	 * '#'.
	 */
	public String color;
	public boolean isExpense; 

	// Adds the missing '#' prefix to a six-digit color; returns true if changed
	private boolean fixColor()
	{
		if(color.length() == 6)
		{
			color = "#" + color;
			return true;
		}
		return false;
	}

	/**
	 * Seven characters are parsed as they are, and six get a '#' first, so "00FF00" becomes
	 * "#00FF00". Any other length, an empty string for example, falls back to red for expenses and
	 * green for income. Text of the right length that is not a valid color makes Color.parseColor
	 * throw.
	 */
	public int parsedColor()
	{
		if(color.length() == 7)
		{
			return Color.parseColor(color);
		}
		
		if(color.length() == 6)
		{
			return Color.parseColor("#" + color);
		}
		return isExpense ? Color.RED : Color.GREEN;
	}

	public static Category defaultIncome(Context ctx)
	{
		String color = Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_2));
		Category result = new Category(ctx.getResources().getString(R.string.edit_income), 1, color, false, 0);
		result.id = -1;
		return result;
	}

	public static Category defaultExpense(Context ctx)
	{
		String color = Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_0));
		Category result = new Category(ctx.getResources().getString(R.string.edit_payment), 2, color, true, 0);
		result.id = -1;
		return result;
	}

	public static Category defaultTransferIncome(Context ctx)
	{
		String color = Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_2));
		// The two transfer defaults share the name and icon 3. They differ only in color and
		// isExpense.
		Category result = new Category(ctx.getResources().getString(R.string.menu_transfer), 3, color, false, 0);
		result.id = -2;
		return result;
	}

	public static Category defaultTransferExpense(Context ctx)
	{
		String color = Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_0));
		Category result = new Category(ctx.getResources().getString(R.string.menu_transfer), 3, color, true, 0);
		result.id = -2;
		return result;
	}

	public static Category getCategory(long id)
	{
		Category[] temp = categoriesCache;
		// Lazily load the cache once, normalizing stored colors on the way
		if(temp == null)
		{
			synchronized (tempLock)
			{
				// Checked again under the lock because another thread may have filled the cache
				// between the unlocked read and acquiring the lock.
				if(categoriesCache == null)
				{
					DBA dba = new DBA(BpApp.getContext());
					dba.open();
					categoriesCache = dba.getAllCategories();
					// fixColor calls color.length(), so every loaded category needs a non-null
					// color here.
					for(Category category : categoriesCache)
					{
						if(category.fixColor())
						{
							// Storing the prefixed color means later loads find it already fixed
							// and skip this write.
							dba.updateCategory(category, true);
						}
					}
					dba.close();
				}
				// Also a thread that saw null before locking, and lost the race, reads the cache
				// the other one loaded.
				temp = categoriesCache;
			}
		}
		// A linear scan of the cached array that returns the first category with a matching id, or
		// null when none matches.
		for(Category c : temp)
		{
			if(c.id == id)
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns a new array one longer, with the inputs shifted up by one and the income or expense
	 * default at index 0. For example, 3 categories give a length-4 array with the originals at 1
	 * to 3. The input array is not modified.
	 */
	public static Category[] addDefault(Category[] categories, boolean isExpense, Context ctx)
	{
		Category[] result = new Category[categories.length + 1];
		System.arraycopy(categories, 0, result, 1, categories.length);
		Category head = isExpense ? Category.defaultExpense(ctx) : Category.defaultIncome(ctx);
		result[0] = head;
		return result;
	}

	/**
	 * Index counts separately for each type. The two income categories get indexes 1 and 2, and
	 * the eleven expense ones get 1 to 11. Every entry keeps id -1 because none has a row yet.
	 */
	public static ArrayList<Category> generateDefaultCategories(Context ctx) {
		Resources res = ctx.getResources();
		ArrayList<Category> categories = new ArrayList<>();
		categories.add(new Category(res.getString(R.string.category_income_1), 10, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_7)), false, 1));
		categories.add(new Category(res.getString(R.string.category_income_2), 11, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_0)), false, 2));
		categories.add(new Category(res.getString(R.string.category_expense_1), 20, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_2)), true, 1));
		categories.add(new Category(res.getString(R.string.category_expense_2), 21, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_7)), true, 2));
		categories.add(new Category(res.getString(R.string.category_expense_3), 22, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_3)), true, 3));
		categories.add(new Category(res.getString(R.string.category_expense_4), 23, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_5)), true, 4));
		categories.add(new Category(res.getString(R.string.category_expense_5), 24, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_11)), true, 5));
		categories.add(new Category(res.getString(R.string.category_expense_6), 25, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_6)), true, 6));
		categories.add(new Category(res.getString(R.string.category_expense_7), 26, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_4)), true, 7));
		categories.add(new Category(res.getString(R.string.category_expense_8), 27, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_10)), true, 8));
		categories.add(new Category(res.getString(R.string.category_expense_9), 28, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_9)), true, 9));
		categories.add(new Category(res.getString(R.string.category_expense_10), 29, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_8)), true, 10));
		categories.add(new Category(res.getString(R.string.category_expense_11), 43, Converter.colorToString(ContextCompat.getColor(ctx, R.color.bp_color_1)), true, 11));
		return categories;
	}

	/**
	 * Writes a "Categories":[...] property without enclosing braces, so the caller must place it
	 * inside an object. Commas go only between elements, and an empty array gives "Categories":[].
	 */
	public static void fillJson(StringBuilder sb, Category[] categories)
	{
		sb.append("\"Categories\":[");
		for(int i = 0; i < categories.length; i++)
		{
			Category.fillJson(sb, categories[i]);
			if(i != categories.length - 1)
			{
				sb.append(",");
			}
		}
		sb.append("]");
	}

	/**
	 * String fields go through Converter.clearJson before being quoted. Numbers are written raw,
	 * and id is left out.
	 */
	public static void fillJson(StringBuilder sb, Category category)
	{
/*		{
			SId:"", 
			Modified:1234, 
			Status:0, 
			Index:0,
			Name:"Category",
			Icon:1,
			Color:"#000000",
			IsExpense:1
		}*/
		sb.append("{");
		sb.append("\"SId\":\"");
		sb.append(Converter.clearJson(category.sId));
		sb.append("\",");
		sb.append("\"Modified\":");
		sb.append(category.modified);
		sb.append(",");
		sb.append("\"Status\":");
		sb.append(category.status);
		sb.append(",");
		sb.append("\"Index\":");
		sb.append(category.index);
		sb.append(",");
		sb.append("\"Name\":\"");
		sb.append(Converter.clearJson(category.name));
		sb.append("\",");
		sb.append("\"Icon\":");
		sb.append(category.icon);
		sb.append(",");
		sb.append("\"Color\":\"");
		sb.append(Converter.clearJson(category.color));
		sb.append("\",");
		sb.append("\"IsExpense\":");
		sb.append(category.isExpense ? '1' : '0');
		sb.append("");
		sb.append("}");
	}

	/**
	 * Each key is required, and a missing one throws JSONException. Strings are trimmed, and id
	 * stays -1, so the stored row must be matched by sId.
	 */
	public static Category fromJson(JSONObject o) throws JSONException
	{
		Category result = new Category();
		result.sId = o.getString("SId").trim();
		result.modified = o.getLong("Modified");
		result.status = o.getInt("Status");
		result.index = o.getInt("Index");
		result.name = o.getString("Name").trim();
		result.icon = o.getInt("Icon");
		result.color = o.getString("Color").trim();
		result.isExpense = o.getInt("IsExpense") == 1;
		return result;
	}
}
