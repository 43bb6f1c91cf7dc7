/*
 * Shows the signed-in user's profile and a grid of shortcut cards, filled from two server
 * endpoints. onCreateView inflates the layout and keeps it in rootView. Each onResume looks the
 * views up again, attaches the listeners, and then either rebinds cached JSON or calls
 * fetchProfile and fetchLoyalty through one shared Volley queue. Their responses fill profile_data
 * and loyalty_data, which bindProfileData and bindLoyaltyData copy into text, images and a
 * progress bar. Most cards open the WebView activity with a URL built from the http_address string
 * plus a path, together with a pageMode extra; the retry button and a fragment result under
 * "requestKey" both reload the profile.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import session.SessionManager;

import com.zalromex.Bookmarks;
import com.zalromex.Enter_phone_number;
import com.zalromex.Favorites;
import com.zalromex.R;
import com.zalromex.User_activity;
import com.zalromex.User_profile;
import com.zalromex.WebView;
import com.zalromex.more.CircleImageView;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle order matters: onCreateView must store rootView before onResume passes it to
 * initViews, and both fetch methods read the context and session that initViews sets.
 */
public class ProfileFragment extends Fragment {
    private CircleImageView avatar_image;
    private TextView rate_text, scores_text, mobile_text, name_text, hidden_text, location_text, followers_count_text, version_text, following_count_text;
    /**
     * profile_data stays null until the first successful profile response, and onResume uses that to
     * decide whether to fetch. loyalty_data starts as an empty object, so binding it before a
     * response shows a discount of 0.
     */
    private JSONObject profile_data, loyalty_data = new JSONObject();
    /**
     * Set by bindProfileData from the avatar field and read by the avatar click listener when it
     * builds ProfilePhotoSheet; it stays false until a profile with a non-null avatar has been
     * bound.
     */
    private boolean has_avatar = false;
    /**
     * user_description is only overwritten when the server sends a non-null description, so a
     * later profile with a null description keeps the earlier text; it is the empty string until
     * then.
     */
    private String pending_message = "", user_description = "";
    private View rootView;
    private LinearLayout profile_layout, activity_layout, following_layout, followers_layout, comments_layout, loyalty_layout;
    private SessionManager session;
    /**
     * Replaced by getContext() on every initViews call; listeners, bind methods and request setup
     * all read it at use time rather than capturing it once.
     */
    private Context context;
    private CardView cardVerify, cardAgentLoads, cardWallet, cardPrice, cardLogout, cardPriceAlert, cardFavorites, cardBookmarks, cardMyAgahi, cardOnCallAlert, cardSubscription, cardGetScore, cardComments, cardCompanyVerify;

    private ScrollView content_scroll;
    private RelativeLayout loading_layout, error_layout;
    private Button retry_button;
    private ImageView menu_btn, chat_btn;
    private ImageView level_image;
    private ProgressView loyalty_progress;
    /**
     * Created lazily by getRequestQueue, shared by fetchProfile and fetchLoyalty, and stopped and
     * cleared in onDestroy.
     */
    private RequestQueue request_queue;

    /**
     * Builds the queue on the application context taken from the context field, so it works only
     * after initViews has set context; a null field after onDestroy makes the next call build a
     * fresh queue.
     */
    private RequestQueue getRequestQueue() {
        if (request_queue == null) {
            request_queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return request_queue;
    }

    /**
     * Runs from onResume every time, so views, session and click listeners are looked up and attached
     * again on each call. fetchProfile and fetchLoyalty read context, session and these views, so
     * they must not run before this method has run once.
     */
    private void initViews(View view) {
        context = getContext();
        session = new SessionManager(context);
        menu_btn = view.findViewById(R.id.menu_btn);
        chat_btn = view.findViewById(R.id.chat_btn);

        content_scroll = view.findViewById(R.id.content_scroll);
        loading_layout = view.findViewById(R.id.loading_layout);
        avatar_image = view.findViewById(R.id.avatar_image);
        mobile_text = view.findViewById(R.id.mobile_text);
        name_text = view.findViewById(R.id.name_text);
        location_text = view.findViewById(R.id.location_text);
        profile_layout = view.findViewById(R.id.profile_layout);
        activity_layout = view.findViewById(R.id.activity_layout);
        following_layout = view.findViewById(R.id.following_layout);
        following_count_text = view.findViewById(R.id.following_count_text);
        followers_layout = view.findViewById(R.id.followers_layout);
        followers_count_text = view.findViewById(R.id.followers_count_text);
        comments_layout = view.findViewById(R.id.comments_layout);
        rate_text = view.findViewById(R.id.rate_text);
        scores_text = view.findViewById(R.id.scores_text);
        level_image = view.findViewById(R.id.level_image);
        loyalty_layout = view.findViewById(R.id.loyalty_layout);
        loyalty_progress = view.findViewById(R.id.loyalty_progress);
        cardAgentLoads = view.findViewById(R.id.card_agent_loads);
        cardVerify = view.findViewById(R.id.card_verify);
        cardCompanyVerify = view.findViewById(R.id.card_company_verify);
        cardMyAgahi = view.findViewById(R.id.card_my_agahi);
        activity_layout = view.findViewById(R.id.activity_layout);
        cardPrice = view.findViewById(R.id.card_price);
        cardComments = view.findViewById(R.id.card_comments);
        cardBookmarks = view.findViewById(R.id.card_bookmarks);
        cardFavorites = view.findViewById(R.id.card_favorites);
        cardOnCallAlert = view.findViewById(R.id.card_on_call_alert);
        cardPriceAlert = view.findViewById(R.id.card_price_alert);
        cardSubscription = view.findViewById(R.id.card_subscription);
        hidden_text = view.findViewById(R.id.hidden_text);
        // Hidden again on every resume because initViews runs from onResume each time.
        hidden_text.setVisibility(View.INVISIBLE);
        cardGetScore = view.findViewById(R.id.card_get_score);
        cardWallet = view.findViewById(R.id.card_wallet);
        cardLogout = view.findViewById(R.id.card_logout);
        version_text = view.findViewById(R.id.version_text);
        try {
            // versionName comes from the package info of this app's own package; on
            // NameNotFoundException the error is only logged and version_text keeps whatever it
            // showed before.
            String app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version_text.setText("نسخه " + app_version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ProfileFragment", "manage_app_update: ", e);
        }

        error_layout = view.findViewById(R.id.error_layout);
        retry_button = view.findViewById(R.id.retry_button);
        // Listeners are attached last because their lambdas read the view and session fields
        // assigned above.
        setClickListeners();
    }

    /**
     * Each lambda reads fields such as context, session, has_avatar and user_description when it
     * is clicked, not when it is attached, so values bound after this call are the ones used. Most
     * lambdas start WebView with a "url" extra, built as the http_address string plus a path, and
     * a "pageMode" extra; for example, the chat button sends the base address followed by "/chat/"
     * with pageMode "chat".
     */
    private void setClickListeners() {
        menu_btn.setOnClickListener(view -> {
            SearchBottomSheet bottomSheet = new SearchBottomSheet("");
            bottomSheet.show(getParentFragmentManager(), "BottomSheet");
        });
        chat_btn.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/chat/");
            intent.putExtra("pageMode", "chat");
            this.startActivity(intent);
        });
        avatar_image.setOnClickListener(view -> {
            // has_avatar is read at tap time, so the sheet reflects the last bound profile; this
            // sheet is shown on the activity's fragment manager, while the menu sheet uses the
            // parent fragment manager.
            ProfilePhotoSheet bottomSheet = new ProfilePhotoSheet(context, has_avatar);
            bottomSheet.show(this.getActivity().getSupportFragmentManager(), "upload_photo");
        });
        profile_layout.setOnClickListener(view -> {
            Intent intent = new Intent(context, User_profile.class);
            // Sends the empty string if no profile with a non-null description has been bound yet.
            intent.putExtra("user_description", user_description);
            this.startActivity(intent);
        });
        // Tapping the comments counter opens the same path and pageMode as cardComments below.
        comments_layout.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/comments/");
            intent.putExtra("pageMode", "comments");
            this.getContext().startActivity(intent);
        });
        followers_layout.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/followers/");
            intent.putExtra("pageMode", "followers");
            this.getContext().startActivity(intent);
        });
        following_layout.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/following/");
            intent.putExtra("pageMode", "following");
            this.getContext().startActivity(intent);
        });
        cardGetScore.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/pay/wallet");
            intent.putExtra("pageMode", "get_score");
            this.getContext().startActivity(intent);
        });
        // cardVerify and cardCompanyVerify both send pageMode "company_verify", but they open
        // different paths: "/confirm/" and "/confirm/company/".
        cardVerify.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/confirm/");
            intent.putExtra("pageMode", "company_verify");
            this.getContext().startActivity(intent);
        });
        cardAgentLoads.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/loads/");
            intent.putExtra("pageMode", "agent_loads");
            this.getContext().startActivity(intent);
        });
        cardCompanyVerify.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/confirm/company/");
            intent.putExtra("pageMode", "company_verify");
            this.getContext().startActivity(intent);
        });
        cardComments.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/comments/");
            intent.putExtra("pageMode", "comments");
            this.getContext().startActivity(intent);
        });
        cardOnCallAlert.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/alert/");
            intent.putExtra("pageMode", "on_call_alert");
            this.getContext().startActivity(intent);
        });
        cardPriceAlert.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/pricealert/");
            intent.putExtra("pageMode", "daily_prices_sms");
            this.getContext().startActivity(intent);
        });
        cardMyAgahi.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/myagahi/izstatus-a/");
            intent.putExtra("pageMode", "my_agahi");
            this.getContext().startActivity(intent);
        });
        // Bookmarks, Favorites and the activity layout open local activities and pass no extras.
        cardBookmarks.setOnClickListener(view -> {
            Intent intent = new Intent(context, Bookmarks.class);
            this.startActivity(intent);
        });
        cardFavorites.setOnClickListener(view -> {
            Intent intent = new Intent(context, Favorites.class);
            this.startActivity(intent);
        });
        activity_layout.setOnClickListener(view -> {
            Intent intent = new Intent(context, User_activity.class);
            this.startActivity(intent);
        });
        cardPrice.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/price/");
            intent.putExtra("pageMode", "chat");
            this.startActivity(intent);
        });
        cardSubscription.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/plans/");
            intent.putExtra("pageMode", "subscription");
            this.startActivity(intent);
        });
        cardWallet.setOnClickListener(view -> {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", this.getResources().getString(R.string.http_address) + "/profile/wallet/");
            intent.putExtra("pageMode", "wallet");
            this.startActivity(intent);
        });
        cardLogout.setOnClickListener(view -> {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The dialog body comes from the waz_dialog layout, and its title and content views
            // are filled in by hand before the buttons are added.
            final View dialogView = inflater.inflate(R.layout.waz_dialog, null);

            AlertDialog.Builder builder_premission = new AlertDialog.Builder(context);
            builder_premission.setView(dialogView);

            final AlertDialog dialog = builder_premission.create();

            TextView titleTextView = dialogView.findViewById(R.id.txtview_title);
            TextView contentTextView = dialogView.findViewById(R.id.txtview_content);

            titleTextView.setText("خروج از حساب کاربری");
            contentTextView.setText("آیا مطمئنید؟");

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "بله", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Order of logout: the session is cleared before the phone-number screen
                    // starts, and the host activity is then finished, which takes it off the back
                    // stack so Back does not return to the profile.
                    dialog.dismiss();
                    session.clearSession();
                    Intent intent = new Intent(context, Enter_phone_number.class);
                    ProfileFragment.this.startActivity(intent);
                    getActivity().finish();
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "خیر", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The neutral button only closes the dialog and leaves the session untouched.
                    dialog.dismiss();
                }
            });

            dialog.show();
        });
        retry_button.setOnClickListener(v -> {
            // Passes true so the loading layout replaces the error layout while the request runs.
            fetchProfile(true);
        });
    }

    /**
     * Reads nested keys from profile_data, which must be non-null: fetchProfile assigns it before
     * calling here, and onResume checks it first. Every read sits in one try block, so the first
     * missing key or wrong type stops binding, and every view after that point keeps its earlier
     * content. For example, if count_follows lacks count_following, then mobile, avatar, name and
     * location are already set, but the counts, rate, scores, level and description are not.
     */
    private void bindProfileData() {
        String mobile;
        try {
            mobile = profile_data.getJSONObject("user_info_and_scores").getString("mobile");
            mobile_text.setText(mobile);

            // get throws if the key is absent, while a JSON null turns into the text "null"
            // through toString; comparing that text therefore also treats a literal "null" string
            // as having no avatar.
            if (!profile_data.getJSONObject("user_info_and_scores").get("avatar").toString().contentEquals("null")) {
                String avatar = profile_data.getJSONObject("user_info_and_scores").getString("avatar");
                Picasso.get().load(avatar).into(avatar_image);
                has_avatar = true;
            } else {
                // Loading the bundled avatar drawable through Picasso replaces any image an
                // earlier bind placed in the view.
                Picasso.get().load(R.drawable.avatar).into(avatar_image);
                has_avatar = false;
            }

            if (!profile_data.getJSONObject("user_info_and_scores").get("agent_status").toString().contentEquals("null")) {
                // The agent card is only ever made visible here, never hidden, so once shown it
                // stays shown for as long as this view tree lives.
                cardAgentLoads.setVisibility(View.VISIBLE);
            }

            String name_mobile = profile_data.getJSONObject("user_info_and_scores").getString("name");
            name_text.setText(name_mobile);

            // Joins state and city with a spaced dash, so state "A" and city "B" show as "A - B".
            String location = profile_data.getJSONObject("user_info_and_scores").getString("state_name") + " - " + profile_data.getJSONObject("user_info_and_scores").getString("city_name");
            location_text.setText(location);

            String following_count = profile_data.getJSONObject("count_follows").getString("count_following");
            following_count_text.setText(following_count);

            String followers_count = profile_data.getJSONObject("count_follows").getString("count_followers");
            followers_count_text.setText(followers_count);

            // When user_rates is null, rate_text keeps its previous text. Otherwise the percent is
            // shown with a trailing " %", so 87 becomes "87 %"; getInt also accepts a numeric
            // string.
            if (!profile_data.get("user_rates").toString().contentEquals("null")) {
                int rate = profile_data.getJSONObject("user_rates").getInt("user_rate_percent");
                rate_text.setText(rate + " %");
            }

            // get().toString() shows the value as it arrived, whether the server sends it as a
            // number or as a string.
            String scores = profile_data.getJSONObject("user_info_and_scores").get("total_scores").toString();
            scores_text.setText(scores);

            String wallet = profile_data.getJSONObject("user_info_and_scores").get("wallet").toString();

            String level = profile_data.getJSONObject("user_info_and_scores").get("user_level").toString();
            Log.e("ProfileFragment", "manage_data: " + level);
            // Exact string matches choose the badge; any other value, including "null", falls
            // through to no_level.
            if (level.contentEquals("level_1")) {
                level_image.setImageDrawable(context.getResources().getDrawable(R.drawable.lvl1));
            } else if (level.contentEquals("level_2")) {
                level_image.setImageDrawable(context.getResources().getDrawable(R.drawable.lvl2));
            } else if (level.contentEquals("level_3")) {
                level_image.setImageDrawable(context.getResources().getDrawable(R.drawable.lvl3));
            } else if (level.contentEquals("level_vip")) {
                level_image.setImageDrawable(context.getResources().getDrawable(R.drawable.lvl_vip));
            } else {
                level_image.setImageDrawable(context.getResources().getDrawable(R.drawable.no_level));
            }

            if (!profile_data.getJSONObject("user_info_and_scores").get("info_user_description").toString().contentEquals("null")) {
                user_description = profile_data.getJSONObject("user_info_and_scores").get("info_user_description").toString();
            }
        } catch (JSONException e) {
            Log.e("ProfileFragment", "manage_data: ", e);
        }
    }

    /**
     * Reads data.off_percent from the whole loyalty response. If any key is missing or
     * loyalty_data is still empty, the exception is logged and the progress bar and label are
     * still set, using 0. For example, an off_percent of 15 sets the progress to 15 and puts 15
     * into the label text.
     */
    private void bindLoyaltyData() {
        int off_percent = 0;
        try {
            off_percent = loyalty_data.getJSONObject("data").getInt("off_percent");
        } catch (JSONException e) {
            Log.e("ProfileFragment", "manage_loyalty_data: ", e);
        }
        loyalty_progress.setProgress(off_percent);
        loyalty_progress.setLabelText("میزان تخفیف: " + off_percent + " درصد");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must run before any bind or fetch, because those write to the view fields and read
        // context and session.
        initViews(rootView);

        // Reuse already loaded profile data, otherwise load it from the server
        if (profile_data != null && profile_data.length() > 0) {
            bindProfileData();
            bindLoyaltyData();
        } else {
            fetchProfile(true);
            fetchLoyalty();
        }
    }

    /**
     * Posts to the profile endpoint with the session token in a header. When active_loading is
     * false, the current layout stays up until a reply arrives. Any reply, whether successful,
     * unsuccessful or malformed JSON, ends on the content view; only a Volley error shows the
     * error layout.
     */
    public void fetchProfile(boolean active_loading) {
        RequestQueue requestQueue = getRequestQueue();
        String url = this.getResources().getString(R.string.http_address) + "/api/profile/";

        if (active_loading) {
            loading_layout.setVisibility(View.VISIBLE);
            content_scroll.setVisibility(View.GONE);
            error_layout.setVisibility(View.GONE);
        }

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The listener is declared with a raw type, so the payload arrives as Object;
                // StringRequest delivers a String, which is why the cast holds.
                b((String) response);
            }

            public void b(String response) {
                Log.e("ProfileFragment", "onResponse: " + response);
                try {
                    JSONObject firstResponse = new JSONObject(response);
                    // A reply whose response field is not "success" leaves profile_data unchanged,
                    // so the content view then shows the previous data or the layout defaults.
                    if (firstResponse.getString("response").contentEquals("success")) {
                        profile_data = firstResponse.getJSONObject("data");
                        bindProfileData();
                    }
                } catch (JSONException e) {
                    Log.e("ProfileFragment", "onResponse: ", e);
                }
                // Runs after the try block, so the loading state is cleared whatever the parse
                // outcome.
                loading_layout.setVisibility(View.GONE);
                error_layout.setVisibility(View.GONE);
                content_scroll.setVisibility(View.VISIBLE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ProfileFragment", "onErrorResponse: ", error);
                loading_layout.setVisibility(View.GONE);
                error_layout.setVisibility(View.VISIBLE);
                content_scroll.setVisibility(View.GONE);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The token is read when Volley asks for headers, so it reflects the session at
                // send time; the same header name is used by fetchLoyalty.
                params.put("iztoken", session.getToken());
                return params;
            }
        };
        // The initial timeout in milliseconds comes from an integer resource, while the retry
        // count and backoff multiplier are Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.retry_second_million), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Unlike fetchProfile, this does not change the loading, error or content views, so a slow or
     * failed loyalty call never blocks the profile screen.
     */
    public void fetchLoyalty() {
        // Each call shares the fragment's RequestQueue with fetchProfile.
        RequestQueue requestQueue = getRequestQueue();
        String url = this.getResources().getString(R.string.http_address) + "/api/loyalty/";

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                b((String) response);
            }

            public void b(String response) {
                try {
                    JSONObject firstResponse = new JSONObject(response);
                    if (firstResponse.getString("response").contentEquals("success")) {
                        // The whole reply is stored, not only its data object, which is why
                        // bindLoyaltyData reads "data" first, unlike profile_data, which holds the
                        // inner object only.
                        loyalty_data = firstResponse;
                        bindLoyaltyData();
                    }
                } catch (JSONException e) {
                    Log.e("ProfileFragment", "onResponse: ", e);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the progress bar keeps whatever it showed before.
                Log.e("ProfileFragment", "onErrorResponse: ", error);
            }
        };

        // Loyalty uses GET, while the profile endpoint is called with POST and no body parameters.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("iztoken", session.getToken());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.retry_second_million), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reload the profile whenever a result is posted under "requestKey"
        getParentFragmentManager().setFragmentResultListener("requestKey", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                String result = bundle.getString("uploadPath");
                // Any result posted under this key reloads the profile with the loading view
                // shown, whatever the bundle contains. Registering with this fragment as the
                // lifecycle owner means delivery waits until the fragment is at least started.
                fetchProfile(true);
            }

        });
    }

    @Override
    public void onDestroy() {
        if (request_queue != null) {
            // Stopping the queue halts its dispatchers; nulling the field lets getRequestQueue
            // build a new queue if a fetch runs later.
            request_queue.stop();
            request_queue = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the container. The view
        // is kept in rootView so onResume can pass it to initViews.
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        return rootView;
    }
}
