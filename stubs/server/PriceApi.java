/*
 * Stand-in server endpoints (see StandInServer): prices, price groups, agents, price pages and the home screen.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.TemporalAdjusters;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.StandInServer.BASE;
import static server.StandInServer.error;
import static server.StandInServer.success;

class PriceApi {
    private final StandInServer server;

    PriceApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PriceApi api = new PriceApi(server);
        server.route("/api/home_prices", api::homePrices);
        server.route("/api/home_categories", api::homeCategories);
        server.route("/api/home_news", api::homeNews);
        server.route("/api/home_interest_stats", api::interestStats);
        server.route("/api/large_home_banners", req -> api.banners("large"));
        server.route("/api/medium_home_banners", req -> api.banners("medium"));
        server.route("/api/small_home_banners", req -> api.banners("small"));
        server.route("/api/price_banners", req -> api.banners("price"));
        server.route("/api/price_search", api::priceSearch);
        server.route("/api/cat_prices_list", api::catPricesList);
        server.route("/api/agents", api::agents);
        server.route("/api/bongah_plans", api::bongahPlans);
        server.route("/api/billboard_price_user", api::billboardPriceUsers);
        server.route("/api/last_confirm_users", api::lastConfirmUsers);
        server.route("/api/last_update_price_users", api::lastUpdatePriceUsers);
        server.route("/api/get_price_user", api::priceUserPage);
        server.route("/api/get_price_row", api::priceRow);
        server.route("/api/send_comment", api::sendComment);
        server.route("/api/get_profile_price", api::profilePrice);
        server.route("/api/update_price_table", api::updatePriceTable);
        server.route("/api/get_init_request_price", api::initPriceRequest);
        server.route("/api/send_price_request", api::sendPriceRequest);
    }

    /** The latest prices that the price users (of one province, or all) give a tag, those of one type (wholesale, retail) or all. */
    List<Integer> pricesOf(String tagId, String type, String state) {
        List<Integer> out = new ArrayList<>();
        JSONArray users = server.data.optJSONArray("price_users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject pu = users.optJSONObject(i);
            JSONObject prices = pu.optJSONObject("prices");
            if (prices.has(tagId) && (type == null || type.equals(pu.optString("pu_type"))) && (state == null || state.equals(pu.optString("state")))) out.add(prices.optInt(tagId));
        }
        return out;
    }

    static Object max(List<Integer> values) {
        return values.isEmpty() ? JSONObject.NULL : values.stream().mapToInt(Integer::intValue).max().getAsInt();
    }

    static Object min(List<Integer> values) {
        return values.isEmpty() ? JSONObject.NULL : values.stream().mapToInt(Integer::intValue).min().getAsInt();
    }

    static Object average(List<Integer> values) {
        return values.isEmpty() ? JSONObject.NULL : (int) Math.round(values.stream().mapToInt(Integer::intValue).average().getAsDouble());
    }

    static String image(String name) {
        return BASE + "/media/" + name + ".png";
    }

    /**
     * Every tag's max, average and min of the latest prices, and the wholesale and retail averages,
     * by section: for a user, of the price groups of the user's work; "{}" when those have no tags
     * (the app then asks the user to choose more).
     */
    private Object homePrices(StandInServer.Req req) throws Exception {
        JSONObject out = new JSONObject();
        for (String section : new String[]{"metal_prices", "non_metal_prices", "electrical_prices"}) out.put(section, new JSONArray());
        List<JSONObject> tags = tagsOf(req.user == null ? null : userPriceCats(req.user));
        if (tags.isEmpty()) return new JSONObject();
        for (JSONObject tag : tags) {
            String id = tag.getString("ptag_id");
            List<Integer> all = pricesOf(id, null, null);
            out.getJSONArray(server.find("price_cats", "cat_id", tag.getString("ptag_cat")).getString("section")).put(new JSONObject()
                    .put("ptag_cat", tag.get("ptag_cat"))
                    .put("ptag_id", id)
                    .put("ptag_name", tag.get("ptag_name"))
                    .put("ptag_maxval", max(all))
                    .put("ptag_average", average(all))
                    .put("ptag_minval", min(all))
                    .put("ptag_whole_sale_average", average(pricesOf(id, "wholesale", null)))
                    .put("ptag_retail_sale_average", average(pricesOf(id, "retail", null)))
                    .put("ptag_indeximg", image("tag-" + id)));
        }
        return out;
    }

    /** The price groups under the top sections, for the home screen's chips. */
    private Object homeCategories(StandInServer.Req req) throws Exception {
        JSONArray cats = server.data.getJSONArray("price_cats");
        JSONArray out = new JSONArray();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            if (cat.isNull("cat_parent")) continue;
            out.put(new JSONObject().put("cat_cat_price", cat.get("cat_id")).put("cat_name", cat.get("cat_name"))
                    .put("cat_parent", cat.get("cat_parent")).put("cat_indeximg", image("cat-" + cat.get("cat_id"))));
        }
        return out;
    }

    private Object homeNews(StandInServer.Req req) throws Exception {
        JSONObject out = new JSONObject().put("news_and_tahlil", new JSONArray()).put("articles", new JSONArray());
        JSONArray news = server.data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            JSONObject author = server.find("users", "id", n.get("user"));
            out.getJSONArray(n.getString("type").equals("news") ? "news_and_tahlil" : "articles").put(new JSONObject()
                    .put("news_id", n.get("news_id")).put("news_title", n.get("news_title"))
                    .put("news_indeximg", image("news-" + n.get("news_id"))).put("type", n.get("type"))
                    .put("user_name", author.get("name")).put("user_lname", author.get("lname")));
        }
        return out;
    }

    /** Counts of ads, finished deals and users, and the site's age. */
    private Object interestStats(StandInServer.Req req) throws Exception {
        JSONArray ads = server.data.getJSONArray("ads");
        int finished = 0;
        for (int i = 0; i < ads.length(); i++) if ("finished".equals(ads.getJSONObject(i).optString("status"))) finished++;
        Period age = Period.between(LocalDate.parse(server.data.getString("site_started")), LocalDate.now());
        return new JSONObject()
                .put("total_finished_agahi", String.valueOf(finished))
                .put("total_agahi", String.valueOf(ads.length()))
                .put("total_users", String.valueOf(server.data.getJSONArray("users").length()))
                .put("old_age", new JSONObject().put("years", age.getYears()).put("months", age.getMonths()).put("days", age.getDays()));
    }

    /**
     * The banners of one place. Their images carry "https" in the query: the app upgrades any
     * image address without it to https, which this plain-http server can't serve.
     */
    private Object banners(String place) throws Exception {
        JSONArray rows = server.data.getJSONObject("banners").getJSONArray(place);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject b = rows.getJSONObject(i);
            out.put(new JSONObject().put("banner_link", b.get("banner_link"))
                    .put("banner_image", image("banner-" + b.get("banner_image")) + "?scheme=https"));
        }
        return out;
    }

    // ---- helpers of the price endpoints ----

    static List<JSONObject> each(JSONArray rows) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) out.add(rows.optJSONObject(i));
        return out;
    }

    static String nextId(JSONArray rows, String key, int first) {
        int next = first;
        for (JSONObject row : each(rows)) next = Math.max(next, row.optInt(key) + 1);
        return String.valueOf(next);
    }

    /** An ISO date of the data as the app shows dates, e.g. "1403/09/20". */
    static String persian(String isoDate) {
        return AdApi.persianDate(LocalDate.parse(isoDate));
    }

    /**
     * The user's picture, or a placeholder. Its query holds "https", as the banners' do: some
     * callers take an address without it for a path on the server.
     */
    static String avatar(JSONObject user) {
        return user.isNull("avatar") ? image("avatar-" + user.opt("id")) + "?scheme=https" : user.optString("avatar");
    }

    static String fullName(JSONObject user) {
        return user.optString("name") + " " + user.optString("lname");
    }

    /** Whether the user has paid for the price details: buyers' lists, company pages, charts. */
    static boolean paid(JSONObject user) {
        return user != null && user.optInt("has_purchase") > 0;
    }

    static JSONObject needPurchase() {
        return error("need_purchase", "برای دیدن قیمت مراکز، صفحه آن‌ها و نمودار قیمت‌ها اشتراک تهیه کنید.");
    }

    static boolean owns(JSONObject user, JSONObject priceUser) {
        return user != null && user.optString("id").equals(priceUser.optString("user"));
    }

    JSONObject ownPriceUser(JSONObject user) {
        for (JSONObject pu : each(server.data.optJSONArray("price_users"))) if (owns(user, pu)) return pu;
        return null;
    }

    JSONObject owner(JSONObject priceUser) {
        return server.find("users", "id", priceUser.opt("user"));
    }

    /** The price users, the latest updated first. */
    List<JSONObject> byUpdate() {
        List<JSONObject> out = each(server.data.optJSONArray("price_users"));
        out.sort(Comparator.comparing((JSONObject pu) -> pu.optString("updated")).reversed());
        return out;
    }

    String stateName(String stateId) {
        JSONObject state = server.find("states", "state_id", stateId);
        return state == null ? "" : state.optString("state_name");
    }

    /** A city's province id and name, "" when the id is unknown. */
    String[] city(String cityId) {
        for (JSONObject state : each(server.data.optJSONArray("states"))) {
            for (JSONObject c : each(state.optJSONArray("cities"))) {
                if (c.optString("city_id").equals(cityId)) return new String[]{state.optString("state_id"), c.optString("city_name")};
            }
        }
        return new String[]{"", ""};
    }

    boolean confirmed(JSONObject user, String type) {
        for (JSONObject c : each(server.data.optJSONArray("user_confirms"))) {
            if (c.optString("user").equals(user.optString("id")) && c.optString("type").equals(type)) return true;
        }
        return false;
    }

    JSONObject userInfos(JSONObject user) throws JSONException {
        return new JSONObject().put("user_id", user.optString("id")).put("name", fullName(user))
                .put("state_name", stateName(user.optString("state"))).put("city_name", city(user.optString("city"))[1])
                .put("info_avatar_img", avatar(user)).put("user_level", user.get("user_level")).put("encrypt_id", user.get("encrypt_id"))
                .put("is_agent", "level_agent".equals(user.optString("user_level")))
                .put("confirm_personal_status", confirmed(user, "personal")).put("confirm_company_status", confirmed(user, "company"));
    }

    static JSONObject page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * 8; i >= 0 && i < Math.min(rows.size(), page * 8); i++) data.put(rows.get(i));
        return new JSONObject().put("current_page_list", page).put("number_of_pages", (rows.size() + 7) / 8).put("data", data);
    }

    /** A price group's id, then the ids of every group under it. */
    List<String> groupAndSubs(String catId) {
        List<String> out = new ArrayList<>();
        out.add(catId);
        for (JSONObject c : each(server.data.optJSONArray("price_cats"))) {
            if (c.optString("cat_parent").equals(catId)) out.addAll(groupAndSubs(c.optString("cat_id")));
        }
        return out;
    }

    /** The tags of the given price groups (of all when null). */
    List<JSONObject> tagsOf(List<String> catIds) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject tag : each(server.data.optJSONArray("price_tags"))) {
            if (catIds == null || catIds.contains(tag.optString("ptag_cat"))) out.add(tag);
        }
        return out;
    }

    /**
     * The price groups of the user's work: each ad category the user chose (User_activity) stands
     * for the price group of the same material that "ad_cat_price_cats" names, with the groups
     * under it.
     */
    List<String> userPriceCats(JSONObject user) {
        List<String> out = new ArrayList<>();
        JSONObject map = server.data.optJSONObject("ad_cat_price_cats");
        for (String cat : user == null ? new String[0] : user.optString("cats").split(",")) {
            if (!map.has(cat)) continue;
            for (String id : groupAndSubs(map.optString(cat))) if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    JSONObject tagRow(JSONObject tag, String state) throws JSONException {
        String id = tag.getString("ptag_id");
        List<Integer> all = pricesOf(id, null, state);
        return new JSONObject().put("ptag_id", id).put("ptag_name", tag.get("ptag_name")).put("ptag_cat", tag.get("ptag_cat"))
                .put("ptag_indeximg", image("tag-" + id))
                .put("prices", new JSONObject().put("max_value", max(all)).put("min_value", min(all)).put("average_value", average(all))
                        .put("whole_sale_average", average(pricesOf(id, "wholesale", state)))
                        .put("retail_sale_average", average(pricesOf(id, "retail", state))));
    }

    /**
     * The dated prices of a tag from one price user (from all when null): the "price_history"
     * entries, then the latest price on the day of the user's last update.
     */
    List<Map.Entry<LocalDate, Integer>> history(JSONObject priceUser, String tagId) throws JSONException {
        List<Map.Entry<LocalDate, Integer>> out = new ArrayList<>();
        JSONObject history = server.data.getJSONObject("price_history");
        for (JSONObject pu : priceUser != null ? Collections.singletonList(priceUser) : byUpdate()) {
            if (!pu.getJSONObject("prices").has(tagId)) continue;
            JSONObject ofUser = history.has(pu.getString("pu_id")) ? history.getJSONObject(pu.getString("pu_id")) : new JSONObject();
            JSONArray dated = ofUser.has(tagId) ? ofUser.getJSONArray(tagId) : new JSONArray();
            for (int i = 0; i < dated.length(); i++) {
                out.add(new AbstractMap.SimpleEntry<>(LocalDate.parse(dated.getJSONArray(i).getString(0)), dated.getJSONArray(i).getInt(1)));
            }
            out.add(new AbstractMap.SimpleEntry<>(LocalDate.parse(pu.getString("updated")), pu.getJSONObject("prices").getInt(tagId)));
        }
        return out;
    }

    /**
     * Max, average and min of dated prices by day, week (from Saturday) or Persian month, oldest
     * first. "min" is the period's start (UTC midnight, epoch seconds); "max" is a day's next
     * midnight or a week's last second.
     */
    static JSONArray series(List<Map.Entry<LocalDate, Integer>> prices, String unit) throws JSONException {
        TreeMap<LocalDate, List<Integer>> periods = new TreeMap<>();
        for (Map.Entry<LocalDate, Integer> p : prices) {
            LocalDate day = p.getKey();
            LocalDate start = unit.equals("day") ? day : unit.equals("week") ? day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
                    : day.minusDays(Integer.parseInt(AdApi.persianDate(day).substring(8)) - 1);
            periods.computeIfAbsent(start, k -> new ArrayList<>()).add(p.getValue());
        }
        String[] names = unit.equals("day") ? new String[]{"max_value", "average_value", "min_value"}
                : new String[]{unit + "_final_max", unit + "_final_average", unit + "_final_min"};
        JSONArray out = new JSONArray();
        for (Map.Entry<LocalDate, List<Integer>> p : periods.entrySet()) {
            long from = p.getKey().toEpochDay() * 86400;
            JSONObject row = new JSONObject().put("min", from)
                    .put(names[0], max(p.getValue())).put(names[1], average(p.getValue())).put(names[2], min(p.getValue()));
            if (!unit.equals("month")) row.put("max", unit.equals("day") ? from + 86400 : from + 7 * 86400 - 1);
            out.put(row);
        }
        return out;
    }

    // ---- price search and price groups ----

    /**
     * The one search behind the price screens. Open to all: the price-group tree with each tag's
     * prices (all groups, pscat's group and the groups under it, or the user's own with
     * psactivity-1), the tags whose name holds pstext, a tag found by slug, the provinces. Paid
     * only: the paged price users (buyers) of those groups or of the tag, province and text asked
     * for, and the asked tag's day and month series. So an unpaid user who asks for buyers (by
     * tag, province, page, a group that holds tags itself, or a text that finds buyers and no
     * tag) gets need_purchase, and else the open part with alert_purchase. A text search sends
     * only the groups of what it finds (its tags', and those its buyers give prices in), and asks
     * a signed-in user who has chosen no work categories to choose them (user_not_activity).
     * The tags' prices are those of psstate's province when it is asked.
     */
    private Object priceSearch(StandInServer.Req req) throws Exception {
        // The app form-encodes the text into the path, a space as "+".
        String text = req.segments.containsKey("pstext") ? req.seg("pstext", "").replace('+', ' ') : null;
        String state = req.seg("psstate", null);
        boolean bySlug = req.segments.containsKey("psstrtag");
        JSONObject tag = bySlug ? server.find("price_tags", "slug", req.seg("psstrtag", ""))
                : server.find("price_tags", "ptag_id", req.seg("pstag", ""));
        String cat = req.seg("pscat", tag == null ? null : tag.getString("ptag_cat"));
        if (tag == null && (bySlug || req.segments.containsKey("pstag")) || cat != null && server.find("price_cats", "cat_id", cat) == null) {
            return error("not_found", "قیمتی پیدا نشد.");
        }
        if (text != null && req.user != null && req.user.optString("cats").isEmpty()) {
            return error("user_not_activity", "برای جستجوی قیمت‌ها ابتدا رسته‌های کاری خود را انتخاب کنید.");
        }
        List<String> cats = cat == null ? null : groupAndSubs(cat);
        if (req.segments.containsKey("psactivity")) {
            cats = userPriceCats(req.user);
            if (cats.isEmpty()) return error("error_not_activity", "برای رسته‌های کاری شما قیمتی ثبت نشده است.");
        }
        JSONArray textTags = new JSONArray();
        List<String> textCats = new ArrayList<>();
        boolean textBuyers = false;
        for (JSONObject t : text == null ? Collections.<JSONObject>emptyList() : tagsOf(cats)) {
            if (t.getString("ptag_name").contains(text)) {
                textTags.put(tagRow(t, state));
                textCats.add(t.getString("ptag_cat"));
            }
            for (JSONObject pu : each(server.data.getJSONArray("price_users"))) {
                if (pu.getString("pu_name").contains(text) && pu.getJSONObject("prices").has(t.getString("ptag_id"))) {
                    textBuyers = true;
                    textCats.add(t.getString("ptag_cat"));
                }
            }
        }
        boolean paid = paid(req.user);
        if (!paid && (tag != null || state != null || req.segments.containsKey("pspage")
                || cat != null && !tagsOf(Collections.singletonList(cat)).isEmpty() || textBuyers && textTags.length() == 0)) {
            return needPurchase();
        }
        JSONArray priceCats = new JSONArray();
        for (JSONObject c : each(server.data.getJSONArray("price_cats"))) {
            if (cats != null && !cats.contains(c.getString("cat_id")) || text != null && !textCats.contains(c.getString("cat_id"))) continue;
            JSONArray tags = new JSONArray();
            for (JSONObject t : tagsOf(Collections.singletonList(c.getString("cat_id")))) {
                JSONObject row = tagRow(t, state);
                if (t == tag) {
                    List<Map.Entry<LocalDate, Integer>> prices = history(null, t.getString("ptag_id"));
                    row.getJSONObject("prices").put("day", series(prices, "day")).put("month", series(prices, "month"));
                }
                tags.put(row);
            }
            priceCats.put(new JSONObject().put("cat_id", c.get("cat_id")).put("cat_name", c.get("cat_name")).put("cat_parent", c.get("cat_parent"))
                    .put("cat_indeximg", image("cat-" + c.get("cat_id"))).put("price_tags", tags));
        }
        JSONArray states = new JSONArray();
        for (JSONObject s : each(server.data.getJSONArray("states"))) {
            states.put(new JSONObject().put("state_id", s.get("state_id")).put("state_name", s.get("state_name")));
        }
        JSONObject data = new JSONObject().put("price_cats", priceCats).put("states", states);
        if (text != null) data.put("ptag_stext", textTags);
        if (bySlug) {
            data.put("tag_details", new JSONObject().put("tag_cat_id", tag.get("ptag_cat")).put("tag_id", tag.get("ptag_id")).put("tag_name", tag.get("ptag_name")));
        }
        if (paid) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject pu : byUpdate()) {
                boolean gives = false;
                for (JSONObject t : tag != null ? Collections.singletonList(tag) : tagsOf(cats)) gives |= pu.getJSONObject("prices").has(t.getString("ptag_id"));
                if (!gives || state != null && !state.equals(pu.getString("state")) || text != null && !pu.getString("pu_name").contains(text)) continue;
                JSONObject row = priceUserRow(pu);
                if (tag != null) row.put("latest_value", String.valueOf(pu.getJSONObject("prices").getInt(tag.getString("ptag_id"))));
                rows.add(row);
            }
            data.put("price_users", page(rows, req.page()));
        }
        return success(data).put("alert_purchase", paid ? JSONObject.NULL : "1")
                .put("alert_purchase_text", paid ? JSONObject.NULL : "برای دیدن قیمت هر مرکز و نمودار قیمت‌ها اشتراک تهیه کنید.");
    }

    /** A price user as the lists show it; the name goes as pu_name and, for the older screen, pu_title. */
    JSONObject priceUserRow(JSONObject pu) throws JSONException {
        return new JSONObject().put("pu_id", pu.get("pu_id")).put("pu_name", pu.get("pu_name")).put("pu_title", pu.get("pu_name"))
                .put("pu_state", new JSONObject().put("state_name", stateName(pu.getString("state"))))
                .put("pu_city", new JSONObject().put("city_name", city(pu.getString("city"))[1]))
                .put("pu_update_date", persian(pu.getString("updated")))
                .put("user_infos", userInfos(owner(pu)));
    }

    /**
     * The tags of the price group that matches an ad category (GroupsFragment's groups) with their
     * price group (the tag page asks for it) and their retail and wholesale averages, 0 where
     * nobody gives that kind of price. "ad_cat_price_cats" names the price group of each ad
     * category (the same material); ad category 0 is all of them, and one it doesn't name
     * (machinery) has no prices.
     */
    private Object catPricesList(StandInServer.Req req) throws Exception {
        String adCat = req.rest.isEmpty() ? "0" : req.rest.get(0);
        JSONObject map = server.data.getJSONObject("ad_cat_price_cats");
        JSONArray out = new JSONArray();
        if (!adCat.equals("0") && !map.has(adCat)) return success(out);
        for (JSONObject tag : tagsOf(adCat.equals("0") ? null : groupAndSubs(map.getString(adCat)))) {
            List<Integer> retail = pricesOf(tag.getString("ptag_id"), "retail", null);
            List<Integer> wholesale = pricesOf(tag.getString("ptag_id"), "wholesale", null);
            out.put(new JSONObject().put("ptag_id", tag.get("ptag_id")).put("ptag_name", tag.get("ptag_name")).put("ptag_cat", tag.get("ptag_cat"))
                    .put("ptag_retail_sale_average", retail.isEmpty() ? 0 : average(retail))
                    .put("ptag_whole_sale_average", wholesale.isEmpty() ? 0 : average(wholesale)));
        }
        return success(out);
    }

    /** Users of level level_agent, of a province (agstateid) and working in a price group (agcatid). */
    private Object agents(StandInServer.Req req) throws Exception {
        String cat = req.seg("agcatid", null);
        String state = req.seg("agstateid", null);
        JSONArray out = new JSONArray();
        for (JSONObject u : each(server.data.getJSONArray("users"))) {
            if (!"level_agent".equals(u.optString("user_level")) || state != null && !state.equals(u.optString("state"))
                    || cat != null && !userPriceCats(u).contains(cat)) continue;
            JSONObject profile = server.data.getJSONObject("agent_profiles").optJSONObject(u.getString("id"));
            if (profile == null) profile = new JSONObject();
            out.put(new JSONObject().put("encrypt_user_id", u.get("encrypt_id")).put("af_user_name", fullName(u))
                    .put("state_name", stateName(u.optString("state"))).put("city_name", city(u.optString("city"))[1])
                    .put("user_alias", profile.optString("user_alias", fullName(u))).put("info_avatar_img", avatar(u))
                    .put("user_infos", new JSONObject().put("rate_percent", profile.optString("rate_percent", "0"))));
        }
        return success(out);
    }

    /** The users holding billboard place 1 and place 2 of a price group, of the province when one is given. */
    private Object bongahPlans(StandInServer.Req req) throws Exception {
        JSONObject out = new JSONObject().put("jaygah_1", new JSONArray()).put("jaygah_2", new JSONArray());
        String state = req.field("state_id", null);
        for (JSONObject plan : each(server.data.getJSONArray("bongah_plans"))) {
            JSONObject u = server.find("users", "id", plan.get("user"));
            if (!plan.getString("price_cat").equals(req.field("price_cat", "")) || state != null && !state.equals(u.optString("state"))) continue;
            out.getJSONArray("jaygah_" + plan.get("place")).put(new JSONObject().put("user_infos", userInfos(u)));
        }
        return out;
    }

    /** The price pages of the users holding a billboard place of the price group (the older sub-group screen). */
    private Object billboardPriceUsers(StandInServer.Req req) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject plan : each(server.data.getJSONArray("bongah_plans"))) {
            if (!plan.getString("price_cat").equals(req.field("price_cat", ""))) continue;
            for (JSONObject pu : each(server.data.getJSONArray("price_users"))) {
                if (!pu.optString("user").equals(plan.optString("user"))) continue;
                JSONObject u = owner(pu);
                // That screen puts the server's address before the picture's path.
                out.put(new JSONObject().put("pu_user_id", u.optString("id")).put("pu_title", pu.get("pu_name"))
                        .put("state_name", stateName(pu.getString("state"))).put("city_name", city(pu.getString("city"))[1])
                        .put("user_infos", userInfos(u).put("info_avatar_img", "media/avatar-" + u.opt("id") + ".png")));
            }
        }
        return out;
    }

    /** Users by the date their identity or company was confirmed, the latest first. */
    private Object lastConfirmUsers(StandInServer.Req req) throws Exception {
        List<JSONObject> confirms = each(server.data.getJSONArray("user_confirms"));
        confirms.sort(Comparator.comparing((JSONObject c) -> c.optString("date")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject c : confirms) {
            JSONObject u = server.find("users", "id", c.get("user"));
            out.put(new JSONObject().put("user_id", u.optString("id")).put("user_infos", userInfos(u))
                    .put("confirm_icon", image("confirm-" + c.get("type")))
                    .put("confirm_title", c.getString("type").equals("company") ? "شرکت تائید شده" : "هویت تائید شده"));
        }
        return out;
    }

    /** Price users, the latest updated first. */
    private Object lastUpdatePriceUsers(StandInServer.Req req) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject pu : byUpdate()) {
            JSONObject u = owner(pu);
            out.put(new JSONObject().put("pu_id", pu.get("pu_id")).put("pu_title", pu.get("pu_name"))
                    .put("state_name", stateName(pu.getString("state"))).put("city_name", city(pu.getString("city"))[1])
                    .put("last_update", persian(pu.getString("updated"))).put("encrypt_user_id", u.get("encrypt_id"))
                    .put("user_infos", userInfos(u)));
        }
        return out;
    }

    // ---- a company's price page ----

    /** A price page's contacts and place; its link is "/prices/user/" (13 characters, which the app cuts off a link) + slug. */
    JSONObject priceUserInfo(JSONObject pu) throws JSONException {
        JSONObject u = owner(pu);
        return new JSONObject().put("pu_id", pu.get("pu_id")).put("pu_title", pu.get("pu_name"))
                .put("pu_url", BASE + "/prices/user/" + pu.get("slug")).put("pu_user_id", u.optString("id")).put("encrypt_id", u.get("encrypt_id"))
                .put("pu_type", pu.getString("pu_type").equals("wholesale") ? "عمده فروش" : "خرده فروش")
                .put("pu_mobile_a", pu.get("pu_mobile_a")).put("pu_mobile_b", pu.get("pu_mobile_b"))
                .put("pu_phone_a", pu.get("pu_phone_a")).put("pu_phone_b", pu.get("pu_phone_b")).put("pu_address", pu.get("pu_address"))
                .put("pu_state_info", new JSONObject().put("state_name", stateName(pu.getString("state"))))
                .put("pu_city_info", new JSONObject().put("city_name", city(pu.getString("city"))[1]))
                .put("pu_status", pu.get("pu_status"))
                .put("disable_price_reason", pu.has("disable_reason") ? new JSONObject().put("msg_admin_text", pu.get("disable_reason")) : JSONObject.NULL);
    }

    /**
     * A price page's tables: each row's latest price and its change from the one before; for the
     * owner also whether an update waits for review, and its request id.
     */
    JSONArray tables(JSONObject pu, boolean own) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : each(pu.getJSONArray("tables"))) {
            JSONArray rows = new JSONArray();
            for (JSONObject r : each(t.getJSONArray("rows"))) {
                JSONObject tag = server.find("price_tags", "ptag_id", r.get("tag"));
                List<Map.Entry<LocalDate, Integer>> prices = history(pu, r.getString("tag"));
                int latest = prices.get(prices.size() - 1).getValue();
                rows.put(new JSONObject().put("ptr_id", r.get("ptr_id"))
                        .put("ptr_tag", new JSONObject().put("ptag_id", tag.get("ptag_id")).put("ptag_name", tag.get("ptag_name")).put("ptag_cat", tag.get("ptag_cat")))
                        .put("latest_price", new JSONObject().put("prv_price", String.valueOf(latest)))
                        .put("latest_change", prices.size() < 2 ? 0 : latest - prices.get(prices.size() - 2).getValue()));
            }
            JSONObject row = new JSONObject().put("pt_id", t.get("pt_id")).put("pt_title", t.get("pt_title"))
                    .put("pt_date_update", persian(pu.getString("updated"))).put("pt_date_from", persian(t.getString("date_from")))
                    .put("rows", rows).put("pt_price_unit_id", t.get("unit"))
                    .put("pt_price_unit", new JSONObject().put("unit_name", server.find("price_units", "unit_id", t.get("unit")).get("unit_name")))
                    .put("pt_terms", t.get("pt_terms")).put("pt_desc", t.get("pt_desc"));
            if (own) {
                JSONObject pending = server.find("price_updates", "table", t.get("pt_id"));
                row.put("pendding", pending == null ? 0 : 1).put("request_id", pending == null ? JSONObject.NULL : pending.get("request_id"));
            }
            out.put(row);
        }
        return out;
    }

    /** The comments of one type on a price page ("price": users', "price_page": the owner's to the site), or the replies. */
    JSONArray comments(JSONObject pu, String type, boolean replies) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : each(server.data.getJSONArray("price_comments"))) {
            if (!c.getString("pu").equals(pu.getString("pu_id")) || !c.getString("type").equals(type) || c.getString("parent").isEmpty() == replies) continue;
            JSONObject u = server.find("users", "id", c.get("user"));
            out.put(new JSONObject().put("comment_id", c.get("comment_id")).put("comment_parent", c.get("parent"))
                    .put("comment_author", fullName(u)).put("comment_content", c.get("content"))
                    .put("comment_author_email", u.get("email")).put("comment_mobile", u.get("mobile"))
                    .put("comment_date", persian(c.getString("date"))));
        }
        return out;
    }

    /** A company's price page by price-user id or by slug ("slug/…"); paid, or the page's owner. */
    private Object priceUserPage(StandInServer.Req req) throws Exception {
        String key = req.path.substring("/api/get_price_user".length()).replaceFirst("^/", "");
        JSONObject pu = key.startsWith("slug/") ? server.find("price_users", "slug", key.substring(5)) : server.find("price_users", "pu_id", key);
        if (pu == null) return error("not_found", "صفحه قیمت پیدا نشد.");
        if (!paid(req.user) && !owns(req.user, pu)) return needPurchase();
        return success(priceUserInfo(pu).put("pu_tables", tables(pu, false))
                .put("comments", comments(pu, "price", false)).put("comments_reply", comments(pu, "price", true)));
    }

    /** The day, week and month series of one table row's prices; paid, or the page's owner. */
    private Object priceRow(StandInServer.Req req) throws Exception {
        String ptrId = req.rest.isEmpty() ? "" : req.rest.get(0);
        for (JSONObject pu : each(server.data.getJSONArray("price_users"))) {
            for (JSONObject t : each(pu.getJSONArray("tables"))) {
                for (JSONObject r : each(t.getJSONArray("rows"))) {
                    if (!r.getString("ptr_id").equals(ptrId)) continue;
                    if (!paid(req.user) && !owns(req.user, pu)) return needPurchase();
                    List<Map.Entry<LocalDate, Integer>> prices = history(pu, r.getString("tag"));
                    return success(new JSONObject().put("prices", new JSONObject().put("data", new JSONObject()
                            .put("days", series(prices, "day")).put("weeks", series(prices, "week")).put("months", series(prices, "month")))));
                }
            }
        }
        return error("not_found", "ردیف قیمت پیدا نشد.");
    }

    /**
     * Stores a comment or reply on a price page ("price"), or the owner's message about the page
     * to the site ("price_page"). Nobody moderates here, so it shows at once.
     */
    private Object sendComment(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        String type = req.field("comment_type", "");
        String parent = req.field("comment_parent", "");
        String content = req.field("comment_content", "").trim();
        JSONObject pu = server.find("price_users", "pu_id", req.field("comment_id", ""));
        JSONObject parentRow = parent.isEmpty() ? null : server.find("price_comments", "comment_id", parent);
        if (pu == null || content.isEmpty() || !(type.equals("price") || type.equals("price_page") && owns(req.user, pu))
                || !parent.isEmpty() && (parentRow == null || !parentRow.getString("pu").equals(pu.getString("pu_id")) || !parentRow.getString("type").equals(type))) {
            return error("invalid_fields", "نظر ثبت نشد.");
        }
        JSONArray comments = server.data.getJSONArray("price_comments");
        comments.put(new JSONObject().put("comment_id", nextId(comments, "comment_id", 801)).put("type", type).put("pu", pu.get("pu_id"))
                .put("parent", parent).put("user", req.user.get("id")).put("content", content).put("date", LocalDate.now().toString()));
        return new JSONObject().put("response", "success");
    }

    // ---- the user's own price page ----

    private Object profilePrice(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        JSONObject pu = ownPriceUser(req.user);
        if (pu == null) return error("no_pricing_page", "شما صفحه قیمت ندارید.");
        return success(new JSONObject().put("price_user", priceUserInfo(pu)).put("tables", tables(pu, true))
                .put("price_page_comments", comments(pu, "price_page", false)).put("price_page_comments_reply", comments(pu, "price_page", true))
                .put("price_page_users_comments", comments(pu, "price", false)).put("price_page_users_comments_reply", comments(pu, "price", true)));
    }

    /**
     * Keeps new prices for rows of one of the user's tables as an update waiting for review, under a
     * new request id, from the date picked (a Persian date, not before the table's current one).
     */
    private Object updatePriceTable(StandInServer.Req req) throws Exception {
        JSONObject pu = ownPriceUser(req.user);
        if (pu == null) return error("no_pricing_page", "شما صفحه قیمت ندارید.");
        JSONObject table = null;
        for (JSONObject t : each(pu.getJSONArray("tables"))) if (t.getString("pt_id").equals(req.field("table_id", ""))) table = t;
        JSONObject rows = new JSONObject(req.field("new_rows", "{}"));
        boolean valid = table != null && rows.length() > 0 && server.find("price_units", "unit_id", req.field("table_unit", "")) != null;
        for (Iterator<String> ids = rows.keys(); valid && ids.hasNext(); ) {
            String id = ids.next();
            boolean inTable = false;
            for (JSONObject r : each(table.getJSONArray("rows"))) inTable |= r.getString("ptr_id").equals(id);
            valid = inTable && rows.getString(id).matches("\\p{Nd}+");
        }
        if (!valid) return error("invalid_fields", "قیمت‌ها را کامل وارد کنید.");
        String from = req.field("table_date_from", "");
        if (!from.matches("\\d{4}/\\d{2}/\\d{2}") || from.compareTo(persian(table.getString("date_from"))) < 0) {
            return error("date_from_short", "تاریخ اعمال قیمت‌ها را انتخاب کنید؛ پیش از تاریخ فعلی جدول نمی‌شود.");
        }
        JSONArray updates = server.data.getJSONArray("price_updates");
        String requestId = nextId(updates, "request_id", 901);
        updates.put(new JSONObject().put("request_id", requestId).put("table", table.get("pt_id")).put("unit", req.field("table_unit", ""))
                .put("terms", req.field("table_terms", "")).put("desc", req.field("table_desc", "")).put("rows", rows).put("date_from", from)
                .put("date", LocalDate.now().toString()));
        return new JSONObject().put("response", "success").put("request_id", requestId);
    }

    /** What the form asking for a price page offers, with the user's details; has_request once the user asked. */
    private Object initPriceRequest(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        if (server.find("price_requests", "user", req.user.get("id")) != null) return error("has_request", "درخواست شما ثبت شده و در حال بررسی است.");
        JSONArray cats = new JSONArray();
        for (JSONObject c : each(server.data.getJSONArray("price_cats"))) {
            JSONArray tags = new JSONArray();
            for (JSONObject t : tagsOf(Collections.singletonList(c.getString("cat_id")))) {
                tags.put(new JSONObject().put("ptag_id", t.get("ptag_id")).put("ptag_name", t.get("ptag_name")).put("ptag_cat", t.get("ptag_cat")));
            }
            cats.put(new JSONObject().put("cat_id", c.get("cat_id")).put("cat_name", c.get("cat_name")).put("cat_parent", c.get("cat_parent")).put("price_tags", tags));
        }
        JSONObject text = server.data.getJSONObject("price_request_text");
        JSONObject u = req.user;
        return success(new JSONObject().put("request_title", text.get("request_title")).put("request_text", text.get("request_text"))
                .put("price_type_centers", server.data.get("price_centers")).put("price_units", server.data.get("price_units"))
                .put("price_cats", cats).put("states", server.data.get("states"))
                .put("user_mobile", u.get("mobile")).put("user_phone", u.get("phone")).put("company_name", JSONObject.NULL)
                .put("company_address", u.get("address")).put("user_city", u.get("city")));
    }

    /** Stores a request for a price page: rows "[[price, tag id, unit id], …]", the centre type, place and contacts. */
    Object sendPriceRequest(StandInServer.Req req) throws Exception {
        if (req.user == null) return error("invalid_token", "ابتدا وارد شوید.");
        if (server.find("price_requests", "user", req.user.get("id")) != null) return error("has_request", "درخواست شما ثبت شده و در حال بررسی است.");
        JSONArray rows = new JSONArray();
        boolean valid = true;
        for (Matcher m = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(req.field("rows_data", "")); m.find(); ) {
            String[] row = m.group(1).split(",\\s*");
            valid &= row.length == 3 && row[0].matches("\\p{Nd}+") && server.find("price_tags", "ptag_id", row[1]) != null
                    && server.find("price_units", "unit_id", row[2]) != null;
            if (valid) rows.put(new JSONArray().put(row[0]).put(row[1]).put(row[2]));
        }
        if (!valid || rows.length() == 0 || server.find("price_centers", "center_id", req.field("center_id", "")) == null
                || !city(req.field("pcity", ""))[0].equals(req.field("pstate", "")) || req.field("pname", "").trim().isEmpty()
                || req.field("pmobile", "").trim().isEmpty()) {
            return error("invalid_fields", "اطلاعات درخواست کامل نیست.");
        }
        server.data.getJSONArray("price_requests").put(new JSONObject().put("user", req.user.get("id")).put("rows", rows)
                .put("center", req.field("center_id", "")).put("state", req.field("pstate", "")).put("city", req.field("pcity", ""))
                .put("name", req.field("pname", "").trim()).put("mobile", req.field("pmobile", "")).put("phone", req.field("pphone", ""))
                .put("address", req.field("paddress", "")).put("desc", req.field("pdesc", "")).put("date", LocalDate.now().toString()));
        return new JSONObject().put("response", "success");
    }
}
