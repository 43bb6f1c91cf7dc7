/*
 * Stand-in server endpoints (see StandInServer): prices, price groups and the home screen.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import static server.StandInServer.BASE;

class PriceApi {
    private final StandInServer server;

    private PriceApi(StandInServer server) {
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
    }

    /** The latest prices that the price users give a tag, those of one type (wholesale, retail) or all. */
    List<Integer> pricesOf(String tagId, String type) {
        List<Integer> out = new ArrayList<>();
        JSONArray users = server.data.optJSONArray("price_users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject pu = users.optJSONObject(i);
            JSONObject prices = pu.optJSONObject("prices");
            if (prices.has(tagId) && (type == null || type.equals(pu.optString("pu_type")))) out.add(prices.optInt(tagId));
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

    /** Every tag's max, average and min of the latest prices, and the wholesale and retail averages, by section. */
    private Object homePrices(StandInServer.Req req) throws Exception {
        JSONObject out = new JSONObject();
        for (String section : new String[]{"metal_prices", "non_metal_prices", "electrical_prices"}) out.put(section, new JSONArray());
        JSONArray tags = server.data.getJSONArray("price_tags");
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            String id = tag.getString("ptag_id");
            List<Integer> all = pricesOf(id, null);
            out.getJSONArray(server.find("price_cats", "cat_id", tag.getString("ptag_cat")).getString("section")).put(new JSONObject()
                    .put("ptag_cat", tag.get("ptag_cat"))
                    .put("ptag_id", id)
                    .put("ptag_name", tag.get("ptag_name"))
                    .put("ptag_maxval", max(all))
                    .put("ptag_average", average(all))
                    .put("ptag_minval", min(all))
                    .put("ptag_whole_sale_average", average(pricesOf(id, "wholesale")))
                    .put("ptag_retail_sale_average", average(pricesOf(id, "retail")))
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
}
