/*
 * Account holds one account's fields and moves them between three forms: a database row read by
 * column position, a JSON fragment built by hand into a StringBuilder, and a parsed JSONObject.
 * The JSON writer and reader share six keys, so id, created and balance do not survive a JSON
 * round trip and come back as field defaults.
 */
package ru.alrolor.bp.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.bp.Converter;

public class Account {
	public long id = -1;
	public String name;
	public String currency;
	public long created;
	public String sId = "";
	public long modified;
	public int status = 1;
	public int index = 0;
	public double balance;
	
	public Account() { }

	/**
	 * Columns are read by position, so the query must select id, name, currency, created, sId,
	 * modified, status and index in exactly that order; balance is not read.
	 */
	public static Account fromCursor(Cursor cursor) {
		Account account = new Account();
		account.id = cursor.getLong(0);
		account.name = cursor.getString(1);
		account.currency = cursor.getString(2);
		account.created = cursor.getLong(3);
		account.sId = cursor.getString(4);
		account.modified = cursor.getLong(5);
		account.status = cursor.getInt(6);
		account.index = cursor.getInt(7);
		return account;
	}
	
	public static ArrayList<Account> toArrayList(Account[] accounts) {
		ArrayList<Account> arrayList = new ArrayList<Account>();
		Collections.addAll(arrayList, accounts);
		return arrayList; 
	}
	
	/**
	 * Writes a bare "Accounts":[...] member without surrounding braces, so the caller must place
	 * it inside an object; commas go only between elements, and an empty array gives
	 * "Accounts":[].
	 */
	public static void fillJson(StringBuilder sb, Account[] accounts) {
		sb.append("\"Accounts\":[");
		for (int i = 0; i < accounts.length; i ++) {
			fillJson(sb, accounts[i]);
			if (i != accounts.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
    }
	
	public static void fillJson(StringBuilder sb, Account account) {
		sb.append("{");
		sb.append("\"Name\":\"").append(Converter.clearJson(account.name)).append("\",");
		sb.append("\"Currency\":\"").append(Converter.clearJson(account.currency)).append("\",");
		sb.append("\"SId\":\"").append(Converter.clearJson(account.sId)).append("\",");
		sb.append("\"Modified\":").append(account.modified).append(",");
		sb.append("\"Status\":").append(account.status).append(",");
		sb.append("\"Index\":").append(account.index).append("");
		sb.append("}");
	}
	
	public static Account fromJson(JSONObject json) throws JSONException {
		Account a = new Account();
		a.name = json.getString("Name").trim();
		// Unlike the other strings, the currency also has its single quotes removed.
		a.currency = json.getString("Currency").trim().replace("'", "");
		a.sId = json.getString("SId").trim();
		a.modified = json.getLong("Modified");
		a.status = json.getInt("Status");
		a.index = json.getInt("Index");
		return a;
	}

}
