/*
 * Opens the wallet screen directly for a signed-in user and checks its three outcomes: a list of
 * transactions with Persian dates and toman amounts, a message when the user has none, and a retry
 * button when the server refuses the session's token. The last two tests differ only in the token
 * written into the session between signedIn and starting the screen.
 */
package com.zalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Starts the Wallet screen by an explicit intent, skipping the app's own navigation.
     */
    private static AppRun wallet(AppRun app) {
        return app.start(new Intent(RuntimeEnvironment.getApplication(), Wallet.class));
    }

    @Test
    public void listsTheUsersTransactionsInToman() throws Exception {
        AppRun app = wallet(new AppRun().signedIn());
        ListView list = app.current.findViewById(R.id.lv_wallet_transactions);
        // The rows arrive after the screen starts, so the test waits for all three before reading
        // any text.
        assertTrue(app.await(() -> list.isShown() && list.getChildCount() == 3));
        // Indexes 8 to 11 fit the third row if texts() gives four texts a row in screen order,
        // since 2 and 3 then give the first row's amount and status.
        assertEquals("شارژ کیف پول", app.texts().get(8));
        // The date is in the Persian calendar with Persian digits, and two spaces separate it from
        // the time.
        assertEquals("۱۴۰۵/۰۸/۱۱  ۱۴:۳۰", app.texts().get(9));
        // Amounts are grouped by thousands and followed by the currency word.
        assertEquals("۵۰,۰۰۰ تومان", app.texts().get(10));
        assertEquals("موفق", app.texts().get(11));
        assertEquals("۱۵۰,۰۰۰ تومان", app.texts().get(2));
        assertEquals("ناموفق", app.texts().get(3));
    }

    @Test
    public void aUserWithoutTransactionsIsToldSo() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The token is set after signedIn and before the screen starts, so the wallet request goes
        // out under this token, for which the server has no transactions.
        new SessionManager(RuntimeEnvironment.getApplication()).setToken("9c4e7a1b3d5f6082");
        wallet(app);
        assertTrue(app.await(() -> app.shows("شما تاکنون تراکنشی در بازار نمونه انجام نداده اید.")));
    }

    @Test
    public void aRefusedSessionShowsTheRetry() throws Exception {
        AppRun app = new AppRun().signedIn();
        // A token the server does not know: it answers an error, not the transactions.
        new SessionManager(RuntimeEnvironment.getApplication()).setToken("0000000000000000");
        wallet(app);
        // A refused request shows the retry button instead of the list or the empty message.
        assertTrue(app.await(() -> app.find(R.id.btn_wallet_transactions_retry) != null));
    }
}
