/*
 * Holds a currency code and its rate, read either from a cursor's first two columns or from a JSON
 * object's "code" and "rate" keys.
 */
package ru.alrolor.bp.data;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRate
{
	public String currency;
	public double rate;

	public static ExchangeRate fromCursor(Cursor c)
	{
		ExchangeRate result = new ExchangeRate();
		result.currency = c.getString(0);
		result.rate = c.getDouble(1);
		return result;
	}

	public static ExchangeRate fromJson(JSONObject o) throws JSONException
	{
		ExchangeRate result = new ExchangeRate();
		result.currency = o.getString("code");
		result.rate = o.getDouble("rate");
		return result;
	}
}
