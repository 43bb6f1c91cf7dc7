package session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session, kept in SharedPreferences: the token every request sends, the
 * registration step the launcher routes by, and the user's id and flags from the initialize call.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_STEP = "register_step";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_HAS_PURCHASE = "has_purchase";
    private static final String KEY_HAS_SALE_ACCESS = "has_sale_access";
    private static final String KEY_HAS_AUCTION_ACCESS = "has_auction_access";
    private static final String KEY_PURCHASE_REMAINING_DAYS = "purchase_remaining_days";
    private static final String KEY_STATES_SAVED = "states_saved";
    private static final String KEY_PRICE_CATS_CACHED = "price_cats_cached";

    private Context context;
    private SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Re-reads the stored session.
     */
    public void refresh() {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes everything, so the next launch is a first launch again.
     */
    public void clearSession() {
        pref.edit().clear().apply();
    }

    // One token under three setter names: the login jwt, the registration iztoken and the
    // initialize call's tokens.
    public void setToken(String token) {
        pref.edit().putString(KEY_TOKEN, token).apply();
    }

    public void setJwtToken(String token) {
        setToken(token);
    }

    public void setUserToken(String token) {
        setToken(token);
    }

    /**
     * The token sent as the iztoken header; "" before sign-in.
     */
    public String getToken() {
        return pref.getString(KEY_TOKEN, "");
    }

    public String getApiToken() {
        return getToken();
    }

    // One registration step under two setter names, read by the launcher.
    public void setLoginStep(String step) {
        pref.edit().putString(KEY_STEP, step).apply();
    }

    public void setRegisterStep(String step) {
        setLoginStep(step);
    }

    /**
     * The last saved step ("phone", "user detail", "user activity", "Bnav"), or "" when none.
     */
    public String getRegisterStep() {
        return pref.getString(KEY_STEP, "");
    }

    /**
     * True until a registration step has been saved.
     */
    public boolean isFirstTimeLaunch() {
        return getRegisterStep().isEmpty();
    }

    public void setMobile(String mobile) {
        pref.edit().putString(KEY_MOBILE, mobile).apply();
    }

    public String getMobile() {
        return pref.getString(KEY_MOBILE, "");
    }

    public void setUserId(int userId) {
        pref.edit().putInt(KEY_USER_ID, userId).apply();
    }

    /**
     * 0 until the initialize call has stored the user's id.
     */
    public int getUserId() {
        return pref.getInt(KEY_USER_ID, 0);
    }

    public void setLoggedIn(boolean loggedIn) {
        pref.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public void setHasPurchase(boolean hasPurchase) {
        pref.edit().putBoolean(KEY_HAS_PURCHASE, hasPurchase).apply();
    }

    public void setHasSaleAccess(boolean hasSaleAccess) {
        pref.edit().putBoolean(KEY_HAS_SALE_ACCESS, hasSaleAccess).apply();
    }

    public void setHasAuctionAccess(boolean hasAuctionAccess) {
        pref.edit().putBoolean(KEY_HAS_AUCTION_ACCESS, hasAuctionAccess).apply();
    }

    public void setPurchaseRemainingDays(int days) {
        pref.edit().putInt(KEY_PURCHASE_REMAINING_DAYS, days).apply();
    }

    // The "states saved" flag.
    public void setStatesSaved(int saved) {
        pref.edit().putInt(KEY_STATES_SAVED, saved).apply();
    }

    public void setPriceCatsCached(int cached) {
        pref.edit().putInt(KEY_PRICE_CATS_CACHED, cached).apply();
    }
}
