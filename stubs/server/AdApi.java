/*
 * Stand-in server endpoints (see StandInServer): ad categories and ads.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Locale;

import static server.StandInServer.error;
import static server.StandInServer.success;

class AdApi {
    private final StandInServer server;

    private AdApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        AdApi api = new AdApi(server);
        server.route("/api/category_list", api::categoryList);
        server.route("/api/add_agahi", req -> api.saveAd(req, false));
        server.route("/api/edit_agahi", req -> api.saveAd(req, true));
    }

    /** The ad category tree as an object keyed "0".."n-1", the shape the app reads. */
    private Object categoryList(StandInServer.Req req) throws Exception {
        JSONArray cats = server.data.getJSONArray("categories");
        JSONObject out = new JSONObject();
        for (int i = 0; i < cats.length(); i++) out.put(String.valueOf(i), cats.getJSONObject(i));
        return success(out);
    }

    /**
     * Stores the form of New_post: a new ad of the token's user, or (edit) the user's ad agahi_id.
     * Nobody moderates ads here, so a sent ad is confirmed at once and shows in the lists. A new
     * ad gets the next id and today's date; an edit keeps both.
     */
    private Object saveAd(StandInServer.Req req, boolean edit) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONObject ad;
        if (edit) {
            ad = server.find("ads", "agahi_id", req.field("agahi_id", ""));
            if (ad == null || ad.getInt("user") != req.user.getInt("id")) return error("not_found", "آگهی پیدا نشد.");
        } else {
            ad = new JSONObject().put("user", req.user.getInt("id")).put("vip", 0).put("images", 0);
        }
        int type = req.field("agahi_type", "").matches("[123]") ? Integer.parseInt(req.field("agahi_type", "")) : 0;
        String title = req.field("agahi_title", "").trim();
        JSONObject state = server.find("states", "state_id", req.field("agahi_state", ""));
        boolean cityFound = false;
        for (int i = 0; state != null && i < state.getJSONArray("cities").length(); i++) {
            cityFound |= state.getJSONArray("cities").getJSONObject(i).getString("city_id").equals(req.field("agahi_city", ""));
        }
        if (type == 0 || title.isEmpty() || server.find("categories", "cat_id", req.field("agahi_cat", "")) == null || !cityFound) {
            return error("invalid_fields", "اطلاعات آگهی کامل نیست.");
        }
        ad.put("type", type)
                .put("cat", req.field("agahi_cat", ""))
                .put("state", req.field("agahi_state", ""))
                .put("city", req.field("agahi_city", ""))
                .put("agahi_title", title)
                .put("agahi_price_value", req.field("agahi_price_value", "-"))
                .put("agahi_price_unit", req.field("agahi_price_unit", "-"))
                .put("agahi_weight", req.field("agahi_weight", "-"))
                .put("agahi_weight_unit", req.field("agahi_weight_unit", "-"))
                .put("agahi_desc", req.field("agahi_desc", ""))
                .put("status", "confirmed");
        if (type == 2) {
            ad.put("agahi_start_date", req.field("agahi_start_date", "")).put("agahi_end_date", req.field("agahi_end_date", ""));
        } else {
            ad.remove("agahi_start_date");
            ad.remove("agahi_end_date");
        }
        if (!edit) {
            JSONArray ads = server.data.getJSONArray("ads");
            int last = 0;
            for (int i = 0; i < ads.length(); i++) last = Math.max(last, ads.getJSONObject(i).getInt("agahi_id"));
            ad.put("agahi_id", String.valueOf(last + 1)).put("agahi_date_publish", persianDate(LocalDate.now()));
            ads.put(ad);
        }
        return success(new JSONObject().put("agahi_id", ad.getString("agahi_id")));
    }

    /** A day of the Gregorian calendar as a date of the Persian calendar, e.g. "1403/09/18". */
    static String persianDate(LocalDate date) {
        int[] daysBefore = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = date.getYear(), gm = date.getMonthValue();
        int gy2 = gm > 2 ? gy + 1 : gy;
        // Days since a fixed epoch, then whole 33-year cycles, 4-year groups and years of Persian time.
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + date.getDayOfMonth() + daysBefore[gm - 1];
        int year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, the rest 30 (29 in a common year's last month).
        int month = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int day = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format(Locale.ROOT, "%04d/%02d/%02d", year, month, day);
    }
}
