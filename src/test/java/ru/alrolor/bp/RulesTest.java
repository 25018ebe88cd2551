/*
 * Tests of the stored settings and of the BalanceCounter sums that the screens display. Payments
 * are created with TestData and read back through DBA. Each test then checks settings values after
 * a reload, balances over date ranges, and sums converted between currencies using stored exchange
 * rates.
 */
package ru.alrolor.bp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

import ru.alrolor.bp.data.Account;
import ru.alrolor.bp.data.DBA;
import ru.alrolor.bp.data.ExchangeRate;
import ru.alrolor.bp.data.Part;
import ru.alrolor.bp.data.Payment;

/** The settings and the balance rules every screen rests on. */
public class RulesTest extends AppTest {

    @Test
    public void settingsSurviveAReload() {
        Settings s = BpApp.getSettings();
        // These are the defaults: currency "-1", NotifTypes "1111" and RateCounter 1000.
        assertEquals("-1", s.getCurrency());
        assertEquals("1111", s.NotifTypes);
        assertEquals(1000, s.RateCounter);
        s.setCurrency("EUR");
        // Setting {3, 5}, adding 7 and removing 3 leaves {5, 7} in that order. The checks after
        // the reload read through s, the object taken before it.
        s.setAccounts(new long[]{3, 5});
        s.addAccount(7);
        s.removeAccount(3);
        s.setWebAuth("a@b.cd", "tok");
        s.setFirstWeekDay(1);
        s.setPaidShown(true);
        s.setNotPaidShown(true);
        BpApp.reloadSettings();
        assertEquals("EUR", s.getCurrency());
        assertArrayEquals(new long[]{5, 7}, s.MainAccounts);
        assertEquals("tok", s.WebAuthToken);
        assertEquals(1, s.FirstWeekDay);
        assertTrue(s.PaidShown && s.NotPaidShown);
    }

    @Test
    public void balancesCountOneOffMonthlyPartsAndCorrections() {
        Account a = TestData.account("Cash", "USD");
        int start = TimeCounter.dateInt(2024, 0, 10);
        TestData.payment(a, -30, TimeCounter.dateInt(2024, 0, 20), TimeCounter.dateInt(2024, 0, 20), 0);
        // Rent of -100 recurs from month index 0, day 10. The Part inserted below sets its
        // month-index-1 occurrence to -120.
        Payment rent = TestData.payment(a, -100, start, TimeCounter.maxDate, 4);
        Part part = new Part();
        part.paymentId = rent.id;
        part.amount = -120;
        part.date = TimeCounter.dateInt(2024, 1, 10);
        DBA db = new DBA(BpApp.getContext()).open();
        db.insertPart(part, false);
        db.close();
        TestData.payment(a, 500, TimeCounter.dateInt(2024, 0, 1), TimeCounter.dateInt(2024, 0, 1), 0);

        // On the rent's first day: 500 − 100 = 400. One day before the month-1 occurrence, the -30
        // is added: 370. By day 31 of month index 2: 370 − 120 − 100 = 150.
        assertEquals(500 - 100, BalanceCounter.accountBalance(a, start, null), 0);
        assertEquals(500 - 100 - 30, BalanceCounter.accountBalance(a, TimeCounter.dateInt(2024, 1, 9), null), 0);
        assertEquals(500 - 100 - 30 - 120 - 100, BalanceCounter.accountBalance(a, TimeCounter.dateInt(2024, 2, 31), null), 0);
        db.open();
        Payment[] all = db.getAllPaymentsSortByDate();
        db.close();
        // The range starts one day after the first rent, so it holds only the -30 and the -120
        // part: -150. countPayment of the rent within month index 2 gives its single -100.
        assertEquals(-30 - 120, BalanceCounter.countPayments(all, TimeCounter.dateInt(2024, 0, 11), TimeCounter.dateInt(2024, 1, 29), "USD", true, true), 0);
        assertEquals(-100, BalanceCounter.countPayment(TestData.byAmount(all, -100), TimeCounter.dateInt(2024, 2, 1), TimeCounter.dateInt(2024, 2, 31)), 0);
    }

    @Test
    public void otherCurrenciesNeedAStoredRate() {
        Account usd = TestData.account("Cash", "USD");
        Account eur = TestData.account("Euro", "EUR");
        int d = TimeCounter.dateInt(2024, 5, 1);
        TestData.payment(usd, 10, d, d, 0);
        TestData.payment(eur, 20, d, d, 0);
        DBA db = new DBA(BpApp.getContext()).open();
        Payment[] all = db.getAllPaymentsSortByDate();
        db.close();
        // With no stored rates, the rate is 0 and the EUR payment adds nothing, so the USD total
        // is 10.
        assertEquals(0, BalanceCounter.rate("EUR", "USD"), 0);
        assertEquals(10, BalanceCounter.countPaymentsForDate(all, d, "USD", true), 0);

        ArrayList<ExchangeRate> rates = new ArrayList<>();
        for (String[] r : new String[][]{{"USD", "1"}, {"EUR", "0.5"}}) {
            ExchangeRate x = new ExchangeRate();
            x.currency = r[0];
            x.rate = Double.parseDouble(r[1]);
            rates.add(x);
        }
        db.open();
        db.insertRates(rates);
        db.close();
        // dropRates is called after the rates are inserted, so the next lookups use them. The
        // currency case is ignored, and EUR to USD is 1 / 0.5 = 2.
        BalanceCounter.dropRates();
        assertEquals(1, BalanceCounter.rate("USD", "usd"), 0);
        assertEquals(2, BalanceCounter.rate("EUR", "USD"), 0);
        // Converted, 20 EUR is 40 USD, so the total is 10 + 40 = 50. With the flag false, only the
        // USD payment counts: 10. For the euro account alone, the total is 40.
        assertEquals(50, BalanceCounter.countPaymentsForDate(all, d, "USD", true), 0);
        assertEquals(10, BalanceCounter.countPaymentsForDate(all, d, "USD", false), 0);
        assertEquals(40, BalanceCounter.countPaymentsForDate(all, d, "USD", eur.id, true), 0);
    }
}
