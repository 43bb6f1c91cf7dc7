/*
 * Robolectric tests of the report sheet opened from ad 7012's detail screen. The sheet lets the
 * user choose reasons, write text and submit, and each result is checked in the server's "reports"
 * array. A report is stored only with at least one reason and text long enough to pass validation;
 * otherwise nothing is sent and the sheet stays open. Recreating the activity must keep the sheet
 * tied to the same ad.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalromex.AppRun;
import com.zalromex.PostDetailTest;
import com.zalromex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPostSheetTest {
    /**
     * Long enough to pass the text-length check, unlike the short text used in the second test.
     */
    private static final String TEXT = "این آگهی قبلا هم با همین عکس ها ثبت شده است.";

    @Test
    public void reportWithAReasonIsStored() throws Exception {
        AppRun app = new AppRun().signedIn();
        PostDetailTest.openFromSellList(app, 7012);
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));
        app.click(R.id.report_card);
        assertTrue(app.shows("قیمت غیرواقعی است"));
        app.tap("آگهی تکراری است");
        app.tap("قیمت غیرواقعی است");
        ((EditText) app.find(R.id.reportText)).setText(TEXT);
        app.click(R.id.btnSubmit);
        // The submit button disappearing shows the sheet closed after a successful send.
        assertTrue(app.await(() -> app.find(R.id.btnSubmit) == null));

        JSONObject report = app.server.data.getJSONArray("reports").getJSONObject(0);
        assertEquals("7012", report.getString("agahi"));
        assertEquals(1001, report.getInt("user"));
        // The two tapped reasons are stored as the list "[1, 3]".
        assertEquals("[1, 3]", report.getString("items"));
        assertEquals(TEXT, report.getString("text"));
        assertEquals("agahi", report.getString("type"));
    }

    @Test
    public void shortTextOrNoReasonSendsNothing() throws Exception {
        AppRun app = new AppRun().signedIn();
        PostDetailTest.openFromSellList(app, 7012);
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));
        app.click(R.id.report_card);
        EditText text = app.find(R.id.reportText);

        app.tap("آگهی تکراری است");
        text.setText("تکراری است");
        app.click(R.id.btnSubmit);
        // A reason is chosen but the text is too short, so the field gets an error and no report
        // reaches the server.
        assertNotNull(text.getError());
        assertEquals(0, app.server.data.getJSONArray("reports").length());

        // Tapping the same reason again deselects it, leaving no reason; long text alone then
        // keeps the sheet open and sends nothing.
        app.tap("آگهی تکراری است");
        text.setText(TEXT);
        app.click(R.id.btnSubmit);
        assertNotNull(app.find(R.id.btnSubmit));
        assertEquals(0, app.server.data.getJSONArray("reports").length());
    }

    @Test
    public void theSheetReportsTheSameAdWhenTheScreenTurns() throws Exception {
        AppRun app = new AppRun().signedIn();
        PostDetailTest.openFromSellList(app, 7012);
        assertTrue(app.await(() -> app.shows("فروش پت پرک شده")));
        app.click(R.id.report_card);
        app.recreate();
        assertTrue(app.await(() -> app.shows("قیمت غیرواقعی است")));
        app.tap("قیمت غیرواقعی است");
        ((EditText) app.find(R.id.reportText)).setText(TEXT);
        app.click(R.id.btnSubmit);
        // Waits until exactly one report exists, then checks that it names the ad the sheet was
        // opened for before recreation.
        assertTrue(app.await(() -> app.server.data.optJSONArray("reports").length() == 1));
        assertEquals("7012", app.server.data.getJSONArray("reports").getJSONObject(0).getString("agahi"));
    }
}
