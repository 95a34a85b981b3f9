/*
 * Feeds built notifications to BankNotifService.onNotificationPosted and checks the pending queue
 * it keeps, plus two direct TxParser.parse cases. setUp turns capture on in the service's prefs
 * before each test, since the switch-off case expects nothing to be queued.
 */
package com.zenratra.expenses;

import static com.zenratra.expenses.Fixtures.app;
import static org.junit.Assert.*;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankNotifServiceTest {
    /**
     * A balance amount, masked card digits and a date follow; only the first currency amount,
     * 1,250.50, is taken, and the merchant stops at " on".
     */
    static final String CARD = "Purchase of EGP 1,250.50 with card **4421 at CARREFOUR MAADI on 12/05/2026. Avl bal EGP 3,000";
    BankNotifService svc;

    @Before
    public void setUp() {
        svc = Robolectric.setupService(BankNotifService.class);
        BankNotifService.prefs(app()).edit().putBoolean("on", true).commit();
    }

    void post(String pkg, String text, long time) {
        Notification n = new Notification.Builder(app(), "c").setContentTitle("Bank").setContentText(text).build();
        svc.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time));
    }

    static void assertTx(JSONObject o, double amount, boolean outflow, String merchant, String channel) throws Exception {
        assertEquals(amount, o.getDouble("amount"), 0);
        assertEquals("EGP", o.getString("currency"));
        assertEquals(outflow, o.getBoolean("outflow"));
        assertEquals(merchant, o.getString("merchant"));
        assertEquals(channel, o.getString("channel"));
    }

    @Test
    public void capturesBankTransactionsOnce() throws Exception {
        post("com.bank", CARD, 1);
        // The same text posted again is expected to be dropped, so three posts leave two entries.
        post("com.bank", CARD, 2);
        // The amount is in Arabic-Indic digits with Arabic separators, which parse maps to ASCII
        // before matching, giving 1250.5.
        post("com.wallet", "\u062a\u0645 \u0627\u0633\u062a\u0644\u0627\u0645 \u0661\u066c\u0662\u0665\u0660\u066b\u0665\u0660 \u062c\u0646\u064a\u0647 \u0645\u0646 \u0623\u062d\u0645\u062f \u0639\u0644\u064a \u0641\u064a \u0645\u062d\u0641\u0638\u062a\u0643", 3);
        JSONArray q = BankNotifService.pending(app());
        assertEquals(2, q.length());
        assertTx(q.getJSONObject(0), 1250.5, true, "CARREFOUR MAADI", "card");
        assertTx(q.getJSONObject(1), 1250.5, false, "\u0623\u062d\u0645\u062f \u0639\u0644\u064a", "wallet");
    }

    @Test
    public void skipsNonTransactionsOwnNotificationsAndSwitchOff() {
        // The OTP word trips NOT_TX, so nothing is queued despite an amount and direction.
        post("com.bank", "Your OTP for purchase of EGP 250.00 at AMAZON is 482913", 1);
        // An amount without debit or credit wording: DIRECTION finds nothing, so there is no
        // transaction.
        post("com.bank", "Your balance is EGP 5,000", 2);
        post(app().getPackageName(), CARD, 3);
        BankNotifService.prefs(app()).edit().putBoolean("on", false).commit();
        post("com.bank", CARD, 4);
        assertEquals(0, BankNotifService.pending(app()).length());
    }

    @Test
    public void queueKeepsNewestFiftyAndTakeRemovesById() throws Exception {
        for (int i = 1; i <= 51; i++) post("com.bank", "EGP " + i + " charged at SHOP", i);
        JSONArray q = BankNotifService.pending(app());
        assertEquals(50, q.length());
        // Oldest first: the 51st post pushed out amount 1, so index 0 holds 2 and index 49 holds
        // 51.
        assertEquals(2, q.getJSONObject(0).getInt("amount"));
        String id = q.getJSONObject(49).getString("id");
        assertEquals(51, BankNotifService.take(app(), id).getInt("amount"));
        assertNull(BankNotifService.take(app(), id));
        assertEquals(49, BankNotifService.pending(app()).length());
    }

    @Test
    public void parserNeverTakesCardDigitsOrDatesAndPrefersInstaPay() {
        // CARD_DIGITS turns "ending 4421" into "ending |" and dates and times become "|", leaving
        // 12.99 beside USD; ".COM" stays because a dot ends the name only before a non-word
        // character.
        TxParser.Tx t = TxParser.parse("NBE", "Card ending 4421 USD 12.99 debited at NETFLIX.COM on 05/12/2026 12:30");
        assertEquals(12.99, t.amount, 0);
        assertEquals("USD", t.currency);
        assertEquals("NETFLIX.COM", t.merchant);
        // CHANNELS tries instapay before transfer, and the "from" name stops at " via".
        t = TxParser.parse("InstaPay", "You have received EGP 300 from MONA via InstaPay transfer");
        assertEquals("instapay", t.channel);
        assertEquals("MONA", t.merchant);
    }
}
