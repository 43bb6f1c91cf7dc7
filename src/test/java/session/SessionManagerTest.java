package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void stepAndTokenWrittenByOneScreenAreReadByTheNext() {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager launcher = new SessionManager(context);
        assertTrue(launcher.isFirstTimeLaunch());
        assertEquals("", launcher.getToken());

        new SessionManager(context).setLoginStep("phone");
        new SessionManager(context).setJwtToken("t1");
        assertFalse(launcher.isFirstTimeLaunch());
        assertEquals("phone", launcher.getRegisterStep());
        assertEquals("t1", launcher.getApiToken());

        launcher.clearSession();
        assertTrue(new SessionManager(context).isFirstTimeLaunch());
    }
}
