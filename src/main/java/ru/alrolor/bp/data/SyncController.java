/*
 * Runs the app's exchanges with the web service: rates download, connectivity test, sign-up,
 * sign-in, preference change and full data sync. Each call builds a JSON body by hand, starting
 * with jsonStart, and posts it through HttpPoster. It then reduces the reply to one integer
 * status: a nonzero transport code passes through (404 becomes 12), an empty body is 3, unparsable
 * JSON is 4, and a nonzero server "Status" is shifted by 20. Only sign-in and sync change the
 * local database from the reply, through DBA. The showError methods turn those status numbers into
 * toasts.
 */
package ru.alrolor.bp.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.alrolor.bp.BalanceCounter;
import ru.alrolor.bp.BpApp;
import ru.alrolor.bp.R;
import ru.alrolor.bp.util.HttpPoster;
import ru.alrolor.bp.util.HttpPosterResult;

/**
 * BP Web Sync Controller
 */
public class SyncController {

    private static final String TAG = "SyncController";
    public static boolean isSyncing = false;

    /**
     * Returns 0 on success. Otherwise it returns 12 for 404, another transport code as given, 3
     * for an empty body, 4 when the body or its "rates" array cannot be read, 5 when a rate entry
     * fails to parse, and 6 when storing fails.
     */
    public static int downloadRates() {

        Log.i(TAG, "start download rates");

        int retCode = 0;
        HttpPosterResult hpRes = HttpPoster.get("http://rates.example/currencies/getrates/API_KEY_PLACEHOLDER");

        if (hpRes.ResultCode != 0) {
            retCode = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;

        } else {

            String json = hpRes.Content;

            if (TextUtils.isEmpty(json))
                retCode = 3;
            else {

                JSONObject jObj = null;

                try {
                    jObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jObj == null) {
                    retCode = 4;
                } else {

                    JSONArray jRates = null;
                    try {
                        jRates = jObj.getJSONArray("rates");
                    } catch (JSONException e) {
                        retCode = 4;
                    }

                    // retCode is still 0 only when "rates" was read, so jRates is non-null inside
                    // this branch.
                    if (retCode == 0) {

                        ArrayList<ExchangeRate> rates = new ArrayList<ExchangeRate>();

                        try {
                            // One bad entry abandons the whole batch with 5, so the stored rates
                            // are never replaced with a partial list.
                            for (int i = 0; i < jRates.length(); i++) {

                                ExchangeRate ex = ExchangeRate.fromJson(jRates.getJSONObject(i));
                                rates.add(ex);
                            }
                        } catch (JSONException e) {
                            retCode = 5;
                        }

                        if (retCode == 0) {

                            Log.i(TAG, "rates downloaded");
                            DBA db_conn = new DBA(BpApp.getContext());
                            try {

                                // Existing rates are deleted before the new ones are inserted, so
                                // the table holds only the downloaded set.
                                // BalanceCounter.dropRates and the update time follow only once
                                // both database steps have returned.
                                db_conn.open();
                                db_conn.deleteAllRates();
                                db_conn.insertRates(rates);
                                db_conn.close();
                                // Nulling the reference after close keeps the catch block from
                                // closing the connection a second time when a later step throws.
                                db_conn = null;
                                BalanceCounter.dropRates();
                                BpApp.getSettings().setLastCurrencyUpdate(System.currentTimeMillis());

                                Log.i(TAG, "rates stored");
                            } catch (Throwable tr) {
                                if (db_conn != null) {
                                    db_conn.close();
                                }
                                retCode = 6;
                                Log.i(TAG, "store rates failed: " + tr.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return retCode;
    }

    /**
     * Opens a JSON object with the fields every request shares and leaves a trailing ", ". Each
     * caller must append at least one more field and the closing brace.
     */
    private static StringBuilder jsonStart(long now) {

        return new StringBuilder("{ ")
                .append("\"AppType\" : \"android\", ")
                .append("\"AppVersion\" : ").append(BpApp.apiVersion()).append(", ")
                .append("\"AppPro\" : ").append(BpApp.pro() ? "1" : "0").append(", ")
                .append("\"AppFullVersion\" : \"").append(BpApp.appVersion()).append("\", ")
                .append("\"Timestamp\" : ").append(now).append(", ");
    }

    /**
     * Sends only the shared header plus a dummy field; the server's Status and Message become the
     * result, so a server status of 3 is reported as 23.
     */
    public static WebSyncResult test() {

        WebSyncResult sRes = new WebSyncResult();
        long now = System.currentTimeMillis();

        StringBuilder jsonBuilder = jsonStart(now)
                .append("\"Test\" : \"Test\" ")
                .append("}");

        HttpPosterResult hpRes = HttpPoster.post(BpApp.urlBase(true) + "/vapi/test/", jsonBuilder.toString());

        if (hpRes.ResultCode != 0) {
            sRes.status = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;
        } else {

            String json = hpRes.Content;

            if (TextUtils.isEmpty(json))
                sRes.status = 3;
            else {

                JSONObject jObj = null;

                try {
                    jObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jObj == null)
                    sRes.status = 4;
                else {

                    try {
                        sRes.status = jObj.getInt("Status");
                        sRes.message = jObj.getString("Message");

                        // The offset keeps server statuses apart from the local codes 3 to 12,
                        // which the showError methods rely on.
                        if (sRes.status != 0)
                            sRes.status += 20; // add offset

                    } catch (JSONException e) {
                        sRes.status = 4;
                    }
                }
            }
        }

        return sRes;
    }

    /**
     * Before any request, local rows are cleaned with deleteAllDeletedByStatus(false); if that
     * fails, the result is 9 and nothing is sent.
     */
    public static WebSyncResult signUp(String email, String pwd) {

        // trim input
        email = email.trim();
        pwd = pwd.trim();

        WebSyncResult sRes = new WebSyncResult();
        long now = System.currentTimeMillis();
        DBA db_conn = new DBA(BpApp.getContext());

        db_conn.open();
        boolean dbCleanResult = db_conn.deleteAllDeletedByStatus(false);
        db_conn.close();

        if (!dbCleanResult) {
            sRes.status = 9;
        } else {

            // Backslashes are escaped before quotes. For input a"b the result is a\"b; in the
            // reverse order the backslash added for the quote would itself be doubled, giving
            // a\\"b and ending the string early.
            StringBuilder jsonBuilder = jsonStart(now)
                    .append("\"Email\" : \"").append(email.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", ")
                    .append("\"Pwd\" : \"").append(pwd.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ")
                    .append("}");

            HttpPosterResult hpRes = HttpPoster.post(BpApp.urlBase(true) + "/vapi/signup/", jsonBuilder.toString());

            if (hpRes.ResultCode != 0) {
                sRes.status = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;
            } else {

                String json = hpRes.Content;

                if (TextUtils.isEmpty(json))
                    sRes.status = 3;
                else {

                    JSONObject jObj = null;

                    try {
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jObj == null)
                        sRes.status = 4;
                    else {

                        try {
                            sRes.status = jObj.getInt("Status");
                            sRes.message = jObj.getString("Message");

                            if (sRes.status != 0)
                                sRes.status += 20; // add offset
                            else {
                                // store auth token
                                String token = jObj.getString("Token");
                                // The email and token are saved only when the server reports
                                // status 0. A reply that lacks "Token" still ends as status 4,
                                // with nothing saved.
                                BpApp.getSettings().setWebAuth(email, token.trim());
                            }

                        } catch (JSONException e) {
                            sRes.status = 4;
                        }
                    }
                }
            }
        }

        return sRes;
    }

    /**
     * Same request shape as signUp, but the cleanup uses deleteAllDeletedByStatus(true). On
     * success the server's accounts and categories are merged into the local database.
     */
    public static WebSyncResult signIn(String email, String pwd) {

        // trim input
        email = email.trim();
        pwd = pwd.trim();

        WebSyncResult sRes = new WebSyncResult();
        long now = System.currentTimeMillis();
        DBA db_conn = new DBA(BpApp.getContext());

        db_conn.open();
        boolean dbCleanResult = db_conn.deleteAllDeletedByStatus(true);
        db_conn.close();

        if (!dbCleanResult) {
            sRes.status = 9;
        } else {

            StringBuilder jsonBuilder = jsonStart(now)
                    .append("\"Email\" : \"").append(email.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", ")
                    .append("\"Pwd\" : \"").append(pwd.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ")
                    .append("}");

            HttpPosterResult hpRes = HttpPoster.post(BpApp.urlBase(true) + "/vapi/signin/", jsonBuilder.toString());

            if (hpRes.ResultCode != 0) {
                sRes.status = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;
            } else {

                String json = hpRes.Content;

                if (TextUtils.isEmpty(json))
                    sRes.status = 3;
                else {

                    JSONObject jObj = null;

                    try {
                        jObj = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jObj == null)
                        sRes.status = 4;
                    else {

                        try {
                            sRes.status = jObj.getInt("Status");
                            sRes.message = jObj.getString("Message");

                            if (sRes.status != 0) {
                                sRes.status += 20; // add offset
                                // Early returns here skip the merge, so a failed sign-in leaves
                                // local data untouched.
                                return sRes;
                            } else {
                                // store auth token
                                String token = jObj.getString("Token");
                                // The token is stored before the account and category arrays are
                                // parsed. A parse failure below therefore returns 4 with the
                                // credentials already saved.
                                BpApp.getSettings().setWebAuth(email, token.trim());
                            }

                        } catch (JSONException e) {
                            sRes.status = 4;
                            return sRes;
                        }

                        // parse result
                        ArrayList<Account> newAccounts = new ArrayList<Account>();
                        ArrayList<Category> newCategories = new ArrayList<Category>();

                        try {

                            JSONArray jAccounts = jObj.getJSONArray("Accounts");
                            JSONArray jCategories = jObj.getJSONArray("Categories");

                            for (int i = 0; i < jAccounts.length(); i++)
                                newAccounts.add(Account.fromJson(jAccounts.getJSONObject(i)));

                            for (int i = 0; i < jCategories.length(); i++)
                                newCategories.add(Category.fromJson(jCategories.getJSONObject(i)));

                        } catch (JSONException e) {
                            // json parse error
                            sRes.status = 4;
                            return sRes;
                        }

                        // The connection closed after the cleanup is reopened here; the same DBA
                        // object serves both phases.
                        db_conn.open();
                        db_conn.mergeAccountsAndCategories(newAccounts, newCategories);
                        db_conn.close();
                    }
                }
            }
        }

        return sRes;
    }

    /**
     * Sends the stored token with the new email and password, which may be empty. Locally, only
     * the email can change, and only on success with a non-empty new email, reusing the current
     * token.
     */
    public static WebSyncResult setPreferences(String newEmail, String newPwd) {

        // trim input
        newEmail = newEmail.trim();
        newPwd = newPwd.trim();

        WebSyncResult sRes = new WebSyncResult();
        long now = System.currentTimeMillis();

        StringBuilder jsonBuilder = jsonStart(now)
                .append("\"Token\" : \"").append(BpApp.getSettings().WebAuthToken.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", ")
                .append("\"Email\" : \"").append(newEmail.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", ")
                .append("\"Password\" : \"").append(newPwd.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ")
                .append("}");

        HttpPosterResult hpRes = HttpPoster.post(BpApp.urlBase(true) + "/vapi/setpreferences/", jsonBuilder.toString());

        if (hpRes.ResultCode != 0) {
            sRes.status = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;
        } else {

            String json = hpRes.Content;

            if (TextUtils.isEmpty(json))
                sRes.status = 3;
            else {

                JSONObject jObj = null;

                try {
                    jObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jObj == null)
                    sRes.status = 4;
                else {

                    try {
                        sRes.status = jObj.getInt("Status");
                        sRes.message = jObj.getString("Message");

                        if (sRes.status != 0)
                            sRes.status += 20; // add offset
                        else if (!TextUtils.isEmpty(newEmail)) {
                            // store new email
                            BpApp.getSettings().setWebAuth(newEmail, BpApp.getSettings().WebAuthToken);
                        }

                    } catch (JSONException e) {
                        sRes.status = 4;
                    }
                }
            }
        }

        return sRes;
    }

    /**
     * Uploads all local accounts, categories, payments and parts in one request, with local ids
     * rewritten as server ids (sIds). It then saves what the server returns, using the reverse
     * maps to turn server ids back into local ids. On success, the stored last-sync time is the
     * timestamp taken before the data was read and sent.
     */
    public static WebSyncResult sync() {

        WebSyncResult sRes = new WebSyncResult();
        long now = System.currentTimeMillis();
        DBA db_conn;

        // read data
        db_conn = new DBA(BpApp.getContext());
        db_conn.open();

        Account[] ds_accounts = db_conn.getAllAccounts(true);
        Category[] ds_categories = db_conn.getAllCategories(true);
        Payment[] ds_payments = db_conn.getAllPaymentsSortByDate(true);
        Part[] ds_parts = db_conn.getAllParts(true);

        // update account sid
        for (Account acc : ds_accounts) {
            // Accounts without a server id get a random UUID. It is written to the database before
            // upload so later syncs send the same id; categories and payments get no such step
            // here.
            if (TextUtils.isEmpty(acc.sId)) {

                acc.sId = UUID.randomUUID().toString();
                db_conn.updateAccount(acc, true);
            }
        }

        db_conn.close();

        // translate ids to sids
        HashMap<Long, String> accountSid = new HashMap<Long, String>();
        // The sId-to-id maps are handed to saveSyncResult. If several rows share an sId, the map
        // keeps the last one read.
        HashMap<String, Long> accountIdFSid = new HashMap<String, Long>();
        HashMap<Long, String> categorySid = new HashMap<Long, String>();
        HashMap<String, Long> categoryIdFSid = new HashMap<String, Long>();
        HashMap<Long, String> paymentSid = new HashMap<Long, String>();
        HashMap<String, Long> paymentIdFSid = new HashMap<String, Long>();

        for (Account acc : ds_accounts) {
            accountSid.put(acc.id, acc.sId);
            accountIdFSid.put(acc.sId, acc.id);
        }

        for (Category cat : ds_categories) {
            categorySid.put(cat.id, cat.sId);
            categoryIdFSid.put(cat.sId, cat.id);
        }

        for (Payment p : ds_payments) {
            paymentSid.put(p.id, p.sId);
            paymentIdFSid.put(p.sId, p.id);
        }

        for (Payment p : ds_payments) {

            // If the payment's account was not among those loaded, this lookup gives null.
            p.tempAccountSid = accountSid.get(p.accountid);

            // "-1" stands for "no target account". It is kept when toAccountId is -1 or points to
            // an account missing from the map.
            p.tempToAccountSid = "-1";
            if (p.toAccountId != -1 && accountSid.containsKey(p.toAccountId))
                p.tempToAccountSid = accountSid.get(p.toAccountId);

            // Category ids -1 and -2 are sent as the strings "-1" and "-2" rather than looked up;
            // any other id is translated.
            if (p.categoryId == -1)
                p.tempCategorySid = "-1";
            else if (p.categoryId == -2)
                p.tempCategorySid = "-2";
            else
                p.tempCategorySid = categorySid.get(p.categoryId);

            // TextUtils.isEmpty treats null as empty, so failed lookups also fall back to "-1"
            // here.
            if (TextUtils.isEmpty(p.tempToAccountSid))
                p.tempToAccountSid = "-1";

            if (TextUtils.isEmpty(p.tempCategorySid))
                p.tempCategorySid = "-1";
        }

        // A part whose payment was not loaded gets a null payment sId.
        for (Part part : ds_parts)
            part.tempPaymentSId = paymentSid.get(part.paymentId);

        // create json
        StringBuilder jsonBuilder = jsonStart(now)
                .append("\"Token\" : \"").append(BpApp.getSettings().WebAuthToken.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", ");
        // The four fillJson calls are separated by literal commas, so each must write exactly one
        // complete JSON member for the body to stay valid.
        Account.fillJson(jsonBuilder, ds_accounts);
        jsonBuilder.append(",");
        Category.fillJson(jsonBuilder, ds_categories);
        jsonBuilder.append(",");
        Payment.fillJson(jsonBuilder, ds_payments);
        jsonBuilder.append(",");
        Part.fillJson(jsonBuilder, ds_parts);
        jsonBuilder.append("}");

        // post to web service
        HttpPosterResult hpRes = HttpPoster.post(BpApp.urlBase(true) + "/vapi/sync/", jsonBuilder.toString());

        if (hpRes.ResultCode != 0) {
            sRes.status = hpRes.ResultCode == 404 ? 12 : hpRes.ResultCode;
        } else {

            String json = hpRes.Content;

            if (TextUtils.isEmpty(json))
                sRes.status = 3;
            else {

                JSONObject jObj = null;

                try {
                    jObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jObj == null)
                    sRes.status = 4;
                else {

                    try {
                        sRes.status = jObj.getInt("Status");
                        sRes.message = jObj.getString("Message");

                        if (sRes.status != 0) {
                            sRes.status += 20; // add offset

                            // Status 21 (server status 1) clears the stored email, token and
                            // last-sync time before returning.
                            if (sRes.status == 21) { // then auth failed

                                // clean auth preferences
                                BpApp.getSettings().setWebAuth("", "");
                                BpApp.getSettings().setLastSync(0);
                            }

                            return sRes;
                        }

                    } catch (JSONException e) {
                        sRes.status = 4;
                        return sRes;
                    }

                    // parse result
                    ArrayList<Account> newAccounts = new ArrayList<Account>();
                    ArrayList<Category> newCategories = new ArrayList<Category>();
                    ArrayList<Payment> newPayments = new ArrayList<Payment>();
                    ArrayList<Part> newParts = new ArrayList<Part>();

                    try {

                        JSONArray jAccounts = jObj.getJSONArray("Accounts");
                        JSONArray jCategories = jObj.getJSONArray("Categories");
                        JSONArray jPayments = jObj.getJSONArray("Payments");
                        JSONArray jParts = jObj.getJSONArray("Parts");

                        for (int i = 0; i < jAccounts.length(); i++)
                            newAccounts.add(Account.fromJson(jAccounts.getJSONObject(i)));

                        for (int i = 0; i < jCategories.length(); i++)
                            newCategories.add(Category.fromJson(jCategories.getJSONObject(i)));

                        for (int i = 0; i < jPayments.length(); i++)
                            newPayments.add(Payment.fromJson(jPayments.getJSONObject(i)));

                        for (int i = 0; i < jParts.length(); i++)
                            newParts.add(Part.fromJson(jParts.getJSONObject(i)));

                    } catch (JSONException e) {
                        // json parse error
                        sRes.status = 4;
                        return sRes;
                    }

                    // newData is set when any of the four returned arrays is non-empty, even if
                    // only parts came back.
                    if (newAccounts.size() > 0 || newCategories.size() > 0 || newPayments.size() > 0 || newParts.size() > 0)
                        sRes.newData = true; // server have new data

                    boolean dbRes = false;

                    db_conn.open();
                    // saveSyncResult receives the server rows along with the three sId-to-id maps
                    // built before upload.
                    dbRes = db_conn.saveSyncResult(newAccounts, newCategories, newPayments, newParts, accountIdFSid, categoryIdFSid, paymentIdFSid);
                    db_conn.close();

                    // If saving fails, the result is 9 and the last-sync time keeps its old value.
                    if (dbRes)
                        BpApp.getSettings().setLastSync(now);
                    else
                        sRes.status = 9;

                }
            }
        }

        return sRes;
    }

    /**
     * Handles the codes shared by all calls and returns true when it has shown a toast. The caller
     * then skips its own message; 23 to 26 are server statuses 3 to 6 after the offset.
     */
    private static boolean showBasicError(WebSyncResult sRes, Context c) {

        switch (sRes.status) {

            case 3:
            case 4:
            case 5:
                Toast.makeText(c, "Error reading server response", Toast.LENGTH_SHORT).show();
                return true;

            // 12 is what a 404 becomes; 10 and 11 arrive as HttpPoster result codes.
            case 10:
            case 11:
            case 12:
                Toast.makeText(c, "Connection error", Toast.LENGTH_SHORT).show();
                return true;

            case 9:
                Toast.makeText(c, "DB error", Toast.LENGTH_SHORT).show();
                return true;

            case 23:
            case 24:
            case 25:
                Toast.makeText(c, c.getResources().getString(R.string.toast_error) + " (" + String.valueOf(sRes.status) + ")", Toast.LENGTH_SHORT).show();
                return true;
            case 26:
                Toast.makeText(c, R.string.toast_update_app, Toast.LENGTH_LONG).show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Nothing is shown for status 0. Codes 28 to 30 are server statuses 8 to 10, and any other
     * code is shown with the server's message.
     */
    public static void showErrorSignUp(WebSyncResult sRes, Context c) {
        if (sRes.status == 0) return;
        if (showBasicError(sRes, c)) return;  // error message shown

        switch (sRes.status) {

            case 28:
                Toast.makeText(c, R.string.toast_signup_email_used, Toast.LENGTH_LONG).show();
                break;

            case 29:
                Toast.makeText(c, R.string.toast_signup_email_invalid, Toast.LENGTH_LONG).show();
                break;

            case 30:
                Toast.makeText(c, R.string.toast_signup_pwd_short, Toast.LENGTH_LONG).show();
                break;

            default:

                Toast.makeText(c, c.getResources().getString(R.string.toast_error) + " (" + String.valueOf(sRes.status) + "): " + sRes.message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Status 21 gets a dedicated "not authorized" message; other unhandled codes show the number
     * and the server message.
     */
    public static void showErrorSignIn(WebSyncResult sRes, Context c) {
        if (sRes.status == 0) return;
        if (showBasicError(sRes, c)) return;  // error message shown

        switch (sRes.status) {
            case 21:
                Toast.makeText(c, R.string.toast_not_authorized, Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(c, c.getResources().getString(R.string.toast_error) + " (" + String.valueOf(sRes.status) + "): " + sRes.message, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Status 21 here follows the auth reset sync performs for that code.
     */
    public static void showErrorSync(WebSyncResult sRes, Context c) {
        if (sRes.status == 0) return;
        if (showBasicError(sRes, c)) return;  // error message shown

        switch (sRes.status) {
            case 21:
                Toast.makeText(c, "Auth error", Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(c, c.getResources().getString(R.string.toast_error) + " (" + String.valueOf(sRes.status) + "): " + sRes.message, Toast.LENGTH_SHORT).show();
                break;
        }

    }

}
