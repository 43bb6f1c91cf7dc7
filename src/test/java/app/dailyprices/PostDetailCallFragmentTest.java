/*
 * Robolectric tests of the call sheet on an ad's detail screen, driven through AppRun against its
 * in-process test server. Each test first marks user 1001 as having a purchase and then opens ad
 * 7012 from the sell list. One test follows the phone and email rows to the intents they start.
 * The other checks that the sheet still shows its data after the activity is recreated.
 */
package app.dailyprices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalromex.AppRun;
import com.zalromex.PostDetailTest;
import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostDetailCallFragmentTest {
    @Test
    public void paidUserDialsAndMailsTheSeller() throws Exception {
        AppRun app = new AppRun().signedIn();
        // The purchase flag goes on the signed-in user's server record before the screen opens,
        // because this test needs the sheet to list the seller's contacts.
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        PostDetailTest.openFromSellList(app, 7012);
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));

        app.click(R.id.call_button);
        // The sheet shows numbers in Persian digits, while the dial intent below carries the same
        // number in ASCII digits.
        assertTrue(app.shows("۰۹۳۵۱۱۱۲۲۳۳"));
        assertTrue(app.shows("۰۳۱۳۳۴۴۵۵۶۶"));
        // Opened from an ad, the sheet has no centre link to share or copy.
        assertNull(app.find(R.id.copyRow));
        app.find(R.id.phoneOneRow).performClick();
        // Robolectric only records started activities, so this pops the intent the row fired
        // without launching a dialer.
        Intent dial = shadowOf(app.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09351112233", dial.getDataString());

        // Settles for 300 ms with a condition that never holds, before the sheet is opened a
        // second time.
        app.settle(() -> false, 300);
        app.click(R.id.call_button);
        app.find(R.id.emailRow).performClick();
        // The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser intent does, so
        // the mail intent is read from that extra.
        Intent mail = shadowOf(app.current).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"maryam@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void theSheetShowsTheSameNumbersWhenTheScreenTurns() throws Exception {
        AppRun app = new AppRun().signedIn();
        app.server.find("users", "id", 1001).put("has_purchase", 1);
        PostDetailTest.openFromSellList(app, 7012);
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));
        app.click(R.id.call_button);
        // Recreating the activity stands in for turning the screen; the restored sheet must
        // rebuild its rows with the same number and email.
        app.recreate();
        assertTrue(app.await(() -> app.find(R.id.phoneOneRow) != null));
        assertTrue(app.shows("۰۹۳۵۱۱۱۲۲۳۳"));
        assertTrue(app.shows("maryam@example.com"));
    }
}
