package app.dailyprices;

import com.zalromex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Search tab "auction": the auction ads matching the search text of the host activity's intent
 * extra "text", listed as the home tab lists them.
 */
public class AuctionListFragment2 extends AuctionListFragment {

    @Override
    protected String listUrl() {
        String url = getResources().getString(R.string.base_url) + "/api/agahi_list/izlist-true/iztype-2";
        String searchText = getActivity().getIntent().getExtras() != null
                ? getActivity().getIntent().getExtras().getString("text", "") : "";
        // Text of one character or less is not sent; longer text is URL-encoded as it forms part
        // of the path.
        if (searchText.length() > 1) {
            try {
                url += "/izsearch-" + URLEncoder.encode(searchText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
