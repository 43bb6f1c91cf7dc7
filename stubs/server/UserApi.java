/*
 * Stand-in server endpoints (see StandInServer): start-up, provinces, and the signed-in user.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

import static server.StandInServer.error;
import static server.StandInServer.success;

class UserApi {
    private static final SecureRandom RANDOM = new SecureRandom();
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
}
