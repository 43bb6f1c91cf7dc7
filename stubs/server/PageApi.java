/*
 * Stand-in server endpoints (see StandInServer): pictures and the web pages the app's WebView
 * opens. A picture is one uploaded earlier or else a plain placeholder, one solid colour chosen
 * from its name. The pages are small HTML computed from the data; their links are the addresses
 * the WebView reacts to (/agahi/…, /editagahi/…, /prices/tag/…, /payment/…, /back_to_app/).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class PageApi {
    private final StandInServer server;

    private PageApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PageApi api = new PageApi(server);
        server.route("/media", api::picture);
        server.route("/user", api::userPage);
        server.route("/agahi", api::adPage);
        server.route("/chat", api::chat);
        server.route("/profile/myagahi", api::myAds);
        server.route("/profile/comments", api::comments);
        server.route("/profile/followers", req -> api.follows(req, false));
        server.route("/profile/following", req -> api.follows(req, true));
        server.route("/profile/loads", api::loads);
        server.route("/profile/alert", api::alerts);
        server.route("/profile/pricealert", api::priceAlerts);
        server.route("/profile/wallet", api::wallet);
        server.route("/profile/plans", api::plans);
        server.route("/profile/price", api::pricePages);
        server.route("/confirm", api::confirm);
        server.route("/page/agent-request", api::agentRequest);
        server.route("/prices/estimation", api::estimation);
        server.route("/prices/tag", api::tag);
        server.route("/mag", api::news);
        server.route("/pay", api::pay);
        server.route("/payment", api::payment);
        server.route("/back_to_app", req -> page("بازگشت", link("/back_to_app/", "بازگشت به برنامه")));
    }

    private Object picture(StandInServer.Req req) throws Exception {
        if (server.media.containsKey(req.path)) return server.media.get(req.path);
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (req.path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 80; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StandInServer.Raw("image/png", out.toByteArray());
    }

    // ---- the page template ----

    private static StandInServer.Raw page(String title, String body) {
        String html = "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head>"
                + "<body style=\"font-family:sans-serif;color:#222;background:#fff;padding:8px\"><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new StandInServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static StandInServer.Raw signIn() {
        return page("ورود", "<p>ابتدا وارد حساب کاربری خود شوید.</p>");
    }

    /** The visitor: the iztoken header, or the chat pages' cookie "token". */
    private JSONObject visitor(StandInServer.Req req) {
        if (req.user != null) return req.user;
        for (String cookie : req.headers.getOrDefault("cookie", "").split(";")) {
            if (cookie.trim().startsWith("token=")) return server.userByToken(cookie.trim().substring(6));
        }
        return null;
    }

    private String adLinks(List<JSONObject> ads, boolean withEdit) {
        StringBuilder out = new StringBuilder();
        for (JSONObject ad : ads) {
            String id = ad.optString("agahi_id");
            out.append(link("/agahi/" + AdApi.TYPE_LINKS[ad.optInt("type")] + "/" + id + "/",
                    AdApi.TYPE_NAMES[ad.optInt("type")] + ": " + ad.optString("agahi_title") + " (" + AdApi.status(ad)[2] + ")"));
            if (withEdit) out.append(link("/editagahi/" + id, "ویرایش آگهی " + id));
        }
        return out.length() == 0 ? "<p>آگهی ندارد.</p>" : out.toString();
    }

    private String userLinks(List<JSONObject> users) {
        StringBuilder out = new StringBuilder();
        for (JSONObject u : users) out.append(link("/user/" + u.optString("encrypt_id") + "/", UserApi.fullName(u)));
        return out.length() == 0 ? "<p>کسی نیست.</p>" : out.toString();
    }

    /** The mean of the latest prices that the price pages give a tag, or 0 without any. */
    private long tagAverage(String tagId) {
        long sum = 0, count = 0;
        JSONArray pages = server.data.optJSONArray("price_users");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject prices = pages.optJSONObject(i).optJSONObject("prices");
            if (prices.has(tagId)) {
                sum += prices.optLong(tagId);
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    private String tagLinks() {
        StringBuilder out = new StringBuilder();
        JSONArray tags = server.data.optJSONArray("price_tags");
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            out.append(link("/prices/tag/" + tag.optString("slug") + "/", tag.optString("ptag_name") + ": میانگین " + tagAverage(tag.optString("ptag_id")) + " تومان"));
        }
        return out.toString();
    }

    // ---- the pages ----

    /** A user's page by numeric or encrypted id: place, phone and listed ads; a signed-in visitor may follow or unfollow (…/follow/). */
    private Object userPage(StandInServer.Req req) throws Exception {
        String[] parts = req.path.split("/");
        JSONObject u = parts.length > 2 ? UserApi.userById(server, parts[2]) : null;
        if (u == null) return page("کاربر پیدا نشد", "");
        JSONObject me = visitor(req);
        String body = "<p>" + esc(UserApi.stateName(server, u.optString("state")) + " - " + UserApi.cityName(server, u.optString("state"), u.optString("city"))) + "</p>";
        if (!u.optString("phone").isEmpty()) body += link("tel:" + u.optString("phone"), "تلفن: " + u.optString("phone"));
        if (me != null && me != u) {
            boolean following = UserApi.follows(server, me, true).contains(u);
            if (parts.length > 3 && parts[3].equals("follow")) {
                JSONArray rows = server.data.getJSONArray("follows");
                for (int i = rows.length() - 1; i >= 0; i--) {
                    if (rows.getJSONObject(i).getInt("user") == me.getInt("id") && rows.getJSONObject(i).getInt("follows") == u.getInt("id")) rows.remove(i);
                }
                if (!following) rows.put(new JSONObject().put("user", me.getInt("id")).put("follows", u.getInt("id")));
                following = !following;
            }
            body += link("/user/" + u.getString("encrypt_id") + "/follow/", following ? "لغو دنبال کردن" : "دنبال کردن")
                    + link("/chat/izuser-" + u.getString("encrypt_id") + "/", "گفتگو");
        }
        return page(UserApi.fullName(u), body + "<h4>آگهی‌ها</h4>" + adLinks(AdApi.ads(server, ad -> ad.optInt("user") == u.optInt("id") && AdApi.listed(ad)), false));
    }

    /** An ad's public page (the address Post_detail shares). */
    private Object adPage(StandInServer.Req req) throws Exception {
        String id = req.path.replaceAll("^/agahi/(sale/|auction/|buy/)?", "").split("/")[0];
        JSONObject ad = server.find("ads", "agahi_id", id);
        if (ad == null || !AdApi.listed(ad)) return page("آگهی پیدا نشد", "");
        return page(ad.getString("agahi_title"), "<p>" + esc(AdApi.TYPE_NAMES[ad.getInt("type")] + " - " + AdApi.status(ad)[2]) + "</p><p>"
                + esc(UserApi.stateName(server, ad.getString("state")) + " - " + UserApi.cityName(server, ad.getString("state"), ad.getString("city"))) + "</p>");
    }

    /** The visitor's conversations, or the messages with one user (izuser-<id>) with a form that sends one. */
    private Object chat(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        JSONArray messages = server.data.getJSONArray("messages");
        int myId = me.getInt("id");
        if (!req.segments.containsKey("izuser")) {
            Set<JSONObject> partners = new LinkedHashSet<>();
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                if (m.getInt("from") == myId) partners.add(server.find("users", "id", m.get("to")));
                if (m.getInt("to") == myId) partners.add(server.find("users", "id", m.get("from")));
            }
            StringBuilder body = new StringBuilder();
            for (JSONObject u : partners) body.append(link("/chat/izuser-" + u.getString("encrypt_id") + "/", UserApi.fullName(u)));
            return page("گفتگوها", body.length() == 0 ? "<p>گفتگویی ندارید.</p>" : body.toString());
        }
        JSONObject other = UserApi.userById(server, req.seg("izuser", ""));
        if (other == null) return page("کاربر پیدا نشد", "");
        String text = req.field("text", "").trim();
        if (!text.isEmpty()) {
            messages.put(new JSONObject().put("from", myId).put("to", other.getInt("id")).put("text", text).put("at", LocalDateTime.now().withSecond(0).withNano(0).toString()));
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getInt("from") == myId && m.getInt("to") == other.getInt("id") || m.getInt("to") == myId && m.getInt("from") == other.getInt("id")) {
                body.append("<p><b>").append(esc(m.getInt("from") == myId ? "شما" : UserApi.fullName(other))).append(":</b> ")
                        .append(esc(m.getString("text"))).append(" <small>").append(esc(m.getString("at").replace('T', ' '))).append("</small></p>");
            }
        }
        body.append("<form method=\"post\"><input name=\"text\"> <button type=\"submit\">ارسال</button></form>");
        return page("گفتگو با " + UserApi.fullName(other), body.toString());
    }

    /** The visitor's ads of one tab, each with its ad link and edit link. */
    private Object myAds(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        String tab = req.seg("izstatus", "a");
        String tabs = link("/profile/myagahi/izstatus-a/", "فعال") + link("/profile/myagahi/izstatus-d/", "غیرفعال") + link("/profile/myagahi/izstatus-e/", "منقضی شده");
        return page("آگهی‌های من", tabs + "<hr>" + adLinks(AdApi.ads(server, ad -> ad.optInt("user") == me.optInt("id") && AdApi.status(ad)[3].equals(tab)), true));
    }

    /** The comments the visitor wrote (rows of "comments" with its "user"). */
    private Object comments(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        StringBuilder body = new StringBuilder();
        JSONArray rows = server.data.optJSONArray("comments");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("user") == me.getInt("id")) body.append("<p>").append(esc(rows.getJSONObject(i).optString("comment_content"))).append("</p>");
        }
        return page("نظرات من", body.length() == 0 ? "<p>نظری ثبت نکرده‌اید.</p>" : body.toString());
    }

    private Object follows(StandInServer.Req req, boolean following) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        return page(following ? "دنبال شونده‌ها" : "دنبال کننده‌ها", userLinks(UserApi.follows(server, me, following)));
    }

    /** For an agent: the listed ads of the agent's province. */
    private Object loads(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        if (!me.optString("user_level").equals("level_agent")) return page("بارهای نمایندگی", "<p>این بخش ویژه نمایندگان است.</p>");
        return page("بارهای استان " + UserApi.stateName(server, me.optString("state")),
                adLinks(AdApi.ads(server, ad -> AdApi.listed(ad) && ad.optString("state").equals(me.optString("state"))), false));
    }

    /** New-ad alerts: the visitor's categories and the newest listed ads in them (/sale/: sell ads only). */
    private Object alerts(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        List<String> cats = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (String id : me.optString("cats").split(",")) {
            JSONObject cat = server.find("categories", "cat_id", id);
            if (cat == null) continue;
            cats.add(id);
            names.append("<li>").append(esc(cat.optString("cat_name"))).append("</li>");
        }
        if (cats.isEmpty()) return page("اطلاع رسانی آگهی", "<p>دسته بندی فعالیتی انتخاب نکرده‌اید.</p>");
        boolean saleOnly = req.rest.contains("sale");
        List<JSONObject> ads = AdApi.ads(server, ad -> AdApi.listed(ad) && cats.contains(ad.optString("cat")) && (!saleOnly || ad.optInt("type") == 1));
        return page("اطلاع رسانی آگهی", "<ul>" + names + "</ul><h4>تازه‌ترین آگهی‌ها</h4>" + adLinks(ads.subList(0, Math.min(8, ads.size())), false));
    }

    private Object priceAlerts(StandInServer.Req req) throws Exception {
        if (visitor(req) == null) return signIn();
        return page("اطلاع رسانی قیمت", tagLinks());
    }

    /** The visitor's balance and transactions (amounts in rials, shown in toman). */
    private Object wallet(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        StringBuilder body = new StringBuilder("<p>موجودی: " + UserApi.walletBalance(server, me) / 10 + " تومان</p>");
        for (JSONObject t : UserApi.transactions(server, me)) {
            body.append("<p>").append(esc(t.getString("at").replace('T', ' ') + " - " + t.getString("pt_action_name") + " - " + t.getString("pt_type_transaction")
                    + " " + t.getLong("pt_price") / 10 + " تومان - " + (t.getString("pt_status_id").equals("1") ? "موفق" : "ناموفق"))).append("</p>");
        }
        return page("کیف پول", body.toString());
    }

    /** The subscription plans, each with its payment page, and the visitor's subscription. */
    private Object plans(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        StringBuilder body = new StringBuilder();
        if (me != null) {
            body.append("<p>").append(me.optInt("has_purchase") == 1 ? "اشتراک فعال: " + me.optInt("purchase_remaining_day") + " روز باقی مانده" : "اشتراک فعالی ندارید.").append("</p>");
        }
        JSONArray plans = server.data.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            body.append(link("/pay/plan/" + plan.getString("plan_id") + "/", plan.getString("name") + " - " + plan.getInt("days") + " روز - " + plan.getString("price") + " تومان"));
        }
        return page("اشتراک‌ها", body.toString());
    }

    /** The visitor's price pages with their prices; each tag links to its price page in the app. */
    private Object pricePages(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        StringBuilder body = new StringBuilder();
        JSONArray pages = server.data.getJSONArray("price_users");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject pu = pages.getJSONObject(i);
            if (pu.getInt("user") != me.getInt("id")) continue;
            body.append("<h4>").append(esc(pu.getString("pu_name"))).append("</h4><p>بروزرسانی: ").append(esc(PriceApi.persian(pu.getString("updated")))).append("</p>");
            JSONObject prices = pu.getJSONObject("prices");
            for (Iterator<String> ids = prices.keys(); ids.hasNext(); ) {
                String tagId = ids.next();
                JSONObject tag = server.find("price_tags", "ptag_id", tagId);
                if (tag != null) body.append(link("/prices/tag/" + tag.getString("slug") + "/", tag.getString("ptag_name") + ": " + prices.getLong(tagId) + " تومان"));
            }
        }
        return body.length() == 0 ? priceRequest(req, me) : page("صفحه قیمت من", body.toString());
    }

    /**
     * For a user without a price page: the request for one, stored as /api/send_price_request/
     * stores it (one price row), or a form for it (GET, so the token header comes along).
     */
    private Object priceRequest(StandInServer.Req req, JSONObject me) throws Exception {
        String title = "درخواست صفحه قیمت", error = "";
        PriceApi prices = new PriceApi(server);
        if (req.form.containsKey("pname")) {
            req.user = me;
            req.form.put("rows_data", "[" + req.field("price", "") + "," + req.field("tag", "") + "," + req.field("unit", "") + "]");
            req.form.put("pstate", prices.city(req.field("pcity", ""))[0]);
            error = ((JSONObject) prices.sendPriceRequest(req)).optString("error_text");
        }
        if (server.find("price_requests", "user", me.get("id")) != null) return page(title, "<p>درخواست شما ثبت شده و در انتظار بررسی است.</p>");
        StringBuilder cities = new StringBuilder();
        JSONArray states = server.data.getJSONArray("states");
        for (int i = 0; i < states.length(); i++) cities.append(options(states.getJSONObject(i).getJSONArray("cities"), "city_id", "city_name"));
        return page(title, "<p>صفحه قیمتی ندارید.</p>" + (error.isEmpty() ? "" : "<p>" + esc(error) + "</p>")
                + "<form method=\"get\"><p>نام:</p><input name=\"pname\" value=\"" + esc(me.optString("name") + " " + me.optString("lname")) + "\">"
                + "<p>موبایل:</p><input name=\"pmobile\" value=\"" + esc(me.optString("mobile")) + "\"><p>شهر:</p><select name=\"pcity\">" + cities + "</select>"
                + "<p>نوع مرکز:</p><select name=\"center_id\">" + options(server.data.getJSONArray("price_centers"), "center_id", "center_name") + "</select>"
                + "<p>قیمت:</p><select name=\"tag\">" + options(server.data.getJSONArray("price_tags"), "ptag_id", "ptag_name") + "</select><input name=\"price\" inputmode=\"numeric\">"
                + "<select name=\"unit\">" + options(server.data.getJSONArray("price_units"), "unit_id", "unit_name") + "</select>"
                + "<p><button type=\"submit\">ثبت درخواست</button></p></form>");
    }

    /** The rows as a select's options: each row's id as the value, its name as the text. */
    private static String options(JSONArray rows, String id, String name) throws Exception {
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            options.append("<option value=\"").append(esc(rows.getJSONObject(i).get(id))).append("\">").append(esc(rows.getJSONObject(i).get(name))).append("</option>");
        }
        return options.toString();
    }

    /**
     * Personal (/confirm/) or company (/confirm/company/) verification: the visitor's state, or a
     * form that sends a document (multipart, with the token as a form field, since a form post
     * carries no header); a sent document waits in confirm_requests.
     */
    private Object confirm(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        String kind = req.rest.contains("company") ? "company" : "personal";
        String title = kind.equals("company") ? "احراز هویت شرکت" : "احراز هویت";
        if (me.optBoolean("confirm_" + kind)) return page(title, "<p>تائید شده است.</p>");
        JSONArray requests = server.data.getJSONArray("confirm_requests");
        StandInServer.Raw file = req.files.get("document");
        if (file != null && file.body.length > 0) {
            String path = "/media/confirm-" + me.get("id") + "-" + (server.media.size() + 1);
            server.media.put(path, file);
            requests.put(new JSONObject().put("user", me.getInt("id")).put("kind", kind).put("document", path));
        }
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            if (r.getInt("user") == me.getInt("id") && r.getString("kind").equals(kind)) return page(title, "<p>مدارک شما دریافت شده و در انتظار بررسی است.</p>");
        }
        return page(title, "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"iztoken\" value=\"" + esc(me.getString("token"))
                + "\"><p>تصویر مدرک:</p><input type=\"file\" name=\"document\" accept=\"image/*\"> <button type=\"submit\">ارسال</button></form>");
    }

    /** The request to become an agent: a form (GET, so the token header comes along), or the sent request. */
    private Object agentRequest(StandInServer.Req req) throws Exception {
        JSONObject me = visitor(req);
        if (me == null) return signIn();
        String title = "درخواست نمایندگی";
        if (me.optString("user_level").equals("level_agent")) return page(title, "<p>شما نماینده هستید.</p>");
        JSONArray requests = server.data.getJSONArray("agent_requests");
        String text = req.field("text", "").trim();
        if (!text.isEmpty() && server.find("states", "state_id", req.field("state", "")) != null) {
            requests.put(new JSONObject().put("user", me.getInt("id")).put("state", req.field("state", "")).put("text", text));
        }
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getInt("user") == me.getInt("id")) return page(title, "<p>درخواست شما ثبت شده و در انتظار بررسی است.</p>");
        }
        return page(title, "<form method=\"get\"><p>استان:</p><select name=\"state\">" + options(server.data.getJSONArray("states"), "state_id", "state_name") + "</select><p>توضیحات:</p><textarea name=\"text\"></textarea>"
                + "<p><button type=\"submit\">ثبت درخواست</button></p></form>");
    }

    /** A price estimate: a tag's average price times a weight in kilos, and the tags' price pages. */
    private Object estimation(StandInServer.Req req) throws Exception {
        StringBuilder body = new StringBuilder();
        JSONObject tag = server.find("price_tags", "ptag_id", req.field("tag", ""));
        String weight = req.field("weight", "");
        if (tag != null && weight.matches("\\d{1,9}")) {
            body.append("<p>").append(esc(weight + " کیلو " + tag.getString("ptag_name") + ": حدود " + tagAverage(tag.getString("ptag_id")) * Long.parseLong(weight) + " تومان")).append("</p>");
        }
        body.append("<form method=\"get\"><select name=\"tag\">").append(options(server.data.getJSONArray("price_tags"), "ptag_id", "ptag_name")).append("</select> <input name=\"weight\" inputmode=\"numeric\" placeholder=\"وزن (کیلو)\">")
                .append(" <button type=\"submit\">تخمین</button></form><h4>قیمت‌ها</h4>").append(tagLinks());
        return page("تخمین قیمت", body.toString());
    }

    /** A price tag's page by slug: its group and average price (open to all). */
    private Object tag(StandInServer.Req req) throws Exception {
        String slug = req.path.replaceAll("^/prices/tag/?", "").split("/")[0];
        JSONObject tag = server.find("price_tags", "slug", slug);
        if (tag == null) return page("قیمت پیدا نشد", "");
        JSONObject cat = server.find("price_cats", "cat_id", tag.get("ptag_cat"));
        return page(tag.getString("ptag_name"), "<p>گروه: " + esc(cat == null ? "-" : cat.getString("cat_name")) + "</p><p>میانگین قیمت: "
                + tagAverage(tag.getString("ptag_id")) + " تومان</p>" + link("/prices/estimation", "تخمین قیمت"));
    }

    /** A news item (/mag/news/<id>/) or article (/mag/articles/<id>/). */
    private Object news(StandInServer.Req req) throws Exception {
        String[] parts = req.path.split("/");
        JSONObject item = parts.length > 3 ? server.find("news", "news_id", parts[3]) : null;
        if (item == null || !item.getString("type").equals(parts[2])) return page("مطلب پیدا نشد", "");
        JSONObject author = server.find("users", "id", item.get("user"));
        return page(item.getString("news_title"), "<p><small>" + esc(author == null ? "" : UserApi.fullName(author)) + "</small></p><p>" + esc(item.optString("news_text")) + "</p>");
    }

    /** A payment page: names what would be paid and says this server takes no payment; the user stays as the data says. */
    private Object pay(StandInServer.Req req) throws Exception {
        // In this stub the payment page never takes money or changes the user's account, and its
        // "continue" link always leads to /payment/failed/; a real payment endpoint carries out
        // the payment.
        if (visitor(req) == null) return signIn();
        String[] parts = req.path.split("/");
        String kind = parts.length > 2 ? parts[2] : "";
        String id = parts.length > 3 ? parts[3] : "";
        JSONObject ad = kind.equals("agahi") ? server.find("ads", "agahi_id", id) : null;
        JSONObject plan = kind.equals("plan") ? server.find("plans", "plan_id", id) : null;
        String subject = ad != null ? "ویژه کردن آگهی «" + ad.getString("agahi_title") + "»"
                : plan != null ? plan.getString("name") + " - " + plan.getString("price") + " تومان"
                : kind.equals("wallet") ? "خرید امتیاز" : kind.equals("banners") ? "خرید بنر" : kind.equals("bongah") ? "خرید جایگاه بنگاه"
                : kind.equals("billboard") ? "خرید بیلبورد" : kind.equals("price") ? "صفحه قیمت (درخواست " + id + ")" : "اشتراک";
        return page("پرداخت", "<p>" + esc(subject) + "</p><p>این سرور آزمایشی امکان دریافت پرداخت ندارد؛ پرداختی انجام نمی‌شود و حساب شما تغییری نمی‌کند.</p>"
                + link("/payment/failed/", "ادامه") + link("/back_to_app/", "بازگشت به برنامه"));
    }

    /** A payment result page: nothing was paid, whatever the address says. */
    private Object payment(StandInServer.Req req) throws Exception {
        return page("نتیجه پرداخت", "<p>پرداختی انجام نشد.</p>" + link("/back_to_app/", "بازگشت به برنامه"));
    }
}
