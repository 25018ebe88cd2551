/*
 * Builds lists of SpinnerModel entries, each a display label (returned by toString) paired with a
 * string value and/or a numeric value. The static loaders build these lists from resource arrays
 * (currency codes and names, period values and labels) or from Account arrays. They rely on the
 * code and name arrays being parallel, so index i of one matches index i of the other.
 */
package ru.alrolor.bp.data;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import ru.alrolor.bp.Converter;
import ru.alrolor.bp.R;

public class SpinnerModel {

	/**
	 * Constructors that do not set these keep the defaults: the string value stays "" and the
	 * numeric value stays 0.
	 */
	private String value = "";
	private long intValue = 0;
	private String text;

	public SpinnerModel(long t_intValue, String t_text) {

		intValue = t_intValue;
		text = t_text;
	}

	public SpinnerModel(long t_intValue, String t_value, String t_text) {

		intValue = t_intValue;
		value = t_value;
		text = t_text;
	}

	public SpinnerModel(String t_value, String t_text) {

		value = t_value;
		text = t_text;
	}
	
	@Override
	public String toString() {

		// The label is the only thing toString returns, so anything that renders items through
		// toString shows it.
		return text;
	}
	
	public String getValue() {
		
		return value;
	}

    public long getIntValue() {

        return intValue;
    }

	/**
	 * needAdd becomes false when sCur is null or empty, or when it matches any code,
	 * case-insensitively; every resource code is listed either way.
	 */
	public static ArrayList<SpinnerModel> loadAllCurrencies(Resources res, String sCur, boolean showNames) {

        ArrayList<SpinnerModel> out = new ArrayList<SpinnerModel>();
        String[] cc = res.getStringArray(R.array.curcodes);
        String[] cn = res.getStringArray(R.array.curnames);
        boolean noCur = sCur == null || sCur.equalsIgnoreCase("");
        boolean needAdd = true;
        for (int i = 0; i < cc.length; i++) {
            out.add(new SpinnerModel(cc[i], showNames ? (cc[i] + " - " + cn[i]) : cc[i]));
            if (noCur || cc[i].equalsIgnoreCase(sCur))
                needAdd = false;
        }

        // A saved code missing from the resource list is appended last so it stays selectable; for
        // example, sCur "XYZ" yields a final entry with value "XYZ" and label "XYZ".
        if (needAdd) {

            if (showNames) {

                boolean found = false;

                for (int i = 0; i < cc.length; i++) {

                    if (cc[i].equalsIgnoreCase(sCur)) {

                        out.add(new SpinnerModel(sCur, sCur + " - " + (cn[i])));
                        found = true;
                    }
                }

                if (!found) out.add(new SpinnerModel(sCur, sCur));

            } else out.add(new SpinnerModel(sCur, sCur));
        }

        return out;
    }

    /**
     * Keying the map by currency code collapses accounts sharing a currency into one entry;
     * currencies not in the code list are dropped, and entries come out in HashMap order.
     */
    public static ArrayList<SpinnerModel> loadCurrenciesFromAccounts(Resources res, Account[] all) {

        ArrayList<SpinnerModel> out = new ArrayList<SpinnerModel>();
        String[] cc = res.getStringArray(R.array.curcodes);
        String[] cn = res.getStringArray(R.array.curnames);

        HashMap<String, String> tmp = new HashMap<String, String>();
        for (Account acc : all) {

            int curIdx = Converter.indexOf(cc, acc.currency);
            if (curIdx != -1)
                tmp.put(acc.currency, cn[curIdx]);
        }

        for (String code : tmp.keySet()) {

            out.add(new SpinnerModel(code, code + " - " + tmp.get(code)));
        }

        return out;
    }

    /**
     * Each entry keeps the period number as intValue with an empty string value; the labels array
     * must be at least as long as the values array.
     */
    public static ArrayList<SpinnerModel> loadPeriods(Resources res) {

        ArrayList<SpinnerModel> out = new ArrayList<SpinnerModel>();
        int[] periodIntValues = res.getIntArray(R.array.periodvalues);
        String[] periods = res.getStringArray(R.array.periods);
        for (int i = 0; i < periodIntValues.length; i++)
            out.add(new SpinnerModel(periodIntValues[i], periods[i]));

        return out;
    }

	/**
	 * Each entry carries the account id as intValue and the currency as value, so an account
	 * "Wallet" in "EUR" gets the label "Wallet (EUR)".
	 */
	public static ArrayList<SpinnerModel> loadAccounts(Account[] all) {

		ArrayList<SpinnerModel> out = new ArrayList<SpinnerModel>();
		for (int i = 0; i < all.length; i++) {
			out.add(new SpinnerModel(all[i].id, all[i].currency, all[i].name + " (" + all[i].currency + ")"));
		}
		return out;
	}

}
