/*
 * Stand-in server endpoints (see StandInServer): ad categories and ads.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static server.StandInServer.BASE;
import static server.StandInServer.error;
import static server.StandInServer.success;

class AdApi {
    private static final int PAGE_SIZE = 8;
    /** The search tabs and the favourites feed load their next page when nine rows are left below the screen: 20 a page. */
    private static final int LONG_PAGE_SIZE = 20;
    /** By ad type (1 sell, 2 auction, 3 buy): the name the app compares, and the word of the ad's web address. */
    static final String[] TYPE_NAMES = {"", "فروش", "مزایده", "خرید"};
    static final String[] TYPE_LINKS = {"", "sale", "auction", "buy"};
    /** By vip level: the ad's plan. */
    private static final Object[] PLANS = {JSONObject.NULL, "vip", "super_vip"};
    /** Statuses: the stored name, the number the ad page reads, the label the app matches, the my-ads tab. */
    private static final String[][] STATUSES = {
            {"pending", "1", "منتظر تائید", "a"},
            {"confirmed", "2", "تائید شده", "a"},
            {"needs_edit", "3", "نیاز به اصلاح", "d"},
            {"cancelled", "4", "کنسل شده", "d"},
            {"rejected", "5", "عدم تائید", "d"},
            {"finished", "6", "اتمام معامله", "d"},
            {"expired", "7", "منقضی شده", "e"}};
    private final StandInServer server;

    private AdApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        AdApi api = new AdApi(server);
        server.route("/api/category_list", api::categoryList);
        server.route("/api/add_agahi", req -> api.saveAd(req, false));
        server.route("/api/edit_agahi", req -> api.saveAd(req, true));
        server.route("/api/agahi_list", req -> api.adList(req, LONG_PAGE_SIZE));
        server.route("/api/agahi_list_optimized", req -> api.adList(req, PAGE_SIZE));
        server.route("/api/get_user_activity", api::activityAds);
        server.route("/api/myagahi", api::myAds);
        server.route("/api/update_agahi", api::updateAd);
        server.route("/api/end_agahi", req -> api.changeStatus(req, "id_end", "finished"));
        server.route("/api/cancel_agahi", req -> api.changeStatus(req, "id_agahi", "cancelled"));
        server.route("/api/agahi", api::ad);
        server.route("/api/report_items", req -> success(server.data.getJSONArray("report_items")));
        server.route("/api/report_process", api::report);
        server.route("/api/bookmark_agahi", api::bookmark);
        server.route("/api/bookmarks", api::bookmarks);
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
     * ad gets the next id, today's date and 30 days to run; an edit keeps them, except that an
     * expired ad gets 30 days again. Its pictures and files are the /media paths sent as JSON arrays
     * (agahi_images, agahi_files), in order; an edit sends the whole lists again.
     */
    private Object saveAd(StandInServer.Req req, boolean edit) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONObject ad;
        if (edit) {
            ad = server.find("ads", "agahi_id", req.field("agahi_id", ""));
            if (ad == null || ad.getInt("user") != req.user.getInt("id")) return error("not_found", "آگهی پیدا نشد.");
        } else {
            ad = new JSONObject().put("user", req.user.getInt("id")).put("vip", 0);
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
                .put("images", new JSONArray(req.field("agahi_images", "[]")))
                .put("files", new JSONArray(req.field("agahi_files", "[]")))
                .put("status", "confirmed");
        if (!edit || LocalDate.parse(ad.getString("expires")).isBefore(LocalDate.now())) ad.put("expires", LocalDate.now().plusDays(30).toString());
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
            ad.put("agahi_id", String.valueOf(last + 1)).put("published", LocalDate.now().toString());
            ads.put(ad);
        }
        return success(new JSONObject().put("agahi_id", ad.getString("agahi_id")));
    }

    /**
     * The listed ads of one type, filtered by category (an ad of a sub-category matches its parent
     * too), province, search text and izponly-1 (only ads whose deal is still open), pageSize a
     * page, with the billboards: the open ads of the same filter by vip level (2 super VIP, 1 VIP). A
     * GET is GroupsFragment's form, which numbers sell 3 and buy 1: for it those two are swapped.
     */
    private Object adList(StandInServer.Req req, int pageSize) throws Exception {
        int type = Integer.parseInt(req.seg("iztype", "0"));
        int t = req.method.equals("GET") && type != 2 ? 4 - type : type;
        String cat = req.seg("izcat", "0"), state = req.seg("izstate", "0");
        String text = req.seg("izsearch", "").replace('+', ' ').trim().toLowerCase(Locale.ROOT);
        boolean openOnly = req.seg("izponly", "0").equals("1");
        List<JSONObject> found = ads(server, ad -> listed(ad) && ad.optInt("type") == t
                && (cat.equals("0") || inCategory(ad, cat)) && (state.equals("0") || ad.optString("state").equals(state))
                && (ad.optString("agahi_title") + " " + ad.optString("agahi_desc")).toLowerCase(Locale.ROOT).contains(text)
                && (!openOnly || status(ad)[0].equals("confirmed")));
        JSONArray superVip = new JSONArray(), vip = new JSONArray();
        for (JSONObject ad : found) {
            if (!status(ad)[0].equals("confirmed")) continue;
            if (ad.optInt("vip") == 2) superVip.put(billboardRow(ad));
            if (ad.optInt("vip") == 1) vip.put(billboardRow(ad));
        }
        return success(page(found, req.page(), "ready_list_agahi", pageSize).put("super_vip_agahi_list", superVip).put("vip_agahi_list", vip));
    }

    /** The listed ads of one type in the user's categories, twenty a page. */
    private Object activityAds(StandInServer.Req req) throws Exception {
        String cats = req.user == null ? "" : req.user.optString("cats");
        if (cats.isEmpty()) return error("no_user_activity", "دسته بندی های فعالیت خود را انتخاب کنید.");
        int type = Integer.parseInt(req.seg("iztype", "0"));
        if (type < 1 || type > 3) return error("invalid_type", "نوع آگهی نامعتبر است.");
        List<JSONObject> found = ads(server, ad -> {
            boolean inCats = false;
            for (String cat : cats.split(",")) inCats |= inCategory(ad, cat);
            return listed(ad) && ad.optInt("type") == type && inCats;
        });
        String[] keys = {"", "agahi_list_sale", "agahi_list_auction", "agahi_list_buy"};
        return success(new JSONObject().put(keys[type], page(found, req.page(), "ready_list_agahi", LONG_PAGE_SIZE)));
    }

    /** The user's own ads of one tab (a active, d inactive, e expired), eight a page. */
    private Object myAds(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        String tab = req.seg("izstatus", "a");
        int user = req.user.getInt("id");
        return success(page(ads(server, ad -> ad.optInt("user") == user && status(ad)[3].equals(tab)), req.page(), "myagahi"));
    }

    /**
     * Renews the user's confirmed ad: it gets today's date and goes to the top of the lists. The
     * limits come from update_limits: renewals a day over all the user's ads, and renewals of one
     * ad in 30 days by the user's level (levels 1, 2, 3 are the bronze, silver and gold plans).
     */
    private Object updateAd(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONObject ad = ownAd(req, "id_update");
        if (ad == null) return error("not_found", "آگهی پیدا نشد.");
        if (!status(ad)[0].equals("confirmed")) return error("agahi_no_confirm", "آگهی تائید شده نیست.");
        JSONObject limits = server.data.getJSONObject("update_limits");
        JSONObject perMonth = limits.getJSONObject("per_month");
        String level = req.user.optString("user_level");
        LocalDate today = LocalDate.now();
        if (renewals(ad, today.minusDays(29)) >= perMonth.optInt(level, perMonth.getInt("other"))) {
            String plan = level.equals("level_1") ? "_bronze" : level.equals("level_2") ? "_silver" : level.equals("level_3") ? "_gold" : "";
            return error("limit_agahi_edit" + plan, "سقف بروزرسانی این آگهی پر شده است.");
        }
        int todays = 0;
        for (JSONObject own : ads(server, a -> a.optInt("user") == ad.optInt("user"))) todays += renewals(own, today);
        if (todays >= limits.getInt("per_day")) return error("limit_agahi_count_edit", "سقف بروزرسانی امروز پر شده است.");
        if (!ad.has("updates")) ad.put("updates", new JSONArray());
        ad.getJSONArray("updates").put(today.toString());
        ad.put("published", today.toString());
        return new JSONObject().put("response", "success");
    }

    private static int renewals(JSONObject ad, LocalDate since) {
        int count = 0;
        JSONArray days = ad.optJSONArray("updates");
        for (int i = 0; days != null && i < days.length(); i++) if (!LocalDate.parse(days.optString(i)).isBefore(since)) count++;
        return count;
    }

    /** Ends the deal of (finished) or cancels the user's pending or confirmed ad; it moves to the inactive tab. */
    private Object changeStatus(StandInServer.Req req, String field, String to) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONObject ad = ownAd(req, field);
        if (ad == null) return error("not_found", "آگهی پیدا نشد.");
        String from = status(ad)[0];
        if (!from.equals("confirmed") && !from.equals("pending")) return error("invalid_status", "وضعیت این آگهی قابل تغییر نیست.");
        ad.put("status", to);
        return new JSONObject().put("response", "success");
    }

    private JSONObject ownAd(StandInServer.Req req, String field) {
        JSONObject ad = server.find("ads", "agahi_id", req.field(field, ""));
        return ad != null && ad.optInt("user") == req.user.optInt("id") ? ad : null;
    }

    /**
     * The whole ad. Listed, expired and the viewer's own ads are shown (err "no"), others not.
     * Contacts, description and files only for a paid user or the owner (show_details "1");
     * otherwise they are "-", which the app reads as absent.
     */
    private Object ad(StandInServer.Req req) throws Exception {
        JSONObject ad = req.rest.isEmpty() ? null : server.find("ads", "agahi_id", req.rest.get(0));
        boolean owner = ad != null && req.user != null && ad.getInt("user") == req.user.getInt("id");
        if (ad == null || !owner && !listed(ad) && !status(ad)[0].equals("expired")) {
            return success(new JSONObject().put("err", ad == null ? "not_found" : "not_public"));
        }
        boolean details = owner || req.user != null && req.user.optInt("has_purchase") == 1;
        JSONObject seller = server.find("users", "id", ad.get("user"));
        String id = ad.getString("agahi_id"), desc = ad.optString("agahi_desc");
        long days = ChronoUnit.DAYS.between(LocalDate.parse(ad.getString("published")), LocalDate.now());
        JSONArray images = addresses(ad.getJSONArray("images")), files = addresses(ad.optJSONArray("files"));
        JSONObject out = postRow(ad)
                .put("agahi_user", String.valueOf(seller.get("id")))
                .put("agahi_status", status(ad)[1])
                .put("show_details", details ? "1" : "0")
                .put("agahi_bookmark_status", req.user != null && bookmarked(req.user, id) ? "1" : "-")
                .put("state_name", UserApi.stateName(server, ad.getString("state")))
                .put("city_name", UserApi.cityName(server, ad.getString("state"), ad.getString("city")))
                .put("agahi_date_publish_ago", days < 1 ? "امروز" : days + " روز پیش")
                .put("agahi_email", details && !seller.optString("email").isEmpty() ? seller.get("email") : "-")
                .put("agahi_mobile", details ? seller.get("mobile") : "-")
                .put("agahi_phone", details && !seller.optString("phone").isEmpty() ? seller.get("phone") : "-")
                .put("user_chat_id", seller.get("encrypt_id"))
                .put("user_info", new JSONObject().put("user_role", seller.optString("role", "user")).put("name", UserApi.fullName(seller))
                        .put("info_avatar_img", UserApi.avatarImage(seller)).put("user_level", seller.get("user_level")))
                .put("agahi_desc_nohtml", details && !desc.isEmpty() ? desc.replaceAll("<[^>]*>", "") : "-")
                .put("agahi_desc", details && !desc.isEmpty() ? desc : "-")
                .put("agahi_images", images.length() > 0 ? images : "-")
                .put("agahi_files", details && files.length() > 0 ? files : "-")
                .put("related_by_cat", related(ad, false))
                .put("related_by_auction", related(ad, true));
        return success(new JSONObject().put("err", "no").put("agahi", out));
    }

    /**
     * The ad's pictures or files as the ad page reads them. Pictures are named <name>-<size>: the
     * pager shows <name>-half, and <name>-<size> when the gateway times out on that.
     */
    private static JSONArray addresses(JSONArray paths) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; paths != null && i < paths.length(); i++) out.put(new JSONObject().put("afile_file_src", BASE + paths.getString(i)));
        return out;
    }

    /** Up to six other listed ads: of the ad's parent category, or auctions. */
    private JSONArray related(JSONObject ad, boolean auctions) throws JSONException {
        JSONObject cat = server.find("categories", "cat_id", ad.opt("cat"));
        String family = cat == null || cat.isNull("cat_parent") ? ad.optString("cat") : cat.optString("cat_parent");
        JSONArray out = new JSONArray();
        for (JSONObject other : ads(server, a -> listed(a) && a != ad && (auctions ? a.optInt("type") == 2 : inCategory(a, family)))) {
            if (out.length() < 6) out.put(postRow(other));
        }
        return out;
    }

    private Object report(StandInServer.Req req) throws Exception {
        JSONObject ad = server.find("ads", "agahi_id", req.field("report_item_id", ""));
        String text = req.field("report_text", "").trim();
        if (ad == null || text.isEmpty()) return error("invalid_fields", "گزارش کامل نیست.");
        server.data.getJSONArray("reports").put(new JSONObject().put("agahi", ad.get("agahi_id"))
                .put("user", req.user == null ? JSONObject.NULL : req.user.get("id"))
                .put("items", req.field("checked_item", "[]")).put("text", text).put("type", req.field("type", "agahi")));
        return new JSONObject().put("response", "success");
    }

    /** Adds the ad to the user's bookmarks or removes it (mode add | remove). */
    private Object bookmark(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONObject ad = server.find("ads", "agahi_id", req.field("agahi_id", ""));
        String mode = req.field("mode", "");
        if (ad == null || !mode.equals("add") && !mode.equals("remove")) return error("invalid_fields", "درخواست نامعتبر است.");
        JSONArray marks = server.data.getJSONArray("bookmarks");
        for (int i = marks.length() - 1; i >= 0; i--) {
            JSONObject m = marks.getJSONObject(i);
            if (m.getInt("user") == req.user.getInt("id") && m.getString("agahi").equals(ad.getString("agahi_id"))) marks.remove(i);
        }
        if (mode.equals("add")) marks.put(new JSONObject().put("user", req.user.getInt("id")).put("agahi", ad.getString("agahi_id")));
        return new JSONObject().put("response", "success");
    }

    /** The user's bookmarked ads, the latest bookmark first, eight a page. */
    private Object bookmarks(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد حساب کاربری خود شوید.");
        JSONArray marks = server.data.getJSONArray("bookmarks");
        List<JSONObject> found = new ArrayList<>();
        for (int i = marks.length() - 1; i >= 0; i--) {
            JSONObject ad = server.find("ads", "agahi_id", marks.getJSONObject(i).get("agahi"));
            if (marks.getJSONObject(i).getInt("user") == req.user.getInt("id") && ad != null) found.add(ad);
        }
        return success(page(found, req.page(), "bookmarks"));
    }

    private boolean bookmarked(JSONObject user, String adId) {
        JSONArray marks = server.data.optJSONArray("bookmarks");
        for (int i = 0; i < marks.length(); i++) {
            JSONObject m = marks.optJSONObject(i);
            if (m.optInt("user") == user.optInt("id") && m.optString("agahi").equals(adId)) return true;
        }
        return false;
    }

    private JSONObject page(List<JSONObject> ads, int page, String key) throws JSONException {
        return page(ads, page, key, PAGE_SIZE);
    }

    /** One page of ads as post rows under key, with the page number and page count the lists read (0 pages when none). */
    private JSONObject page(List<JSONObject> ads, int page, String key, int size) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(ads.size(), page * size); i++) rows.put(postRow(ads.get(i)));
        return new JSONObject().put("current_page_list", page).put("number_of_pages", (ads.size() + size - 1) / size).put(key, rows);
    }

    /** An ad as the lists, the related ads and the user's ads read it. */
    private JSONObject postRow(JSONObject ad) throws JSONException {
        int type = ad.getInt("type");
        JSONObject cat = server.find("categories", "cat_id", ad.get("cat"));
        JSONArray images = ad.getJSONArray("images");
        return new JSONObject()
                .put("agahi_id", ad.getString("agahi_id"))
                .put("agahi_type", TYPE_NAMES[type])
                .put("agahi_type_id", String.valueOf(type))
                .put("agahi_status_name", status(ad)[2])
                .put("agahi_title", ad.getString("agahi_title"))
                .put("agahi_title_ready", ad.getString("agahi_title"))
                .put("agahi_price_value", ad.getString("agahi_price_value"))
                .put("agahi_price_unit", ad.getString("agahi_price_unit"))
                .put("agahi_cat", cat == null ? "-" : cat.getString("cat_name"))
                .put("agahi_weight", ad.getString("agahi_weight"))
                .put("agahi_weight_unit", ad.getString("agahi_weight_unit"))
                .put("agahi_state", UserApi.stateName(server, ad.getString("state")))
                .put("agahi_city", UserApi.cityName(server, ad.getString("state"), ad.getString("city")))
                .put("agahi_date_publish", persianDate(LocalDate.parse(ad.getString("published"))))
                .put("agahi_start_date", ad.optString("agahi_start_date"))
                .put("agahi_end_date", ad.optString("agahi_end_date"))
                .put("img_agahi", BASE + (images.length() > 0 ? images.getString(0) : "/media/ad-none.png"))
                .put("agahi_mark_expire", ad.isNull("mark_expire") ? JSONObject.NULL : ad.get("mark_expire"))
                .put("agahi_plan", PLANS[ad.optInt("vip")])
                .put("agahi_expire_day", (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(ad.getString("expires"))));
    }

    /** An ad as the billboards read it. */
    private JSONObject billboardRow(JSONObject ad) throws JSONException {
        JSONObject seller = server.find("users", "id", ad.get("user"));
        return new JSONObject().put("agahi_id", ad.getString("agahi_id")).put("img_agahi", postRow(ad).get("img_agahi"))
                .put("agahi_mobile", seller.get("mobile")).put("agahi_title", ad.get("agahi_title"))
                .put("user_name", seller.get("name")).put("user_lname", seller.get("lname"));
    }

    /** The ads that pass the filter, newest first. */
    static List<JSONObject> ads(StandInServer server, Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ads = server.data.optJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) if (filter.test(ads.optJSONObject(i))) out.add(ads.optJSONObject(i));
        out.sort((a, b) -> {
            int byDate = b.optString("published").compareTo(a.optString("published"));
            return byDate != 0 ? byDate : b.optInt("agahi_id") - a.optInt("agahi_id");
        });
        return out;
    }

    /** The ad's status row; a confirmed ad past its last day counts as expired. */
    static String[] status(JSONObject ad) {
        String name = ad.optString("status");
        if (name.equals("confirmed") && LocalDate.parse(ad.optString("expires")).isBefore(LocalDate.now())) name = "expired";
        for (String[] s : STATUSES) if (s[0].equals(name)) return s;
        throw new IllegalStateException("unknown ad status " + name);
    }

    /** Whether the ad shows in the public lists: confirmed, or its deal done. */
    static boolean listed(JSONObject ad) {
        String name = status(ad)[0];
        return name.equals("confirmed") || name.equals("finished");
    }

    /** Whether the ad's category is catId or lies under it. */
    private boolean inCategory(JSONObject ad, String catId) {
        for (JSONObject cat = server.find("categories", "cat_id", ad.opt("cat")); cat != null; cat = server.find("categories", "cat_id", cat.opt("cat_parent"))) {
            if (cat.optString("cat_id").equals(catId)) return true;
        }
        return false;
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
