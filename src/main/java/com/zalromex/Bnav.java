/*
 * Runs the app's main screen: a five-page pager driven by a bottom navigation bar, a floating
 * button that opens a post-options sheet, and an unread-message badge on the bar. onCreate builds
 * the views, attaches the badge, then posts one initialization request. Its reply fills the
 * session with the user id, purchase and access flags, tokens and remaining days, shows the unread
 * count on the badge, and may set the flag later passed to the sheet. setupViews must run before
 * addBadgeView, because the badge is hung on bottomNav's menu view, and both must run before the
 * reply arrives, because the reply writes into the badge views. selectedTab holds the last pager
 * page chosen from the bar, so onResume can reselect its item.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dailyprices.GroupsFragment;
import app.dailyprices.HomeFragment;
import app.dailyprices.PlaceholderFragment;
import app.dailyprices.PostOptionsSheet;
import app.dailyprices.ProfileFragment;
import app.ui.TabPagerAdapter;

import session.SessionManager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.adpatermodel.Bnav_viewPager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bnav extends AppCompatActivity {
    private BottomNavigationView bottomNav;
    private FloatingActionButton fab;
    private Bnav_viewPager viewPager;
    private SessionManager session;
    private TextView badgeCount;
    private View badgeContainer;
    private Animation fabAnimation;
    private TabPagerAdapter pagerAdapter;
    private RequestQueue requestQueue;
    /**
     * Armed by the first back press and cleared by a delayed task two seconds later; a second
     * press while it is set closes the activity.
     */
    private boolean exitPending = false;
    /**
     * Set true only when the init reply reports has_price_page equal to 0, and read when the
     * floating button's animation ends; nothing in this class sets it back to false.
     */
    private boolean priceSheetPending = false;
    /**
     * Reaches into the bar's first child, taken as the menu view, and into that view's child at
     * index 1. A failed cast or lookup is only logged, and the two badge fields then stay unset.
     */
    private void addBadgeView() {
        try {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(1);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Passing menuView as the parent with attachToRoot false lets the layout's params
            // resolve without attaching it there; it is added to the item view below instead.
            badgeContainer = inflater.inflate(R.layout.badge_layout, menuView, false);
            badgeCount = badgeContainer.findViewById(R.id.badge_counter);

            item.addView(badgeContainer);
            // Stays hidden until the init reply reports at least one unread message.
            badgeContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("Bnav", "addBadgeView: ", e);
        }
    }
    /**
     * Returns "" for null or empty input, returns the string unchanged if its first char is
     * already upper case, and otherwise upper-cases only the first char, e.g. "abc x1" gives "Abc
     * x1".
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) return str;
        return Character.toUpperCase(first) + str.substring(1);
    }
    /**
     * Pager page last chosen from the bar, one of 0, 1 or 4; the notifications item leaves it
     * unchanged.
     */
    private int selectedTab = 0;

    private void setupViews() {
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(itemSelectedListener);
        bottomNav.setOnNavigationItemReselectedListener(itemReselectedListener);
        fab = findViewById(R.id.btn_add);
        fabAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        viewPager = findViewById(R.id.view_pager);

        // Setup ViewPager with fragments
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Page order is home 0, groups 1, two placeholders at 2 and 3, and profile 4; the bar
        // listener only ever selects pages 0, 1 and 4.
        pagerAdapter.addFragment(new HomeFragment());
        pagerAdapter.addFragment(new GroupsFragment());
        pagerAdapter.addFragment(new PlaceholderFragment());
        pagerAdapter.addFragment(new PlaceholderFragment());
        pagerAdapter.addFragment(new ProfileFragment());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, false);
        // With a limit of 1, pages more than one step from the current page may have their views
        // destroyed and later rebuilt.
        viewPager.setOffscreenPageLimit(1); // Keep current page + 1 adjacent

        // Set initial selected item
        bottomNav.setSelectedItemId(R.id.tab_home);

        // Setup FAB animation
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is not shown here but from the animation listener's onAnimationEnd, so
                // it only appears once the scale-up has finished.
                fab.startAnimation(fabAnimation);
            }
        });

        fabAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // priceSheetPending is read at the moment the animation ends, so a tap before the
                // init reply arrives passes false.
                PostOptionsSheet bottomSheet = new PostOptionsSheet(priceSheetPending, false);
                bottomSheet.show(getSupportFragmentManager(), "BottomSheet");
            }
        });
    }

    /**
     * Leaves out the maker when the model already starts with it, compared case-insensitively:
     * maker "abc" with model "X1" gives "Abc X1", while model "abc x1" gives "Abc x1".
     */
    private String getPhoneModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) return capitalize(model);
        return capitalize(manufacturer) + " " + model;
    }
    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * Returns the package's integer versionCode as text, or "1" when the package info lookup
     * throws NameNotFoundException.
     */
    private String getBuildNumber() {
        int app_version;
        try {
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            app_version=1;
            Log.e("Bnav", "manage_app_update: ",e );
        }
        return String.valueOf(app_version);
    }
    /**
     * Same lookup as getBuildNumber, but returns versionName, falling back to "1".
     */
    private String getAppVersion() {
        String app_version;
        try {
            app_version = (this).getPackageManager().getPackageInfo((this).getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            app_version="1";
            Log.e("Bnav", "manage_app_update: ",e );
        }
        return app_version;
    }

    /**
     * Posts device and app details to the initialize endpoint, with the session token in a header,
     * and applies the reply to the session and the badge. A transport failure, a non-success reply
     * and unparsable JSON each log and show the same short toast.
     */
    private void fetchInitData() {
        // Each call makes a new queue and keeps it in requestQueue so onDestroy can stop it.
        requestQueue = Volley.newRequestQueue(this);
        String url = getResources().getString(R.string.url)+"/api/initialize/";
        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                JSONObject jsonObject;
                try
                {
                    jsonObject = new JSONObject(response);
                    // Every getter below throws JSONException when its key is missing or has the
                    // wrong type, which lands in the catch; values already stored in the session
                    // by then remain stored.
                    if (jsonObject.getString("response").contentEquals("success"))
                    {
                        int user_id = jsonObject.getJSONObject("data").getJSONObject("user").getInt("id");
                        session.setUserId(user_id);
                        int msg_no_read = Integer.parseInt(jsonObject.getJSONObject("data").getJSONObject("user").getString("count_msg_no_read"));
                        if (msg_no_read > 0)
                        {
                            // Counts above 99 show as "+99", e.g. 150 displays +99 while 7
                            // displays 7; a count of zero or less leaves the badge as it was.
                            if( msg_no_read > 99)
                                badgeCount.setText("+99");
                            else badgeCount.setText(""+msg_no_read);

                            badgeContainer.setVisibility(View.VISIBLE);
                        }
                        int has_purchase = jsonObject.getJSONObject("data").getJSONObject("user").getInt("has_purchase");
                        session.setHasPurchase(has_purchase > 0);
                        
                        // Save sale and auction access status
                        int has_sale_access = jsonObject.getJSONObject("data").getJSONObject("user").getInt("has_sale_access");
                        session.setHasSaleAccess(has_sale_access > 0);
                        int has_auction_access = jsonObject.getJSONObject("data").getJSONObject("user").getInt("has_auction_access");
                        session.setHasAuctionAccess(has_auction_access > 0);

                        int remaining_days = jsonObject.getJSONObject("data").getJSONObject("user").getInt("purchase_remaining_day");
                        // Only positive values are written, so a reply of 0 leaves any count
                        // stored earlier in the session.
                        if (remaining_days > 0)
                            session.setPurchaseRemainingDays(remaining_days);
                        if (jsonObject.getJSONObject("data").getJSONObject("user").getInt("has_price_page") == 0)
                        {
                            priceSheetPending = true;
                        }
                        String user_token = jsonObject.getJSONObject("data").getJSONObject("user").getString("user_token");
                        session.setUserToken(user_token);
                        // get(...).toString() turns a JSON null into the text "null", which is why
                        // the token is compared with that string; only a real token replaces the
                        // stored JWT.
                        String newToken = jsonObject.getJSONObject("data").getJSONObject("user").get("new_jwt_token").toString();
                        if (!newToken.contentEquals("null"))
                            session.setJwtToken(newToken);
                    } else {
                        Log.e("Bnav", jsonObject.getString("error_name"));
                        Toast.makeText(Bnav.this, "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f\u0647 \u0627\u0633\u062a\u060c \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    Log.e("Bnav", "onResponse: ",e );
                    Toast.makeText(Bnav.this, "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f\u0647 \u0627\u0633\u062a\u060c \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_SHORT).show();
                }

            }
        };
        Response.ErrorListener errorListener =  new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // networkResponse is null when no HTTP response came back; when the server did
                // answer, its body is decoded as UTF-8 and logged before the generic error.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                        Log.e("Bnav", "onErrorResponse: " + responseBody);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("Bnav", "onErrorResponse: ", e);
                    }
                }
                Log.e("Bnav", "onErrorResponse: ", error);
                Toast.makeText(Bnav.this, "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f\u0647 \u0627\u0633\u062a\u060c \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_SHORT).show();
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders()  {

                Map<String,String> parameters = new HashMap<String, String>();
                parameters.put("iztoken", session.getToken());

                return parameters;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String,String> parameters = new HashMap<String, String>();
                parameters.put("current_build_number",getBuildNumber());
                parameters.put("app_version",getAppVersion());
                parameters.put("android_version",getAndroidVersion());
                parameters.put("phone_model",getPhoneModel());
                parameters.put("web_view_version","21.0.0");
                return parameters;
            }
        };
        // Each getter runs again here, so these log lines repeat the package lookups made for the
        // body.
        Log.e("Bnav", "current_build_number" + getBuildNumber());
        Log.e("Bnav", "app_version" + getAppVersion());
        Log.e("Bnav", "android_version" + getAndroidVersion());
        Log.e("Bnav", "phone_model" + getPhoneModel());
        // The timeout comes from an integer resource; the retry count and backoff multiplier are
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.volley_timeout_time),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Returning true marks the tapped item as selected in the bar; an unmatched id returns false
     * and leaves the bar's selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener itemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.tab_home:
                    viewPager.setCurrentItem(0, false);
                    selectedTab = 0;
                    return true;
                case R.id.tab_groups:
                    viewPager.setCurrentItem(1, false);
                    selectedTab = 1;
                    return true;
                // Re-asserts the current page instead of moving the pager, hides the badge and
                // opens Favorites; selectedTab stays unchanged, so onResume can restore the
                // earlier tab.
                case R.id.tab_notifications:
                    viewPager.setCurrentItem(selectedTab, false);
                    badgeContainer.setVisibility(View.GONE);
                    // Open Favorites activity instead of switching tab
                    Intent intent = new Intent(Bnav.this, Favorites.class);
                    startActivity(intent);
                    return true;
                case R.id.tab_profile:
                    viewPager.setCurrentItem(4, false);
                    selectedTab = 4;
                    return true;
            }
            return false;
        }
    };

    /**
     * With a reselected listener set, tapping the current item calls this listener instead of
     * itemSelectedListener, so the pager is not reset.
     */
    private BottomNavigationView.OnNavigationItemReselectedListener itemReselectedListener = new BottomNavigationView.OnNavigationItemReselectedListener() {
        @Override
        public void onNavigationItemReselected(MenuItem item) {
            // No action needed on reselection
        }
    };

    @Override
    public void onBackPressed() {
        // Exits only on two presses within two seconds: the first shows a toast and arms
        // exitPending, a Handler on the main thread disarms it after 2000 ms, and only a press
        // while it is armed reaches the default back handling.
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631 \u06a9\u0644\u06cc\u062f \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bnav);
        // Forces a right-to-left layout on the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        
        session = new SessionManager(this);
        session.setRegisterStep("Bnav");
        Log.e("Bnav", "onCreate: ");
        setupViews();
        addBadgeView();
        fetchInitData();
        
        // Runs right after the request is queued; the reply is delivered on the main thread, so it
        // cannot be applied until onCreate has returned.
        session.refresh();
    }

    @Override
    protected void onResume() {
        // Setting the saved item fires itemSelectedListener, which moves the pager back to
        // selectedTab; after a return from Favorites this moves the bar's highlight off the
        // notifications item.
        super.onResume();
        
        // Restore the selected tab
        switch (selectedTab) {
            case 0:
                bottomNav.setSelectedItemId(R.id.tab_home);
                break;
            case 1:
                bottomNav.setSelectedItemId(R.id.tab_groups);
                break;
            case 4:
                bottomNav.setSelectedItemId(R.id.tab_profile);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate never reached fetchInitData; stopping the queue halts its dispatch
        // threads.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }
}
