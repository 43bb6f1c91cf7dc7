package com.zalromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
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
    /** Intents the app started for other apps (dialer, browser, share), in order. */
    public final List<Intent> outside = new ArrayList<>();
    public final StandInServer server;

    /** Starts the server (once per JVM) and gives it back its seed data, so tests don't see each other's changes. */
    public AppRun() throws Exception {
        server = StandInServer.start();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        synchronized (server) {
            for (String key : new ArrayList<>(toList(server.data.keys()))) server.data.remove(key);
            for (String key : toList(seed.keys())) server.data.put(key, seed.get(key));
        }
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d7e4a6b3");
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** A session of the seed data's registered user, as sign-in leaves it. */
    public AppRun signedIn() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setToken(TOKEN);
        session.setRegisterStep("Bnav");
        return this;
    }

    /** Starts the manifest's launcher activity and follows the app for a while. */
    public AppRun launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(launcher);
    }

    /** Brings up the activity and follows the app until no new screen has come for half a second (Splash waits for its server). */
    public AppRun start(Intent intent) {
        current = bringUp(intent);
        Activity[] last = {current};
        long[] changed = {System.currentTimeMillis()};
        settle(() -> {
            if (current != last[0]) {
                last[0] = current;
                changed[0] = System.currentTimeMillis();
            }
            return !(current instanceof Splash) && System.currentTimeMillis() - changed[0] >= 500;
        }, 3000);
        return this;
    }

    private static List<String> toList(Iterator<String> keys) {
        List<String> out = new ArrayList<>();
        while (keys.hasNext()) out.add(keys.next());
        return out;
    }

    /** Adds count copies of the server's ad id (ids 8001 on, published long ago), so lists get more pages. */
    public void copyAd(int id, int count) throws JSONException {
        JSONObject seed = server.find("ads", "agahi_id", id);
        for (int i = 1; i <= count; i++) {
            server.data.getJSONArray("ads").put(new JSONObject(seed.toString()).put("agahi_id", String.valueOf(8000 + i)).put("published", "2020-01-01"));
        }
    }

    /** Turns the device: the current screen saves its state and is built anew from it, its fragments too. */
    public AppRun recreate() {
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(current), "controller");
        current = controller.recreate().get();
        settle(() -> false, 300);
        return this;
    }

    /** Follows the app until the condition holds, at most ten seconds. */
    public boolean await(BooleanSupplier done) {
        return settle(done, 10000);
    }

    /** Clicks the shown view with this id and follows the app briefly. */
    public AppRun click(int id) {
        View view = find(id);
        if (view == null) throw new AssertionError("no shown view " + current.getResources().getResourceEntryName(id));
        view.performClick();
        settle(() -> false, 300);
        return this;
    }

    /** Clicks the shown view whose text is this one (or its nearest clickable parent) and follows the app briefly. */
    public AppRun tap(String text) {
        for (View root : roots()) if (withText(root, text) != null) return tapIn(root, text);
        throw new AssertionError("no shown text " + text + " in " + texts());
    }

    /** The same, for a view inside root (a list, a sheet). */
    public AppRun tapIn(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no shown text " + text + " in " + textsIn(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(() -> false, 300);
        return this;
    }

    /** From Bnav's home tab: opens the menu button's search sheet, types the text and taps one of the sheet's choices. */
    public AppRun search(String text, String choice) {
        await(() -> current instanceof Bnav && find(R.id.ivTbAllMenuBtn) != null);
        click(R.id.ivTbAllMenuBtn);
        ((EditText) find(R.id.search_et)).setText(text);
        return tap(choice);
    }

    /** Scrolls the list down to its end in steps smaller than a row, as a finger would. */
    public void scrollThrough(ListView list) {
        for (int i = 0; i < 1000 && list.canScrollList(1); i++) list.scrollListBy(40);
    }

    /** The shown view with this id, in the open dialog or the current screen. */
    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) return (T) view;
        }
        return null;
    }

    /** The first shown text view under view whose text is this one, or null. */
    public static View withText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The open dialog's window (an alert or a bottom sheet), then the current screen's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(current.getWindow().getDecorView());
        return roots;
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
            if (next != null) outside.add(next);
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

    /** The texts the open dialog and the screen show, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    public boolean shows(String text) {
        return texts().contains(text);
    }

    /** The texts one view (a list, a panel) shows, top to bottom. */
    public static List<String> textsIn(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** A pull on a list: the layout's refresh listener, as the gesture calls it. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
