/*
 * Stand-in server endpoints (see StandInServer): start-up, provinces, and the signed-in user.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.StandInServer.error;
import static server.StandInServer.success;

class UserApi {
    private final StandInServer server;

    private UserApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        UserApi api = new UserApi(server);
        server.route("/api/initialize", api::initialize);
        server.route("/api/states", req -> api.states(req, false));
        server.route("/api/states/with_city", req -> api.states(req, true));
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
