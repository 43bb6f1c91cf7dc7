/*
 * Stand-in server endpoints (see StandInServer): ad categories and ads.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.StandInServer.success;

class AdApi {
    private final StandInServer server;

    private AdApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        AdApi api = new AdApi(server);
        server.route("/api/category_list", api::categoryList);
    }

    /** The ad category tree as an object keyed "0".."n-1", the shape the app reads. */
    private Object categoryList(StandInServer.Req req) throws Exception {
        JSONArray cats = server.data.getJSONArray("categories");
        JSONObject out = new JSONObject();
        for (int i = 0; i < cats.length(); i++) out.put(String.valueOf(i), cats.getJSONObject(i));
        return success(out);
    }
}
