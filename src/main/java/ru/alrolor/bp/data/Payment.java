/*
 * A one-time or periodic payment between accounts, with its category, currency, date range,
 * weekday and paid state, converted to and from cursor rows and JSON. When period is 0 the paid
 * state is the single isPaid flag. Otherwise isPaid(date) looks up a Part for that date in
 * cachedParts, which must be loaded first. The fields ending in OLD hold the older packed string
 * forms. JSON refers to accounts and the category through the temp SId fields instead of local
 * ids.
 */
package ru.alrolor.bp.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;
import ru.alrolor.bp.NumHelper;

public class Payment
{
	public long id = -1;
	public double amount;
	public int startdate;
	public int enddate;
	public int period;
	public int weekday;
	public String name = "";
	public String currency = "";
	public ArrayList<Part> partsOLD = null;
	public long accountid = -1;
	public long toAccountId = -1;

	public long modified;
	public String sPaidOLD = "";
	public String sId = "";
	public int status = 1;

	public long categoryId = -1;
	public boolean isPaid;

	public String tempAccountSid;
	public String tempToAccountSid;
	public String tempCategorySid;

	/**
	 * Splits the comma list and parses each entry with NumHelper.tryParseInt, then sorts
	 * ascending. A null or empty string gives an empty array.
	 */
	public int[] getPaidOLD()
	{
		if (TextUtils.isEmpty(sPaidOLD))
		{
			return new int[0];
		}
		String[] parts = sPaidOLD.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			result[i] = NumHelper.tryParseInt(parts[i]);
		}
		Arrays.sort(result);
		return result;
	}

	public boolean backupPassed = false;

	/**
	 * findPart stops at the first part dated after the one searched for, so this array must be
	 * sorted by ascending date.
	 */
	public Part[] cachedParts = null;

	/**
	 * Returns null for date 0 or period 0 before scanning. Otherwise it scans cachedParts, which
	 * must be non-null. With parts dated 20150501 and 20150601, a search for 20150515 passes the
	 * first and stops at the second, returning null.
	 */
	public Part findPart(int date)
	{
		if(cachedParts == null)
		{
			Log.e("partsmigration", "Payment.findPart(), parts not loaded");
		}

		if(date == 0)
		{
			Log.e("partsmigration", "Payment.findPart(), date == 0");
			return null;
		}
		if(this.period == 0)
		{
			Log.e("partsmigration", "Payment.findPart(), period == 0");
			return null;
		}
		for(Part part : cachedParts)
		{
			if(part.date > date)
				return null;
			if(part.date == date)
				return part;
		}
		return null;
	}

	/**
	 * Period 0 uses the isPaid flag. Otherwise the date counts as paid only if a part exists for
	 * exactly that date and is marked paid.
	 */
	public boolean isPaid(int date)
	{
		if(period == 0)
			return isPaid;
		if(cachedParts == null)
		{
			Log.e("partsmigration", "Payment.isPaid(), parts not loaded");
		}

		Part part = findPart(date);
		return part != null && part.paid;
	}

	/**
	 * Columns are read by position, and columns 2 and 9 are skipped. Column 10 is parsed with
	 * Part.parseOLD, so partsOLD is null when that text is shorter than 2 characters.
	 */
	public static Payment fromCursor(Cursor c)
	{
		Payment result = new Payment();
		result.id = c.getLong(0);
		result.amount = c.getDouble(1);
		result.currency = c.getString(3);
		result.startdate = c.getInt(4);
		result.enddate = c.getInt(5);
		result.period = c.getInt(6);
		result.weekday = c.getInt(7);
		result.name = c.getString(8);

		result.partsOLD = Part.parseOLD(c.getString(10));
		result.accountid = c.getLong(11);

		result.sPaidOLD = c.getString(12);
		result.toAccountId = c.getLong(13);
		result.sId = c.getString(14);
		result.modified = c.getLong(15);
		result.status = c.getInt(16);
		result.isPaid = c.getInt(17) > 0;
		result.categoryId = c.getInt(18);
		return result;
	}

	public static ArrayList<Payment> toArrayList(Payment[] payments)
	{
		ArrayList<Payment> result = new ArrayList<Payment>();
		Collections.addAll(result, payments);
		return result;
	}

	/**
	 * Skips payments whose tempAccountSid is empty. The first flag places commas only between
	 * payments actually written, so skipped entries leave no stray separators.
	 */
	public static void fillJson(StringBuilder sb, Payment[] payments)
	{
		sb.append("\"Payments\":[");
		boolean first = true;
		for(int i = 0; i < payments.length; i++)
		{
			if(!TextUtils.isEmpty(payments[i].tempAccountSid))
			{
				if(!first)
				{
					sb.append(",");
				}
				Payment.fillJson(sb, payments[i]);
				first = false;
			}
		}
		sb.append("]");
	}

	public static void fillJson(StringBuilder sb, Payment payment)
	{
		/*{
 		  Amount:1.23,
		  StartDate:20150511,
		  EndDate:20150511,
		  Period:1,
		  Weekday:0-6,
		  Name:"Name",
		  AccountSId:"",
		  ToAccountSId:"",
		  SId:"",
		  Modified:1234,
 		  Status:0, 
		  IsPaid:0 or 1,
		  CategorySId:""
		}*/
		sb.append("{");
		sb.append("\"Amount\":");
		sb.append(BpApp.formatDoubleSync(payment.amount));
		sb.append(",");
		sb.append("\"StartDate\":");
		sb.append(payment.startdate);
		sb.append(",");
		sb.append("\"EndDate\":");
		sb.append(payment.enddate);
		sb.append(",");
		sb.append("\"Period\":");
		sb.append(payment.period);
		sb.append(",");
		sb.append("\"Weekday\":");
		// Stored weekday values are one higher than in JSON, and fromJson adds the one back. For
		// example, a stored 1 is written as 0.
		sb.append(payment.weekday - 1);
		sb.append(",");
		sb.append("\"Name\":\"");
		sb.append(Converter.clearJson(payment.name));
		sb.append("\",");
		sb.append("\"AccountSId\":\"");
		sb.append(Converter.clearJson(payment.tempAccountSid));
		sb.append("\",");
		sb.append("\"ToAccountSId\":\"");
		sb.append(Converter.clearJson(payment.tempToAccountSid));
		sb.append("\",");
		sb.append("\"SId\":\"");
		sb.append(Converter.clearJson(payment.sId));
		sb.append("\",");
		sb.append("\"Modified\":");
		sb.append(payment.modified);
		sb.append(",");
		sb.append("\"Status\":");
		sb.append(payment.status);
		sb.append(",");
		sb.append("\"IsPaid\":");
		sb.append(payment.isPaid ? '1' : '0');
		sb.append(",");
		sb.append("\"CategorySId\":\"");
		sb.append(Converter.clearJson(payment.tempCategorySid));
		sb.append("\"");
		sb.append("}");
	}

	/**
	 * currency is set to "", and id and the local account and category ids stay -1. The caller
	 * must resolve the three temp SIds. Every key is required, and a missing one throws
	 * JSONException.
	 */
	public static Payment fromJson(JSONObject o) throws JSONException
	{
		Payment result = new Payment();
		result.amount = o.getDouble("Amount");
		result.currency = "";
		result.startdate = o.getInt("StartDate");
		result.enddate = o.getInt("EndDate");
		result.period = o.getInt("Period");
		result.weekday = o.getInt("Weekday") + 1;
		result.name = o.getString("Name").trim();
		result.tempAccountSid = o.getString("AccountSId").trim();
		result.tempToAccountSid = o.getString("ToAccountSId").trim();
		result.sId = o.getString("SId").trim();
		result.modified = o.getLong("Modified");
		result.status = o.getInt("Status");
		result.isPaid = o.getInt("IsPaid") == 1;
		result.tempCategorySid = o.getString("CategorySId").trim();
		return result;
	}
}
