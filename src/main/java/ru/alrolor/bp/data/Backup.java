/*
 * Writes all accounts, categories and payments to a CSV file on external storage and rebuilds the
 * database from such a file. Backup reads everything through DBA and renumbers account and
 * category ids to their array positions so the file refers only to itself. It then writes three
 * sections, each a title row, a header row and data rows, with each payment row followed by "*"
 * rows for its parts. Restore parses the whole file with a versioned Restore parser before
 * touching the database, then deletes all data, inserts the parsed items, remaps file ids to the
 * new database ids and ends with fixParts.
 */
package ru.alrolor.bp.data;

import android.nfc.FormatException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import au.com.bytecode.opencsv.CSVReader;

import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.TimeCounter;

public class Backup {
	
	/**
	 * Data backup
	 * @param separator - field separator used in the file
	 * @param debug - no file header, names left empty, debug file name
	 * @return String[code, message], code: "0" - success,
	 *         "1" - no external storage,
	 *         "2" - failed writing to storage
	 */
	public static String[] performBackup(String separator, boolean debug) {
		if (!FileWriter.isSDReady()) {
			return new String[] { "1", "SD not mounted!" };
		}
		
		Calendar calendar = Calendar.getInstance();
		
		// All data is read up front and the database closed before the file is written, so the
		// renumbering below changes only these in-memory copies.
		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		Account[] accounts = dba.getAllAccounts();
		Category[] categories = dba.getAllCategories();
		Payment[] payments = dba.getAllPaymentsSortByDate();
		dba.close();
		
		//database ids of accounts and categories are replaced by their array indices,
		//these indices are the ids written to the csv file; each id is remapped only once
		boolean[] toAccountPassed = new boolean[payments.length];
		boolean[] categoryPassed = new boolean[payments.length];
		// The passed flags matter because a renumbered id can equal a later account's database id:
		// with accounts of ids 3 and 0, a payment on account 3 becomes 0 at i = 0, and without the
		// flag it would then match the account with id 0 at i = 1 and become 1.
		for (int i = 0; i < accounts.length; i++) {
			for (int k = 0; k < payments.length; k ++) {
				// A toAccountId of -1 is never matched, so payments without a target account keep
				// -1 in the file.
				if (!toAccountPassed[k] && payments[k].toAccountId != -1 && payments[k].toAccountId == accounts[i].id) {
					payments[k].toAccountId = i;
					toAccountPassed[k] = true;
				}
				if (!payments[k].backupPassed && payments[k].accountid == accounts[i].id) {
					payments[k].accountid = i;
					payments[k].backupPassed = true; //remap account id only once
				}
			}
			// The account's own id is overwritten only after its payments are matched, so each
			// pass compares against the database id of the account at that position.
			accounts[i].id = i;
		}
		for (int i = 0; i < categories.length; i++) {
			for (int k = 0; k < payments.length; k ++) {
				// Category ids -1 and -2 are kept unchanged in the file; restore passes them
				// through the same way.
				if (payments[k].categoryId != -1 && payments[k].categoryId != -2) {
					if (!categoryPassed[k] && payments[k].categoryId == categories[i].id) {
						payments[k].categoryId = i;
						categoryPassed[k] = true;
					}
				}
			}
			categories[i].id = i;
		}
		
		File folder = FileWriter.prepareDirectory();
		if (!folder.canWrite()) {
			return new String[] { "2", "Failed writing to SD!" };
		}

		File file = new File(Environment.getExternalStorageDirectory() + "/BudgetPlanner/" + (debug ? "debug" : "backup") + "_" 
				+ nowToString() + (debug ? ".txt" : ".csv"));

		FileOutputStream stream = null;
		try {
			// The name carries a timestamp to the second, so a backup made within the same second
			// replaces the earlier file.
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
			stream = new FileOutputStream(file);
			
			// The calendar is set to the current time to stamp the header row; debug output writes
			// none of the three header rows.
			calendar.setTimeInMillis(System.currentTimeMillis());
			if(!debug) {
				// The second field of this first row, "Version: 2", is what performRestore splits
				// at the colon to choose its parser.
				stream.write(("Budget Planner backup" + separator + "Version: 2" + separator
						+ intDateToString(TimeCounter.calendarToInt(calendar)) + "\r\n").getBytes());
				stream.write(("Date format: dd-MM-yyyy\r\n").getBytes());

				stream.write(("Period values: once; daily; weekly; 2 weeks; monthly; 2 months; 3 months; 6 months; year\r\n")
						.getBytes());
			}

			stream.write(("accounts\r\n").getBytes());
			stream.write(("accountid" + separator + "name" + separator + "currency" + separator + "created" + separator + "uid\r\n").getBytes());
			for (int i = 0; i < accounts.length; i ++) {
				if (!writeAccount(accounts[i], stream, separator, debug)) {
					// Any failed row aborts the whole backup with code 2.
					throw new Exception();
				}
			}
			stream.write(("categories\r\n").getBytes());
			stream.write(("categoryid" + separator + "type" + separator + "index" + separator + "name" + separator + "color" 
					+ separator + "icon" + separator + "uid\r\n").getBytes());
			for (int i = 0; i < categories.length; i ++) {
				if (!writeCategory(categories[i], stream, separator, debug)) {
					throw new Exception();
				}
			}
			stream.write(("payments\r\n").getBytes());
			stream.write(("accountid" + separator + "amount" + separator + "startdate" + separator + "enddate" + 
					separator + "period" + separator + "name" + separator + "toaccountid" + separator 
					+ "categoryid" + separator + "uid\r\n").getBytes());
			for (int i = 0; i < payments.length; i ++) {
				if (!writePayment(payments[i], stream, separator, debug)) {
					throw new Exception();
				}
			}
			stream.flush();
			stream.close();
		} catch (Exception e) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e1) {
			}
			// Any exception, including a false return from a row writer, ends the backup with code
			// 2.
			return new String[] { "2", "Failed writing to SD!" };
		}

		// Debug runs return only the file name as the message.
		return debug ? new String[] { "0", file.getName() } : new String[] { "0", "Backup file: sdcard/BudgetPlanner/" + file.getName() };
	}

	/**
	 * Data restore from backup file
	 * @param fileName - name of the backup file in the BudgetPlanner folder
	 * @return 0 - success,
	 *         1 - no external storage or failed reading file,
	 *         2 - unsupported file format
	 */
	public static int performRestore(String fileName) {
		if (!FileWriter.isSDReady()) {
			return 1;
		}

		File file = new File(Environment.getExternalStorageDirectory() + "/BudgetPlanner/" + fileName);
		if (!file.canRead()) {
			return 1;
		}

		Hashtable<Long, Long> accountIds = new Hashtable<Long, Long>();
		Hashtable<Long, Long> categoryIds = new Hashtable<Long, Long>();

		Account accounts[];
		Category categories[];
		Payment payments[];

		//parsing
		try {
			FileInputStream stream = new FileInputStream(file);
			InputStreamReader sr = new InputStreamReader(stream);
			CSVReader reader = new CSVReader(sr);
			String[] values;
			ArrayList<String[]> rows = new ArrayList<String[]>();

			// Rows whose first field is blank are skipped, and the loop ends only when readNext
			// returns null at end of input.
			while (true) {
				values = reader.readNext();
				if (values != null && values.length > 0 && !values[0].trim().equalsIgnoreCase(""))
					rows.add(values);
				else if (values == null)
					break;
			}
			reader.close();
			// An empty file or a first row without "Version: N" in its second field is not a backup.
			Restore restore;
			try {
				// For a first row "Budget Planner backup,Version: 2,..." the second field splits
				// at ":" into "Version" and " 2", giving version 2; a missing row, field or colon,
				// or a non-number, throws and returns 2.
				restore = Restore.create(Integer.parseInt(rows.get(0)[1].split(":")[1].trim()));
			} catch (RuntimeException e) {
				return 2;
			}
			if (restore == null) {
				return 2;
			}
			// Accounts are parsed before payments because the payment parser receives the parsed
			// accounts.
			accounts = restore.parseAccounts(rows);
			categories = restore.parseCategories(rows);
			payments = restore.parsePayments(rows, accounts);
		} catch (FormatException e) {
			return 2;
		} catch (Exception e) {
			return 1;
		}

		//existing data is deleted only once the file has parsed
		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		// Parts go first, then payments, accounts and categories; the category cache is cleared so
		// later reads see only the restored categories.
		dba.deleteAllPartsForever();
		dba.deleteAllPaymentsForever();
		dba.deleteAllAccountsForever();
		dba.deleteAllCategoriesForever();
		Category.categoriesCache = null;
		dba.close();
		// The currency setting is reset to "-1" and the account list emptied; the list is filled
		// again with the new ids once everything is inserted.
		BpApp.getSettings().setCurrency("-1");
		BpApp.getSettings().setAccounts(new long[0]);

		//insert
		dba.open();
		for (int i = 0; i < accounts.length; i ++) {
			// The file's id is kept before insertion and paired with the id the account holds
			// afterwards, building the file-to-database id map used for payments below.
			long id = accounts[i].id;
			dba.insertAccount(accounts[i], true, true);
			accountIds.put(id, accounts[i].id);
		}
		for (int i = 0; i < categories.length; i ++) {
			long id = categories[i].id;
			dba.insertCategory(categories[i], true, true);
			categoryIds.put(id, categories[i].id);
		}
		for (int i = 0; i < payments.length; i ++) {
			// A payment's own account is looked up directly, while a target account or category
			// not in the map falls back to -1.
			payments[i].accountid = accountIds.get(payments[i].accountid);
			if (payments[i].toAccountId != -1) {
				if (accountIds.containsKey(payments[i].toAccountId)) {
					payments[i].toAccountId = accountIds.get(payments[i].toAccountId);
				} else {
					payments[i].toAccountId = -1;
				}
			}
			if (payments[i].categoryId != -1 && payments[i].categoryId != -2) {
				if (categoryIds.containsKey(payments[i].categoryId)) {
					payments[i].categoryId = categoryIds.get(payments[i].categoryId);
				} else {
					payments[i].categoryId = -1;
				}
			}
			dba.insertPayment(payments[i], true, true);
			// Parts read into partsOLD are stored only for periodic payments, and only after the
			// payment insert so each part can take the payment's id.
			if (payments[i].period > 0 && payments[i].partsOLD != null) {
				for (Part part : payments[i].partsOLD) {
					part.paymentId = payments[i].id;
					dba.insertPart(part, true);
				}
			}
		}
		dba.close();
		 
		//final
		long accountsList[] = new long[accounts.length];
		for (int i = 0; i < accounts.length; i ++) {
			accountsList[i] = accounts[i].id;
		}
		BpApp.getSettings().setAccounts(accountsList);
		fixParts();
		
		return 0;
	}

	/**
	 * Runs the per-payment check over every payment in one database session, sharing a single
	 * Calendar.
	 */
	public static void fixParts() {
		DBA dba = new DBA(BpApp.getContext());
		dba.open();
		Payment payments[] = dba.getAllPaymentsSortByDate();
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < payments.length; i ++) {
			fixParts(payments[i], dba, calendar);
		}
		dba.close();
	}
	
	/**
	 * A payment without cached parts is left alone. A once-payment (period 0) has all its parts
	 * deleted in the database, and then each cached part whose date TimeCounter rejects for this
	 * payment is deleted as well.
	 */
	public static void fixParts(Payment payment, DBA dba, Calendar calendar) {
		if (payment.cachedParts == null || payment.cachedParts.length == 0) {
			return;
		}

		if (payment.period == 0) {
			dba.deletePartsForPayment(payment.id, false);
		}
		for (Part part : payment.cachedParts) {
			if (!TimeCounter.isPartDateValid(payment, part, calendar)) {
				dba.deletePart(part, false);
			}
		}
	}
	
	/**
	 * Each row writer returns false instead of throwing, so performBackup can abort on the first
	 * failed row; the created time goes through a Calendar into the packed int date and then to
	 * dd-MM-yyyy.
	 */
	private static boolean writeAccount(Account a, OutputStream stream, String separator, boolean debug) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(a.created);
		try {
			stream.write((a.id + separator).getBytes());
			// In debug mode names are left empty; double quotes inside names become single
			// quotes so the quoted CSV field stays intact.
			stream.write(("\"" + (debug ? "" : a.name.replace("\"", "'")) + "\"" + separator).getBytes());
			stream.write((a.currency + separator).getBytes());
			stream.write((intDateToString(TimeCounter.calendarToInt(calendar)) + separator).getBytes());
			stream.write(("\"" + a.sId + "\"\r\n").getBytes());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean writeCategory(Category item, OutputStream stream, String separator, boolean debug) {
		try {
			stream.write((item.id + separator).getBytes());
			stream.write(("\"" + (item.isExpense ? "exp" : "inc") + "\"" + separator).getBytes());
			stream.write((item.index + separator).getBytes());
			stream.write(("\"" + (debug ? "" : item.name.replace("\"", "'")) + "\"" + separator).getBytes());
			stream.write(("\"" + item.color + "\"" + separator).getBytes());
			stream.write((item.icon + separator).getBytes());
			stream.write(("\"" + item.sId + "\"\r\n").getBytes());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A payment row is followed by its part rows, each "*", amount, date and paid flag. A
	 * once-payment writes no stored parts; if paid, it gets one part built from its own amount and
	 * start date.
	 */
	private static boolean writePayment(Payment payment, OutputStream stream, String separator, boolean debug) {
		try {
			stream.write((payment.accountid + separator).getBytes());
			stream.write(((BpApp.formatCurrencyForEdit(payment.amount, true)) + separator).getBytes());
			stream.write((intDateToString(payment.startdate) + separator).getBytes());
			// TimeCounter.maxDate marks a payment with no end date and is written as "none".
			if (payment.enddate == TimeCounter.maxDate) {
				stream.write(("none" + separator).getBytes());
			} else {
				stream.write((intDateToString(payment.enddate) + separator).getBytes());
			}
			stream.write((periodToString(payment.period) + separator).getBytes());
			stream.write(("\"" + (debug ? "" : payment.name.replace("\"", "'")) + "\"" + separator).getBytes());
			stream.write((payment.toAccountId + separator).getBytes());
			stream.write((payment.categoryId + separator).getBytes());
			stream.write(("\"" + payment.sId + "\"\r\n").getBytes());

			if (payment.period == 0) {
				//once-payment: a single paid part is written from the payment itself
				if (payment.isPaid) {
					stream.write(("*" + separator).getBytes());
					stream.write(((BpApp.formatCurrencyForEdit(payment.amount, true)) + separator).getBytes());
					stream.write((intDateToString(payment.startdate) + separator).getBytes());
					stream.write(("true\r\n").getBytes());
				}
			} else if (payment.cachedParts != null) {
				//periodic payments: all cached parts are written
				for (Part part : payment.cachedParts) {
					stream.write(("*" + separator).getBytes());
					stream.write(((BpApp.formatCurrencyForEdit(part.amount, true)) + separator).getBytes());
					stream.write((intDateToString(part.date) + separator).getBytes());
					stream.write(((part.paid ? "true" : "false") + "\r\n").getBytes());
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static String nowToString() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendarToString(calendar);
	}
	
	/**
	 * Expects eight digits laid out as year, zero-based month and day, as the +1 on the month
	 * shows, and returns dd-MM-yyyy; month digits 00 with day digits 07 give 07-01 followed by the
	 * year. Shorter values throw at substring.
	 */
	private static String intDateToString(int date) {
		String s = String.valueOf(date);
		String month = String.valueOf(Integer.parseInt(s.substring(4, 6)) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		return s.substring(6, 8) + "-" + month + "-" + s.substring(0, 4);
	}

	/**
	 * Builds year_month_day_hh_mm_ss for file names; only the time parts are padded, so 9:05:03 on
	 * day 4 of the third month gives year_3_4_09_05_03.
	 */
	private static String calendarToString(Calendar calendar) {
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String hh = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String mm = String.valueOf(calendar.get(Calendar.MINUTE));
		String ss = String.valueOf(calendar.get(Calendar.SECOND));
		if (hh.length() == 1)
			hh = "0" + hh;
		if (mm.length() == 1)
			mm = "0" + mm;
		if (ss.length() == 1)
			ss = "0" + ss;
		return year + "_" + month + "_" + day + "_" + hh + "_" + mm + "_" + ss;
	}
	
	/**
	 * Codes 0 and 1 both give "once", and any code outside 0 to 10 gives an empty string.
	 */
	private static String periodToString(int period) {
		switch (period) {
		case 0: return "once";
		case 1: return "once";
		case 2: return "daily";
		case 3: return "weekly";
		case 4: return "monthly";
		case 5: return "year";
		case 6: return "2 weeks";
		case 7: return "4 weeks";
		case 8: return "2 months";
		case 9: return "3 months";
		case 10: return "6 months";
		default:
			break;
		}
		return "";
	}

}
