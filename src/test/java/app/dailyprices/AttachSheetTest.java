/*
 * Checks the attachment bottom sheet on a bare AppCompatActivity. It tests which rows each mode
 * shows, which activity and request code each row starts, that a tap dismisses the sheet, and that
 * mode 2 survives recreation. The helper show adds a sheet under the tag "attach" and drains the
 * main looper, so the sheet's view exists before the test reads it.
 */
package app.dailyprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.drjacky.imagepicker.ImagePickerActivity;
import com.zalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AttachSheetTest {
    @Test
    public void picksFromGalleryCameraOrFiles() {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        ShadowActivity shadow = shadowOf(host);

        // Mode 1 hides the file row; its photo row must start the image picker with request code
        // 4.
        AttachSheet photos = show(host, new AttachSheet(1));
        assertEquals(View.GONE, photos.getView().findViewById(R.id.layoutSaFile).getVisibility());
        photos.getView().findViewById(R.id.layoutSaPhoto).performClick();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(4, gallery.requestCode);
        // The dismissal is posted, so the looper must run before isAdded turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photos.isAdded());

        // The camera row starts the same picker activity, told apart only by request code 3.
        show(host, new AttachSheet(1)).getView().findViewById(R.id.layoutSaCamera).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(3, camera.requestCode);

        // Mode 2 shows the file row, which starts its request with code 5.
        AttachSheet files = show(host, new AttachSheet(2));
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.layoutSaFile).getVisibility());
        files.getView().findViewById(R.id.layoutSaFile).performClick();
        ShadowActivity.IntentForResult file = shadow.getNextStartedActivityForResult();
        assertEquals(5, file.requestCode);
        // The started intent carries the real content request under EXTRA_INTENT; it is that inner
        // intent which must be ACTION_GET_CONTENT.
        Intent pick = file.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Order matters: the third accepted MIME type must be the PDF type.
        assertTrue(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[2].equals("application/pdf"));

        AttachSheet cancelled = show(host, new AttachSheet(1));
        cancelled.getView().findViewById(R.id.layoutSaCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.isAdded());
        // Each getNextStartedActivityForResult call consumes one result, so null here means Cancel
        // started nothing after the three requests already read.
        assertEquals(null, shadow.getNextStartedActivityForResult());
    }

    @Test
    public void theFileSheetStaysAFileSheetWhenTheScreenTurns() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        show(controller.get(), new AttachSheet(2));
        // recreate destroys and rebuilds the activity. The sheet comes back from the fragment
        // manager by its tag, so mode 2 has to survive the rebuild for the file row to stay
        // visible.
        AppCompatActivity host = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AttachSheet files = (AttachSheet) host.getSupportFragmentManager().findFragmentByTag("attach");
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.layoutSaFile).getVisibility());
    }

    private static AttachSheet show(AppCompatActivity host, AttachSheet sheet) {
        sheet.show(host.getSupportFragmentManager(), "attach");
        // Without this idle the show transaction is still pending and getView would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }
}
