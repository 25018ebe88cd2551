/*
 * One dated installment of a payment, with a paid flag, a modification time and a status. It
 * converts between an older packed string form ("amount;date" items joined by '!'), database
 * cursor rows and JSON. In JSON a part points to its payment only through tempPaymentSId, because
 * paymentId is a local row id.
 */
package ru.alrolor.bp.data;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.Converter;

public class Part
{
	/**
	 * Splits on '!' into items, then each item on ';' into amount and date. For example,
	 * "12.5;20150511!3;20150601" gives two parts. Input shorter than 2 characters returns null
	 * instead of an empty list, and a malformed number throws NumberFormatException.
	 */
	public static ArrayList<Part> parseOLD(String source)
	{
		if (source.length() < 2)
			return null;

		ArrayList<Part> result = new ArrayList<Part>();
		String[] parts = source.split("!");
		for (String part : parts)
		{
			String[] ring = part.split(";");
			Part temp = new Part();
			temp.amount = Double.parseDouble(ring[0]);
			temp.date = Integer.parseInt(ring[1]);
			result.add(temp);
		}
		return result;
	}

	public long paymentId = -1;

	public double amount;
	public int date;
	public boolean paid;
	public long modified;
	public int status = 1;
	public boolean isNew = true;

	public String tempPaymentSId;
	
	@Override
	public String toString()
	{
		// Produces the "amount;date" item that parseOLD reads back, with the amount formatted by
		// BpApp.formatDouble.
		return BpApp.formatDouble(this.amount) + ";" + String.valueOf(this.date);
	}

	/**
	 * Joins the items with '!' and no trailing separator. A null or empty list gives "".
	 */
	public static String toStringOLD(ArrayList<Part> source)
	{
		String result = "";
		if (source == null)
			return result;
		for (int i = 0; i < source.size(); i++)
		{
			result = result + source.get(i).toString();
			if (i < source.size() - 1)
			{
				result = result + "!";
			}
		}
		return result;
	}

	public static Part fromCursor(Cursor c)
	{
		Part result = new Part();
		result.paymentId = c.getLong(0);
		result.amount = c.getDouble(1);
		result.date = c.getInt(2);
		result.paid = c.getInt(3) == 0 ? false : true;
		result.modified = c.getLong(4);
		result.status = c.getInt(5);
		// Parts loaded from the database are marked as not new. Parts made with new Part(),
		// including those from fromJson, stay new.
		result.isNew = false;
		return result;
	}

	public static void fillJson(StringBuilder sb, Part[] parts)
	{
		sb.append("\"Parts\":[");
		for(int i = 0; i < parts.length; i++)
		{
			Part.fillJson(sb, parts[i]);
			if(i != parts.length - 1)
			{
				sb.append(",");
			}
		}
		sb.append("]");
	}

	public static void fillJson(StringBuilder sb, Part part)
	{
		/*{
			PaymentSId:"", 
			Amount:1.23,
			Date:20150511,
			Paid:1,
			Modified:1234, 
			Status:0
		}*/
		if(TextUtils.isEmpty(part.tempPaymentSId))
		{
			// Refuses to write a part with a null or empty payment SId, because the JSON has no
			// other link to its payment.
			throw new IllegalStateException("Part foreign SIds not found");
		}
		sb.append("{");
		sb.append("\"PaymentSId\":\"");
		sb.append(Converter.clearJson(part.tempPaymentSId));
		sb.append("\",");
		sb.append("\"Amount\":");
		sb.append(BpApp.formatDoubleSync(part.amount));
		sb.append(",");
		sb.append("\"Date\":");
		sb.append(part.date);
		sb.append(",");
		sb.append("\"Paid\":");
		sb.append(part.paid ? '1' : '0');
		sb.append(",");
		sb.append("\"Modified\":");
		sb.append(part.modified);
		sb.append(",");
		sb.append("\"Status\":");
		sb.append(part.status);
		sb.append("");
		sb.append("}");
	}

	/**
	 * paymentId stays -1 and isNew stays true. The caller must resolve tempPaymentSId to a payment
	 * row.
	 */
	public static Part fromJson(JSONObject o) throws JSONException
	{
		Part result = new Part();
		result.tempPaymentSId = o.getString("PaymentSId").trim();
		result.amount = o.getDouble("Amount");
		result.date = o.getInt("Date");
		result.paid = o.getInt("Paid") == 1;
		result.modified = o.getLong("Modified");
		result.status = o.getInt("Status");
		return result;
	}
}
