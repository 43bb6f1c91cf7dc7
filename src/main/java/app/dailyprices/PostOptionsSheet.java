/*
 * Shows a bottom sheet of post actions: creating an auction, sell or buy post in New_post, or
 * opening the price page or the agent request page in the WebView activity. Two flags, isBuyerMode
 * and hidePriceButtons, decide which of the two price buttons stay visible. They come through the
 * constructor, are saved in the arguments and are read back in onCreate, before onCreateView
 * inflates the layout and binds the views. Every button starts its activity and then dismisses the
 * sheet.
 */
package app.dailyprices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.New_post;
import com.zalromex.R;
import com.zalromex.WebView;

public class PostOptionsSheet extends BottomSheetDialogFragment {
    /**
     * Chooses which price button shows: true keeps priceListButton, and false keeps
     * priceListButtonAlt.
     */
    private boolean isBuyerMode = false;
    /**
     * When true, both price buttons are hidden, whatever isBuyerMode says.
     */
    private boolean hidePriceButtons = false;
    private TextView newAuctionButton;
    private TextView newSellButton;
    private TextView newBuyButton;
    private TextView priceListButton;
    private TextView priceListButtonAlt;
    private TextView agentRequestButton;

    private View rootView;

    public PostOptionsSheet(){
    }

    public PostOptionsSheet(boolean isBuyerMode, boolean hidePriceButtons){
        this.isBuyerMode = isBuyerMode;
        this.hidePriceButtons = hidePriceButtons;
        // Kept in the arguments as well, so a sheet that the system re-creates keeps its flags.
        Bundle arguments = new Bundle();
        arguments.putBoolean("isBuyerMode", isBuyerMode);
        arguments.putBoolean("hidePriceButtons", hidePriceButtons);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the no-argument constructor there are no arguments, so both flags stay false and
        // only priceListButtonAlt shows.
        if (getArguments() != null){
            isBuyerMode = getArguments().getBoolean("isBuyerMode");
            hidePriceButtons = getArguments().getBoolean("hidePriceButtons");
        }
    }

    private void bindViews(View rootView){
        newAuctionButton = rootView.findViewById(R.id.tetBspNewAuction);
        newSellButton = rootView.findViewById(R.id.tetBspSellPost);
        newBuyButton = rootView.findViewById(R.id.tetBspBuyPost);
        priceListButton = rootView.findViewById(R.id.tetBspPrices);
        priceListButtonAlt = rootView.findViewById(R.id.tetBspPricesAlt);
        agentRequestButton = rootView.findViewById(R.id.tetBspReqAgent);

        // Exactly one price button is hidden here. The hidePriceButtons check runs afterwards so
        // it can also hide the other one. For example, isBuyerMode true with hidePriceButtons
        // false leaves only priceListButton visible.
        if (isBuyerMode)
            priceListButtonAlt.setVisibility(View.GONE);
        else
            priceListButton.setVisibility(View.GONE);

        if (hidePriceButtons){
            priceListButtonAlt.setVisibility(View.GONE);
            priceListButton.setVisibility(View.GONE);
        }

        // Listeners are attached after every view field is set, since setListeners uses all six.
        setListeners();
    }

    private void setListeners(){
        newAuctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), New_post.class);
                // page_mode selects the kind of post in New_post: 2 for auction, 1 for sell, 3 for
                // buy.
                intent.putExtra("page_mode", 2);
                startActivity(intent);
                dismiss();
            }
        });

        newSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), New_post.class);
                intent.putExtra("page_mode", 1);
                startActivity(intent);
                dismiss();
            }
        });

        newBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), New_post.class);
                intent.putExtra("page_mode", 3);
                startActivity(intent);
                dismiss();
            }
        });

        priceListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebView.class);
                intent.putExtra("url", getResources().getString(R.string.base_url) + "/profile/price/");
                intent.putExtra("pageMode", "chat");
                startActivity(intent);
                dismiss();
            }
        });

        // Opens the same price page as priceListButton; only one of the two is visible at a time.
        priceListButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebView.class);
                intent.putExtra("url", getResources().getString(R.string.base_url) + "/profile/price/");
                intent.putExtra("pageMode", "chat");
                startActivity(intent);
                dismiss();
            }
        });

        agentRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebView.class);
                // This button passes its own pageMode value, agent_request, while both price
                // buttons pass chat.
                intent.putExtra("url", getResources().getString(R.string.base_url) + "/page/agent-request/");
                intent.putExtra("pageMode", "agent_request");
                startActivity(intent);
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_post_sheet, container, false);
        bindViews(rootView);
        return rootView;
    }
}
