/*
 * Stand-in server endpoints (see StandInServer): start-up, provinces, and the signed-in user.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static server.StandInServer.BASE;

import static server.StandInServer.error;
import static server.StandInServer.success;

/**
 * Registers every user endpoint on the shared server and reads and writes its in-memory data
 * directly: login stores a four-digit code under sms_codes, loginConfirm consumes it and, for an
 * unknown number, marks it in confirmed_mobiles, and register accepts only such a marked number
 * and clears the mark, so the three calls must come in that order for a new user.
 */
class UserApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The lists of users (followed, found) come 20 a page. */
    private static final int USERS_PAGE_SIZE = 20;
    /** The documents the uploader takes besides pictures (an ad's Word and PDF files), with their extensions. */
    private static final Map<String, String> DOCUMENTS = Map.of("application/pdf", ".pdf", "application/msword", ".doc",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
    private final StandInServer server;

    private UserApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        UserApi api = new UserApi(server);
        server.route("/api/initialize", api::initialize);
        server.route("/api/states", req -> api.states(req, false));
        server.route("/api/states/with_city", req -> api.states(req, true));
        server.route("/api/login", api::login);
        server.route("/api/login_confirm", api::loginConfirm);
        server.route("/api/register", api::register);
        server.route("/api/user_activity", api::userActivity);
        server.route("/api/user_field_activity", req -> server.data.getJSONArray("field_activities"));
        server.route("/api/send_user_activity", api::sendUserActivity);
        server.route("/api/get_init_profile", api::initProfile);
        server.route("/api/update_profile", api::updateProfile);
        server.route("/api/profile", api::profile);
        server.route("/api/loyalty", api::loyalty);
        server.route("/api/uploader", api::upload);
        server.route("/api/add_profile_image", api::addProfileImage);
        server.route("/api/remove_profile_image", api::removeProfileImage);
        server.route("/api/wallet", api::wallet);
        server.route("/api/favorite_users", api::favoriteUsers);
        server.route("/api/search_user", api::searchUser);
    }

    /** Stand-in for sending the sign-in code by SMS: the code is kept for the number and written to the log. */
    private Object login(StandInServer.Req req) throws Exception {
        if (!StandInServer.deviceHashValid(req)) return error("invalid_hash", "دستگاه شناخته نشد.");
        String mobile = req.field("mobile", "");
        if (!mobile.matches("09\\d{9}")) return error("mobile_invalid", "شماره همراه صحیح نیست.");
        String code = String.format("%04d", RANDOM.nextInt(10000));
        server.data.getJSONObject("sms_codes").put(mobile, code);
        System.out.println("SMS to " + mobile + ": sign-in code " + code);
        return new JSONObject().put("response", "success");
    }

    /** Accepts only the number's last code: a known number signs in, a new one goes on to register. */
    private Object loginConfirm(StandInServer.Req req) throws Exception {
        if (!StandInServer.deviceHashValid(req)) return error("invalid_hash", "دستگاه شناخته نشد.");
        String mobile = req.field("confirm_mobile", "");
        JSONObject codes = server.data.getJSONObject("sms_codes");
        if (!codes.has(mobile) || !codes.getString(mobile).equals(req.field("confirm_code", ""))) {
            return error("invalid", "کد وارد شده صحیح نیست.");
        }
        codes.remove(mobile);
        JSONObject user = server.find("users", "mobile", mobile);
        if (user == null) {
            server.data.getJSONObject("confirmed_mobiles").put(mobile, true);
            return new JSONObject().put("response", "success").put("action", "register");
        }
        return new JSONObject().put("response", "success").put("action", "login").put("jwt", user.getString("token"));
    }

    /** Stores a new user for a number whose code was confirmed, and answers the user's token. */
    private Object register(StandInServer.Req req) throws Exception {
        if (!StandInServer.deviceHashValid(req)) return error("invalid_hash", "دستگاه شناخته نشد.");
        String mobile = req.field("mobile", "");
        if (!server.data.getJSONObject("confirmed_mobiles").has(mobile)) return error("mobile_not_confirmed", "شماره همراه تائید نشده است.");
        if (server.find("users", "mobile", mobile) != null) return error("user_exists", "این شماره قبلا ثبت شده است.");
        if (!validEmail(req.field("email", ""))) return error("email_invalid", "ایمیل صحیح نیست.");
        JSONArray users = server.data.getJSONArray("users");
        int id = users.getJSONObject(users.length() - 1).getInt("id") + 1;
        String token = Long.toHexString(RANDOM.nextLong());
        users.put(new JSONObject().put("id", id).put("token", token).put("encrypt_id", Long.toString(RANDOM.nextInt(1 << 30), 36))
                .put("mobile", mobile).put("name", req.field("name", "")).put("lname", req.field("lname", ""))
                .put("email", req.field("email", "")).put("phone", "").put("address", "")
                .put("state", req.field("state", "")).put("city", req.field("city", "")).put("user_level", "level_1")
                .put("avatar", JSONObject.NULL).put("has_purchase", 0).put("has_sale_access", 0).put("has_auction_access", 0)
                .put("purchase_remaining_day", 0).put("has_price_page", 0).put("count_msg_no_read", 0)
                .put("field_activity", JSONObject.NULL).put("cats", ""));
        server.data.getJSONObject("confirmed_mobiles").remove(mobile);
        return new JSONObject().put("response", "success").put("iztoken", token);
    }

    static boolean validEmail(String email) {
        return email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    /** The user's saved categories and field of activity, when there are any. */
    private Object userActivity(StandInServer.Req req) throws Exception {
        JSONObject out = new JSONObject();
        if (req.user != null && !req.user.optString("cats").isEmpty()) {
            out.put("db_cats", req.user.getString("cats")).put("db_field_activity_id", req.user.get("field_activity"));
        }
        return out;
    }

    private Object sendUserActivity(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        String cats = req.field("ac_cats", "").replace(" ", "");
        if (cats.isEmpty()) return error("no_category", "حداقل یک دسته را انتخاب کنید.");
        String field = req.field("field_activity", "0");
        req.user.put("cats", cats).put("field_activity", field.equals("0") ? JSONObject.NULL : field);
        return new JSONObject().put("response", "success");
    }

    private Object initProfile(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        JSONObject u = req.user;
        return success(new JSONObject().put("states", server.data.getJSONArray("states"))
                .put("user_name", u.get("name")).put("user_lname", u.get("lname")).put("user_mobile", u.get("mobile"))
                .put("info_phone", u.get("phone")).put("info_email", u.get("email"))
                .put("info_state", u.get("state")).put("info_city", u.get("city")).put("info_address", u.get("address")));
    }

    private Object updateProfile(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        if (!validEmail(req.field("email", ""))) return error("email_invalid", "ایمیل صحیح نیست.");
        for (String[] f : new String[][]{{"name", "name"}, {"lname", "lname"}, {"phone", "phone"}, {"state", "state"},
                {"city", "city"}, {"email", "email"}, {"profile_description", "description"}}) {
            if (req.form.containsKey(f[0])) req.user.put(f[1], req.form.get(f[0]));
        }
        return new JSONObject().put("response", "success");
    }

    /** The app's newest version and, for a known token, the user's flags and counts. */
    private Object initialize(StandInServer.Req req) throws Exception {
        JSONObject data = new JSONObject().put("app", server.data.getJSONObject("app"));
        JSONObject u = req.user;
        if (u != null) {
            data.put("user", new JSONObject()
                    .put("id", u.getInt("id"))
                    .put("count_msg_no_read", String.valueOf(u.optInt("count_msg_no_read")))
                    .put("has_purchase", u.optInt("has_purchase"))
                    .put("has_sale_access", u.optInt("has_sale_access"))
                    .put("has_auction_access", u.optInt("has_auction_access"))
                    .put("purchase_remaining_day", u.optInt("purchase_remaining_day"))
                    .put("has_price_page", u.optInt("has_price_page"))
                    .put("user_token", u.getString("token"))
                    .put("new_jwt_token", JSONObject.NULL));
        }
        return success(data);
    }

    /** Provinces, with their cities when asked; only for a device whose hash checks out. */
    private Object states(StandInServer.Req req, boolean withCities) throws Exception {
        if (!StandInServer.deviceHashValid(req)) return error("invalid_hash", "دستگاه شناخته نشد.");
        JSONArray states = server.data.getJSONArray("states");
        JSONArray out = new JSONArray();
        for (int i = 0; i < states.length(); i++) {
            JSONObject s = states.getJSONObject(i);
            JSONObject row = new JSONObject().put("state_id", s.get("state_id")).put("state_name", s.get("state_name"));
            if (withCities) row.put("cities", s.get("cities"));
            out.put(row);
        }
        return success(out);
    }

    /** The user's data, follow counts and rating, for the profile tab. */
    private Object profile(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        JSONObject u = req.user;
        return success(new JSONObject()
                .put("user_info_and_scores", new JSONObject()
                        .put("mobile", u.get("mobile"))
                        .put("avatar", u.isNull("avatar") ? JSONObject.NULL : BASE + u.getString("avatar"))
                        .put("agent_status", "level_agent".equals(u.optString("user_level")) ? "active" : JSONObject.NULL)
                        .put("name", fullName(u))
                        .put("state_name", stateName(server, u.optString("state")))
                        .put("city_name", cityName(server, u.optString("state"), u.optString("city")))
                        .put("total_scores", u.optInt("scores"))
                        .put("wallet", walletBalance(server, u))
                        .put("user_level", u.get("user_level"))
                        .put("info_user_description", u.isNull("description") ? JSONObject.NULL : u.get("description")))
                .put("count_follows", new JSONObject()
                        .put("count_following", String.valueOf(follows(server, u, true).size()))
                        .put("count_followers", String.valueOf(follows(server, u, false).size())))
                .put("user_rates", u.has("rate_percent") ? new JSONObject().put("user_rate_percent", u.getInt("rate_percent")) : JSONObject.NULL));
    }

    /** The discount of the user's level. */
    private Object loyalty(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        return success(new JSONObject().put("off_percent", server.data.getJSONObject("loyalty_discounts").optInt(req.user.optString("user_level"))));
    }

    /**
     * Keeps the picture or document sent as "uploadfile" under a new /media/ path and answers that
     * path. A picture is named <name>-800x600 and kept as <name>-half too, which the ad page's pager asks for.
     */
    private Object upload(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        StandInServer.Raw file = req.files.get("uploadfile");
        boolean picture = file != null && file.type.startsWith("image/");
        if (file == null || !picture && !DOCUMENTS.containsKey(file.type)) return error("invalid_file", "فایل ارسال نشد.");
        String name = "/media/upload-" + req.user.get("id") + "-" + (server.media.size() + 1);
        String extension = picture ? (file.type.equals("image/png") ? ".png" : ".jpg") : DOCUMENTS.get(file.type);
        String path = name + (picture ? "-800x600" : "") + extension;
        if (picture) server.media.put(name + "-half" + extension, file);
        server.media.put(path, file);
        return new JSONObject().put("response", "success").put("path", path);
    }

    private Object addProfileImage(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        String path = req.field("avatar_image_address", "");
        if (!server.media.containsKey(path)) return error("invalid_file", "تصویر پیدا نشد.");
        req.user.put("avatar", path);
        return new JSONObject().put("response", "success");
    }

    private Object removeProfileImage(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        req.user.put("avatar", JSONObject.NULL);
        return new JSONObject().put("response", "success");
    }

    /** The user's wallet transactions, newest first; amounts in rials. */
    private Object wallet(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        JSONArray out = new JSONArray();
        for (JSONObject t : transactions(server, req.user)) {
            LocalDateTime at = LocalDateTime.parse(t.getString("at"));
            out.put(new JSONObject().put("pt_id", t.get("pt_id")).put("pt_action_name", t.get("pt_action_name"))
                    .put("pt_price", t.get("pt_price")).put("pt_status_id", t.get("pt_status_id"))
                    .put("pt_type_transaction", t.get("pt_type_transaction"))
                    .put("pt_date_action", at.toLocalTime() + " " + AdApi.persianDate(at.toLocalDate()))
                    .put("pt_date_action_id", String.valueOf(at.toEpochSecond(ZoneOffset.UTC))));
        }
        return success(new JSONObject().put("transactions", out));
    }

    /** The users the user follows, with their latest price-page date, a page at a time. */
    private Object favoriteUsers(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        List<JSONObject> followed = follows(server, req.user, true);
        JSONArray out = new JSONArray();
        for (JSONObject u : pageOf(followed, req.page())) {
            Object updated = JSONObject.NULL;
            JSONArray pages = server.data.getJSONArray("price_users");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject pu = pages.getJSONObject(i);
                if (pu.getInt("user") == u.getInt("id") && (updated == JSONObject.NULL || pu.getString("updated").compareTo(updated.toString()) > 0)) {
                    updated = pu.getString("updated");
                }
            }
            out.put(new JSONObject().put("user_infos", userInfos(server, u)).put("pu_update_date", updated == JSONObject.NULL ? updated : PriceApi.persian(updated.toString())));
        }
        return success(new JSONObject().put("favorite_users", out).put("current_page_list", req.page()).put("number_of_pages", pageCount(followed)));
    }

    /** One page of users, USERS_PAGE_SIZE a page. */
    private static List<JSONObject> pageOf(List<JSONObject> users, int page) {
        int from = Math.min((page - 1) * USERS_PAGE_SIZE, users.size());
        return users.subList(from, Math.min(from + USERS_PAGE_SIZE, users.size()));
    }

    private static int pageCount(List<JSONObject> users) {
        return (users.size() + USERS_PAGE_SIZE - 1) / USERS_PAGE_SIZE;
    }

    /**
     * Users whose name contains the izsearch text, or without a text the users the user follows;
     * "empty_following" when there are none or the page is past the last, a page at a time.
     */
    private Object searchUser(StandInServer.Req req) throws Exception {
        String text = req.seg("izsearch", "").trim();
        List<JSONObject> found = new ArrayList<>();
        if (!text.isEmpty()) {
            JSONArray users = server.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (fullName(users.getJSONObject(i)).contains(text)) found.add(users.getJSONObject(i));
            }
        } else if (req.user != null) {
            found = follows(server, req.user, true);
        }
        if (found.isEmpty() || req.page() > pageCount(found)) return success("empty_following");
        JSONArray out = new JSONArray();
        for (JSONObject u : pageOf(found, req.page())) out.put(new JSONObject().put("user_infos", userInfos(server, u)));
        return success(out).put("current_page_list", req.page()).put("number_of_pages", pageCount(found));
    }

    static String fullName(JSONObject u) {
        return (u.optString("name") + " " + u.optString("lname")).trim();
    }

    static String stateName(StandInServer server, String stateId) {
        JSONObject state = server.find("states", "state_id", stateId);
        return state == null ? "" : state.optString("state_name");
    }

    static String cityName(StandInServer server, String stateId, String cityId) {
        JSONObject state = server.find("states", "state_id", stateId);
        JSONArray cities = state == null ? new JSONArray() : state.optJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.optJSONObject(i).optString("city_id").equals(cityId)) return cities.optJSONObject(i).optString("city_name");
        }
        return "";
    }

    /**
     * The avatar as the user rows give it: JSON null, or an address with "https" in its query
     * (the app loads only such addresses as they are; this plain-http server can't serve https).
     */
    static Object avatarImage(JSONObject u) {
        return u.isNull("avatar") ? JSONObject.NULL : BASE + u.optString("avatar") + "?scheme=https";
    }

    /** A user as the user rows read it. */
    static JSONObject userInfos(StandInServer server, JSONObject u) throws Exception {
        return new JSONObject().put("user_id", String.valueOf(u.get("id"))).put("name", fullName(u))
                .put("info_avatar_img", avatarImage(u)).put("state_name", stateName(server, u.optString("state")))
                .put("city_name", cityName(server, u.optString("state"), u.optString("city")))
                .put("encrypt_id", u.get("encrypt_id")).put("user_level", u.get("user_level"));
    }

    /** A user by numeric or encrypted id. */
    static JSONObject userById(StandInServer server, String id) {
        JSONObject u = server.find("users", "encrypt_id", id);
        return u != null ? u : server.find("users", "id", id);
    }

    /** The users u follows (following) or who follow u. */
    static List<JSONObject> follows(StandInServer server, JSONObject u, boolean following) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = server.data.optJSONArray("follows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject f = rows.optJSONObject(i);
            if (f.optInt(following ? "user" : "follows") == u.optInt("id")) out.add(server.find("users", "id", f.opt(following ? "follows" : "user")));
        }
        return out;
    }

    static List<JSONObject> transactions(StandInServer server, JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = server.data.optJSONArray("transactions");
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.optJSONObject(i).optInt("user") == u.optInt("id")) out.add(rows.optJSONObject(i));
        }
        return out;
    }

    /** Deposits less withdrawals of the user's completed transactions, in rials. */
    static long walletBalance(StandInServer server, JSONObject u) {
        long sum = 0;
        for (JSONObject t : transactions(server, u)) {
            if (t.optString("pt_status_id").equals("1")) sum += (t.optString("pt_type_transaction").equals("واریز") ? 1 : -1) * t.optLong("pt_price");
        }
        return sum;
    }
}
