package app.dailyprices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.DoSearch;
import com.zalromex.R;
import com.zalromex.Search;

/**
 * Search sheet of the screens' menu buttons. The typed text is looked up in the daily prices
 * (DoSearch), or in one tab of the Search screen: centres, auctions, sell ads or buy ads.
 */
public class SearchBottomSheet extends BottomSheetDialogFragment {
    private String searchText = "";
    private EditText searchInput;
    private TextView priceSearchButton;
    private TextView centresButton;
    private TextView auctionsButton;
    private TextView sellButton;
    private TextView buyButton;

    public SearchBottomSheet() {
    }

    /**
     * searchText is put in the field when the sheet opens.
     */
    public SearchBottomSheet(String searchText) {
        this.searchText = searchText;
    }

    private void bindViews(View rootView) {
        searchInput = rootView.findViewById(R.id.search_et);
        priceSearchButton = rootView.findViewById(R.id.search_prices);
        centresButton = rootView.findViewById(R.id.search_centres);
        auctionsButton = rootView.findViewById(R.id.search_auctions);
        sellButton = rootView.findViewById(R.id.search_sell);
        buyButton = rootView.findViewById(R.id.search_buy);
        searchInput.setText(searchText);

        priceSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DoSearch.class);
                intent.putExtra("search_et_text", searchInput.getText().toString().trim());
                startActivity(intent);
                dismiss();
            }
        });
        // Tab indices of the Search screen: 0 centres, 1 auction, 2 sell, 3 buy.
        setSearchTab(centresButton, 0);
        setSearchTab(auctionsButton, 1);
        setSearchTab(sellButton, 2);
        setSearchTab(buyButton, 3);
    }

    private void setSearchTab(TextView button, final int position) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), Search.class);
                intent.putExtra("text", searchInput.getText().toString().trim());
                intent.putExtra("position", position);
                startActivity(intent);
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_bottom_sheet, container, false);
        bindViews(rootView);
        return rootView;
    }
}
