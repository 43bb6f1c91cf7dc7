package com.zalromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import session.SessionManager;

/**
 * Runs the app as the device does for tests and the start command: the stand-in server
 * in-process, the launcher activity from the manifest, each activity the app starts brought up in
 * turn, and the main looper idled while the server answers.
 */
public final class AppRun {
    /** The seed data's registered user. */
    public static final String TOKEN = "b7e1c2d4a9f0e3a1";

    public Activity current;

    public AppRun() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d7e4a6b3");
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** A session of the seed data's registered user, as sign-in leaves it. */
    public AppRun signedIn() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setToken(TOKEN);
        session.setScreen("Bnav");
        return this;
    }

    /** Starts the manifest's launcher activity and follows the app for a while. */
    public AppRun launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launcher);
    }

    public AppRun start(Intent intent) {
        current = bringUp(intent);
        settle(() -> false, 3000);
        return this;
    }

    /** Idles the main looper, bringing up each activity the app starts, until the condition holds. */
    public boolean settle(BooleanSupplier done, long millis) {
        long wallEnd = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                current = bringUp(next);
                continue;
            }
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private static Activity bringUp(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the screen shows, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
