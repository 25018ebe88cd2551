/*
 * Runs SyncController's sign-up, sign-in, sync, account changes and rate downloads, and the SignIn
 * screen, against a SyncServer started on a free loopback port for each test. setUp sets the JVM's
 * standard HTTP proxy properties to that port so the app's HTTP requests reach the server, and
 * tearDown clears them and stops the server. The tests check the returned status, the auth and
 * sync state kept in BpApp settings, and the database after each round. A status of 0 is what
 * every successful call is asserted to return.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import ru.alrolor.bp.activities.SignIn;
import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;
import ru.alrolor.bp.data.SyncController;
import ru.alrolor.bp.data.WebSyncResult;
import syncserver.SyncServer;

/** Web sync and exchange rates, against the stand-in server on a loopback port. */
public class SyncTest extends AppTest {
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort() reports the port actually bound.
        server = SyncServer.start(0);
        proxy(server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared, so later tests do not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * For a sign-up, the form is switched to sign-up mode before the fields are filled, and then
     * the matching button is pressed.
     */
    private static SignIn signInScreen(String email, String password, boolean signUp) {
        SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
        if (signUp) {
            s.findViewById(R.id.signin_btn_bottom_signup).performClick();
        }
        ((EditText) s.findViewById(R.id.signin_txt_email)).setText(email);
        ((EditText) s.findViewById(R.id.signin_txt_password)).setText(password);
        s.findViewById(signUp ? R.id.signin_btn_signup : R.id.signin_btn_signin).performClick();
        return s;
    }

    private static void waitForToastOrFinish(SignIn s) {
        // The request runs off the main thread, so this polls until the screen closes on success
        // or shows a toast on failure.
        TestData.waitFor(() -> s.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void signUpAndSignIn() {
        TestData.account("Cash", "USD");
        SignIn up = signInScreen("ann@example.com", "secret1", true);
        waitForToastOrFinish(up);
        // A new sign-up closes the screen and stores the email and a non-empty token.
        assertTrue(up.isFinishing());
        assertEquals("ann@example.com", BpApp.getSettings().WebAuthEmail);
        assertFalse(BpApp.getSettings().WebAuthToken.isEmpty());

        SignIn again = signInScreen("ann@example.com", "secret1", true);
        waitForToastOrFinish(again);
        assertEquals(again.getString(R.string.toast_signup_email_used), ShadowToast.getTextOfLatestToast());
        // Resets the toast record, so each check below sees only the toast from its own attempt.
        ShadowToast.reset();
        SignIn bad = signInScreen("not-an-email", "secret1", true);
        waitForToastOrFinish(bad);
        assertEquals(bad.getString(R.string.toast_signup_email_invalid), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        SignIn wrong = signInScreen("ann@example.com", "wrong12", false);
        waitForToastOrFinish(wrong);
        assertEquals(wrong.getString(R.string.toast_not_authorized), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        SignIn right = signInScreen("ann@example.com", "secret1", false);
        // On success the screen only finishes, so the test waits for that and then checks that no
        // toast appeared.
        TestData.waitFor(right::isFinishing);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void syncMovesAPaymentToASecondDeviceOfTheSameUser() {
        Account cash = TestData.account("Cash", "USD");
        TestData.payment(cash, -42, TestData.day(0), TestData.day(0), 0);
        assertEquals(0, SyncController.signUp("bob@example.com", "secret1").status);
        WebSyncResult first = SyncController.sync();
        assertEquals(0, first.status);
        // Once everything is sent, a second sync reports no new data.
        assertFalse(SyncController.sync().newData);

        // The second device: an empty database signed in as the same user.
        DBA db = new DBA(BpApp.getContext()).open();
        // Empties the parts, payments and accounts so the same database acts as a second device.
        // The account's server id is kept first, for comparison after signing in.
        db.deleteAllPartsForever();
        db.deleteAllPaymentsForever();
        String cashSid = db.getAccount(cash.id).sId;
        db.deleteAllAccountsForever();
        db.close();
        Account local = TestData.account("Cash", "USD");
        // Signing in gives the local account of the same name and currency the user's id.
        assertEquals(0, SyncController.signIn("bob@example.com", "secret1").status);
        db.open();
        // Signing in is expected to give the new local account of the same name and currency the
        // server id of the deleted one.
        assertEquals(cashSid, db.getAccount(local.id).sId);
        db.close();
        WebSyncResult second = SyncController.sync();
        assertEquals(0, second.status);
        // That sync brings down the -42 payment and attaches it to the new local account id, not
        // the deleted one.
        assertTrue(second.newData);
        db.open();
        Payment[] payments = db.getAllPaymentsSortByDate();
        Account[] accounts = db.getAllAccounts();
        db.close();
        assertEquals(1, payments.length);
        assertEquals(1, accounts.length);
        assertEquals(-42, payments[0].amount, 0);
        assertEquals(local.id, payments[0].accountid);
        // A repeated sync on the second device finds nothing new.
        assertFalse(SyncController.sync().newData);
    }

    @Test
    public void signingInOnASecondDeviceKeepsTheFirstSignedIn() {
        TestData.account("Cash", "USD");
        assertEquals(0, SyncController.signUp("dee@example.com", "secret1").status);
        String firstDevice = BpApp.getSettings().WebAuthToken;
        // A second sign-in issues a token for a second device. Putting the first token back then
        // shows that it still syncs with status 0.
        assertEquals(0, SyncController.signIn("dee@example.com", "secret1").status);
        BpApp.getSettings().setWebAuth("dee@example.com", firstDevice);
        assertEquals(0, SyncController.sync().status);
    }

    @Test
    public void aNewerPaidMarkReachesADeviceWithAnOlderOne() {
        Account cash = TestData.account("Cash", "USD");
        // The payment runs to TimeCounter.maxDate, and its one part is stored as paid.
        Payment rent = TestData.payment(cash, -800, TestData.day(0), TimeCounter.maxDate, 4);
        Part part = new Part();
        part.paymentId = rent.id;
        part.amount = -800;
        part.date = rent.startdate;
        part.paid = true;
        DBA db = new DBA(BpApp.getContext()).open();
        db.insertPart(part, false);
        db.close();
        assertEquals(0, SyncController.signUp("eve@example.com", "secret1").status);
        assertEquals(0, SyncController.sync().status);
        // Keeps the modification time the paid mark got when it was saved and sent.
        long paidAt = part.modified;

        // Unmarked later on another device, which the server keeps as the newer state.
        part.paid = false;
        // The unpaid state gets a time 1000 ms later, so the server holds it as the newer change
        // once this sync sends it.
        part.modified = paidAt + 1000;
        db.open();
        db.updatePart(part, true);
        db.close();
        assertEquals(0, SyncController.sync().status);
        // This device still holds the older paid mark.
        part.paid = true;
        // Puts the older paid mark back locally with its original time, as a device that never saw
        // the change would still have it.
        part.modified = paidAt;
        db.open();
        db.updatePart(part, true);
        db.close();
        // The sync reports new data and leaves the part unpaid: the server's newer state replaces
        // the older local mark.
        assertTrue(SyncController.sync().newData);
        db.open();
        assertFalse(db.getPayment(rent.id).cachedParts[0].paid);
        db.close();
    }

    @Test
    public void revokedTokenClearsTheStoredAuth() {
        TestData.account("Cash", "USD");
        // Stores a token the server is expected to refuse, plus a nonzero last-sync value.
        BpApp.getSettings().setWebAuth("x@example.com", "revoked");
        BpApp.getSettings().setLastSync(5);
        // The sync is expected to return 21, clear the stored token and reset LastSync to 0.
        assertEquals(21, SyncController.sync().status);
        assertEquals("", BpApp.getSettings().WebAuthToken);
        assertEquals(0, BpApp.getSettings().LastSync);
    }

    @Test
    public void changeEmailAndPassword() {
        assertEquals(0, SyncController.signUp("cy@example.com", "secret1").status);
        // An empty password changes only the email, and an empty email below changes only the
        // password.
        assertEquals(0, SyncController.setPreferences("cy2@example.com", "").status);
        assertEquals("cy2@example.com", BpApp.getSettings().WebAuthEmail);
        assertEquals(0, SyncController.setPreferences("", "newpass1").status);
        // After the change, the old password is refused with 21 and the new one signs in.
        assertEquals(21, SyncController.signIn("cy2@example.com", "secret1").status);
        assertEquals(0, SyncController.signIn("cy2@example.com", "newpass1").status);
    }

    @Test
    public void ratesAreDownloadedAndUsed() throws Exception {
        long before = BpApp.getSettings().LastCurrencyUpdate;
        // A successful download raises LastCurrencyUpdate and yields the USD-to-EUR rate of 0.92
        // from the server's data.
        assertEquals(0, SyncController.downloadRates());
        assertTrue(BpApp.getSettings().LastCurrencyUpdate > before);
        assertEquals(0.92, BalanceCounter.rate("USD", "EUR"), 1e-9);

        // A second server answers every path with a rate entry that has a currency code but no
        // rate value.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", ex -> {
            byte[] body = "{\"rates\":[{\"code\":\"EUR\"}]}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        // Points the proxy at that server for the next download only; tearDown clears the setting
        // afterwards.
        proxy(broken.getAddress().getPort());
        try {
            // The malformed answer is expected to return 5, and the server is stopped in finally
            // even if that assertion fails.
            assertEquals(5, SyncController.downloadRates());
        } finally {
            broken.stop(0);
        }
        // The failed download leaves the earlier rate in use.
        assertEquals(0.92, BalanceCounter.rate("USD", "EUR"), 1e-9);
    }
}
