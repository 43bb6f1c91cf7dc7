/*
 * Shows one post fetched from the server by id, with its image pager, attributes, contact options,
 * attachments and related post cards. onCreate takes the id from the intent extras or from a
 * viewed link, then calls initViews, which binds views and wires listeners. It then queues
 * fetchPost and fetchReportItems on one lazily created Volley queue. A successful post response
 * flows into bindPostData and then into parseRelatedPosts, which builds cards through
 * addRelatedItemCard or addAuctionCard. Fields such as postId, the contact strings, chatUserId,
 * bookmarked, reportItems, descriptionHtml and apiUrl are filled by responses and read later by
 * click listeners, so those listeners act on empty defaults until the post has loaded.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dailyprices.PostDetailCallFragment;
import app.dailyprices.ReportPostSheet;
import app.dailyprices.SearchBottomSheet;

import session.SessionManager;
import util.DateFormatter;
import util.PriceFormatter;

import com.google.android.material.snackbar.Snackbar;
import com.zalromex.more.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley delivers the listener callbacks below on the main thread, which is why they update views
 * directly without posting to a handler.
 */
public class Post_detail extends AppCompatActivity {

    private Boolean fromUserPosts=false;
    private ScrollView contentScroll;
    private ProgressBar loadingBar;
    private LinearLayout errorLayout;
    private TextView errorText;
    private Button retryButton;
    private ViewPager imageViewPager;
    private TextView cityText;
    private RelativeLayout nextButtonLayout,prevButtonLayout;
    private ImageView noImageView;
    private LinearLayout categoryLayout;
    private TextView titleText;
    private TextView idText;
    private TextView categoryText;
    private LinearLayout weightLayout,priceLayout;
    private TextView weightText;
    private TextView priceText;
    private TextView locationText;

    private TextView expireText;
    private TextView publishedAgoText;
    private TextView startDateText;
    private TextView endDateText;

    private View weightDivider;
    private View priceDivider;
    private View startDateDivider;
    private View endDateDivider;
    private View expireDivider;

    private LinearLayout startDateLayout,endDateLayout;
    private LinearLayout expireLayout;
    private LinearLayout descriptionLayout;
    private TextView descriptionText;
    private LinearLayout filesLayout;
    private Button contactButton,chatButton,auctionDescButton;
    private CardView contactCard,userCard,reportCard,shareCard,bookmarkCard;
    private CardView actionCard,auctionCard;
    private TextView noticeText;
    private TextView removedNoticeText;
    private Button subscriptionButton;
    private SessionManager sessionManager;
    private DateFormatter dateFormatter = new DateFormatter();
    private ImageView soldBadge,placeholderImage;
    /**
     * imageUrls holds the reduced "-half" URLs shown in the pager, and littleImageUrls holds the
     * URLs exactly as the server sent them. Both are filled in the same loop, so index i refers to
     * the same image in each list. The pager adapter and FullScreenImage receive these same list
     * objects, and bindPostData clears both at the start of every bind.
     */
    private ArrayList imageUrls = new ArrayList();
    private ArrayList littleImageUrls = new ArrayList();
    /**
     * apiUrl is set by fetchPost to the post endpoint before each request, and the share handlers
     * derive the public link from it. postId comes from the extras, a link path or a fixed
     * fallback, and is sent with bookmark and report actions.
     */
    private String apiUrl,postId;
    private CircleImageView avatarImage;
    private ImageView levelBadge;
    private LinearLayout extraContainer, relatedContainer;
    private TextView similarTitleText;
    /**
     * bookmarked starts from the server's bookmark field and is flipped only after a successful
     * toggle response. toggleBookmark reads it to choose both the progress message and the
     * add/remove mode.
     */
    private Boolean bookmarked=false;
    private ImageView bookmarkIcon,shareButton;
    private ImagePagerAdapter imagePagerAdapter;
    private TextView userNameText;
    private View statusNotice;
    /**
     * These stay empty unless bindPostData finds a value other than "-" for the matching field.
     * They are handed as they are to the call sheet when the contact button is tapped.
     */
    private String phoneNumber="",mobileNumber="",emailAddress = "";
    /**
     * descriptionHtml is filled only for auction-type posts that have a description, and the
     * auction description button passes it on. For other posts it stays an empty string.
     */
    private String descriptionHtml = "";

    private final String jwtFirst  = "YOUR_JWT_TOKEN_1";
    private final String jwtSecond = "YOUR_JWT_TOKEN_2";
    private final String jwtThird  = "YOUR_JWT_TOKEN_3";
    private final String jwtFourth = "YOUR_JWT_TOKEN_4";

    /**
     * chatUserId stays empty unless the post JSON has a user_chat_id key. While it is empty, the
     * chat button and the user card only log and open nothing.
     */
    private String chatUserId = "";

    /**
     * reportItems starts as an empty array and is replaced only by a successful fetchReportItems
     * response. The report sheet receives whatever array is current at the moment of the tap.
     */
    private JSONArray reportItems = new JSONArray();

    /**
     * requestQueue is created on first use by getRequestQueue and stopped in onDestroy. All three
     * requests in this activity share it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        // Forces right-to-left layout for the whole window whatever the device locale, so the
        // pager arrows and cards follow RTL order.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bundle bundle = getIntent().getExtras();
        // With no extras at all, the fixed id "1117" is used, so a bare launch still requests some
        // post. A link handled just below replaces either value.
        if (bundle != null) {
            postId = bundle.getString("post_id");
            fromUserPosts = bundle.getBoolean("fromUserPosts", false);
        }else{
            postId = "1117";
        }
        // initViews must run before fetchPost, because showLoading and the response handlers use
        // view fields that are null until initViews binds them.
        initViews();

        // Opened from a post link: take the post id from the path
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        // For a viewed link, the path has "/agahi/" removed, then any "sale/", "auction/" or
        // "buy/" prefix, then everything from the next "/". For example,
        // "/agahi/sale/123/some-title" becomes "sale/123/some-title", then "123/some-title", then
        // "123". A path with none of the three words, such as "/agahi/123", is used as "123" with
        // no further trimming.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
            String recipeIdString = appLinkData.getPath().replace("/agahi/", "");
            if (recipeIdString.contains("sale")){
                recipeIdString = recipeIdString.replace("sale/","");
                if (recipeIdString.contains("/"))
                    recipeIdString = recipeIdString.substring(0, recipeIdString.indexOf("/"));
            }else if (recipeIdString.contains("auction")){
                recipeIdString = recipeIdString.replace("auction/","");
                if (recipeIdString.contains("/"))
                    recipeIdString = recipeIdString.substring(0, recipeIdString.indexOf("/"));
            }else if (recipeIdString.contains("buy")){
                recipeIdString = recipeIdString.replace("buy/","");
                if (recipeIdString.contains("/"))
                    recipeIdString = recipeIdString.substring(0, recipeIdString.indexOf("/"));
            }
            postId = recipeIdString;
            Log.e("Post_detail", "onCreate: " + postId);
        }

        // The two requests are independent and share one queue. The report list does not depend on
        // the post, so it may arrive before or after the post does.
        fetchPost();
        fetchReportItems();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A link delivered to an instance that is already running is only logged here. Because
        // setIntent is not called and nothing is refetched, the screen keeps showing the post it
        // already has.
        super.onNewIntent(intent);
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
            Log.e("Post_detail", "onNewIntent: linked !");
        }
        Log.e("Post_detail", "onNewIntent: HI 5");
    }

    /**
     * The adapter keeps the context and the two list objects it is given, not copies. Clearing
     * those lists in bindPostData therefore changes what the adapter reports, which is why
     * notifyDataSetChanged follows the clear.
     */
    private static class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList imageUrls;
        private LayoutInflater inflater;
        private ArrayList littleImageUrls;

        public ImagePagerAdapter(Context context, ArrayList imageUrls, ArrayList littleImageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;
            this.littleImageUrls = littleImageUrls;
        }

        @Override
        public int getCount() {
            // The page count comes from imageUrls only. littleImageUrls is expected to be the same
            // length, because the full-screen screen gets both lists and one index.
            return imageUrls.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Keeps the default full page width, so each image fills the pager.
            return super.getPageWidth(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated root view as the page key, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of pager_image to be a RelativeLayout. Any other root
            // type throws ClassCastException when a page is destroyed.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = LayoutInflater.from(context);
            // The view is inflated with attachToRoot false and added explicitly below, as the
            // PagerAdapter contract expects instantiateItem to add its own page.
            View itemView = inflater.inflate(R.layout.pager_image, container,false);
            CardView cardView = itemView.findViewById(R.id.cardView);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            // Loads the reduced "-half" URL for the pager. The full-size URL list is only
            // forwarded to the full-screen view.
            Picasso.get().load((String) imageUrls.get(position))
                    .into(imageView);
            // Tapping a page opens FullScreenImage with both URL lists and the tapped index as a
            // string. For example, the third page sends "2".
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,FullScreenImage.class);
                    intent.putExtra("imageUrls",imageUrls);
                    intent.putExtra("littleImageUrls",littleImageUrls);
                    intent.putExtra("whichOne", ""+position);
                    context.startActivity(intent);
                }
            });
            container.addView(itemView);
            return itemView;
        }
    }

    /**
     * setListeners is called as the last step of initViews, so every view field it touches has
     * already been bound.
     */
    private void setListeners() {

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchBottomSheet bottomSheetDialogFragment = new SearchBottomSheet("");
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "BottomSheet");
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call sheet is built at tap time from the current contact strings. Any detail
                // the post lacked, or any tap before the post loaded, passes an empty string.
                PostDetailCallFragment bottomSheetDialogFragment = new PostDetailCallFragment(mobileNumber,phoneNumber,emailAddress,"");
                bottomSheetDialogFragment.show(getSupportFragmentManager(),"bottomSheet");
            }
        });

        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Post_detail.this,WebView.class);
                // Opens the in-app WebView on the base link plus "/profile/plans/", with pageMode
                // "subscription".
                intent.putExtra("url",getResources().getString(R.string.communication_link)+"/profile/plans/");
                intent.putExtra("pageMode","subscription");
                startActivity(intent);
            }
        });

        prevButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back with animation and always re-shows next. Prev hides once the
                // pager reports page 0. onPageSelected below applies the same rules when the page
                // changes by swiping.
                imageViewPager.setCurrentItem(imageViewPager.getCurrentItem()-1,true);
                nextButtonLayout.setVisibility(View.VISIBLE);
                if (imageViewPager.getCurrentItem() == 0)
                    prevButtonLayout.setVisibility(View.GONE);
            }
        });
        nextButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewPager.setCurrentItem(imageViewPager.getCurrentItem()+1,true);
                prevButtonLayout.setVisibility(View.VISIBLE);
                // This relies on an adapter having been set, which happens in bindPostData
                // whenever the post has images. The next arrow hides when the pager reaches index
                // count-1.
                if (imageViewPager.getCurrentItem() == imageViewPager.getAdapter().getCount()-1)
                    nextButtonLayout.setVisibility(View.GONE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends on the button's current label. The error handlers in
                // fetchPost set the retry label for network or parse failures, which re-runs both
                // requests here. They set the back label when the post is no longer published,
                // which closes the screen. Changing either label text there requires changing this
                // comparison too.
                if (retryButton.getText().toString().contentEquals("تلاش مجدد")){
                    fetchPost();
                    fetchReportItems();
                }else{
                    finish();
                }
            }
        });

        auctionDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Post_detail.this,AuctionHtmlWebView.class);
                // Passes the raw HTML description kept for auction posts, which is an empty string
                // for any other post.
                intent.putExtra("post_desc",descriptionHtml);
                startActivity(intent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the chat page from chatUserId. For example, id "42" opens the base link
                // plus "/chat/izuser-42/" with pageMode "chat".
                if(!chatUserId.isEmpty()) {
                    Intent intent = new Intent(Post_detail.this, WebView.class);
                    intent.putExtra("url", getResources().getString(R.string.communication_link) + "/chat/izuser-" + chatUserId + "/");
                    intent.putExtra("pageMode", "chat");
                    startActivity(intent);
                }else{
                    Log.e("Post_detail", "onClick: it's empty");
                }
            }
        });

        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!chatUserId.isEmpty()) {
                    Intent intent = new Intent(Post_detail.this, WebView.class);
                    // Opens the poster's profile page, base link plus "/user/<id>/", in the same
                    // WebView with pageMode "company".
                    intent.putExtra("url", getResources().getString(R.string.communication_link) + "/user/" + chatUserId + "/");
                    intent.putExtra("pageMode", "company");
                    startActivity(intent);
                }else{
                    Log.e("Post_detail", "onClick: it's empty");
                }
            }
        });
        reportCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report sheet gets this activity, the post id and the report reasons loaded
                // so far, possibly still the initial empty array.
                ReportPostSheet reportPostSheet = new ReportPostSheet(Post_detail.this, postId,reportItems);
                reportPostSheet.show(getSupportFragmentManager(), "BottomSheet");
            }
        });
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Derives the public link by removing "/api" from the request URL. For example,
                // base plus "/api/agahi/123" becomes base plus "/agahi/123". String.replace
                // removes every occurrence, not just the first.
                String url = apiUrl.replace("/api","");
                String shareSubject = titleText.getText().toString() + " در بازار نمونه : ";
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The text is sent through a chooser. FLAG_ACTIVITY_NEW_DOCUMENT lets the chosen
                // app open as its own task in recents rather than inside this one.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject + " \n " + url);
                startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری آدرس با"));
            }
        });
        bookmarkCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // The arrow visibility is recomputed from the selected index. The first page hides
            // prev, the last page hides next, and any page in between shows both. Position 0 is
            // tested before the last-page case.
            @Override
            public void onPageSelected(int position) {
                // When swipe to last picture disable next button
                if (position == 0) {
                    prevButtonLayout.setVisibility(View.GONE);
                    nextButtonLayout.setVisibility(View.VISIBLE);
                } else if (position == imageViewPager.getAdapter().getCount()-1) {
                    nextButtonLayout.setVisibility(View.GONE);
                    prevButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    nextButtonLayout.setVisibility(View.VISIBLE);
                    prevButtonLayout.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Adds a card for each related post to the related posts container.
     * @param array (JSONArray): related posts
     * @param TitleType (String): section title (not used)
     * @param Auction (boolean): whether the posts are shown as auction cards
     */
    private void parseRelatedPosts(JSONArray array,String TitleType,boolean Auction) {

        String relatedPostId, postTitle, postType, postStatus,
                postPriceType, postCategory, postWeightValue,
                postWeightType, postState, postCity, postTime;

        try {

            // An empty array adds nothing and leaves the similar-posts title hidden, as initViews
            // set it.
            int POSTs = array.length();
            if (POSTs > 0) {

                similarTitleText.setVisibility(View.VISIBLE);

                // For Each Post in Posts
                for (int i = 0; i < POSTs; i++) {

                    // Post Id
                    JSONObject profile = array.getJSONObject(i);
                    relatedPostId = profile.getString("agahi_id");
                    // agahi_id must be a decimal integer string. Integer.parseInt throws
                    // NumberFormatException, which the JSONException catch below does not handle.
                    int thisPostId = Integer.parseInt(relatedPostId);

                    postType = profile.getString("agahi_type");
                    postStatus = "";
                    // The status name is optional. When it is missing, the empty default means no
                    // sold or bought badge is drawn on the card.
                    if (profile.has("agahi_status_name"))
                        postStatus = profile.getString("agahi_status_name");

                    // Information
                    postTitle = profile.getString("agahi_title"); // Title
                    // get().toString() turns a JSON null into the text "null", which is cleared to
                    // an empty string a few lines below.
                    postCategory = profile.get("agahi_cat").toString(); // Category

                    // Prices Section
                    String price_value = profile.getString("agahi_price_value");
                    String price_unit = profile.getString("agahi_price_unit");
                    postPriceType = "";
                    // Price
                    if(price_value.length() > 1){
                        postPriceType = price_value+" "+price_unit+" "; // Price With Unit Type
                    }else{
                        postPriceType = price_unit;
                    }

                    // getString returns the text "null" for JSON null, so a null value or a null
                    // unit clears the whole price string. The card then hides its price row.
                    if(price_value.contentEquals("null") || price_unit.contentEquals("null"))
                        postPriceType = "";

                    if(postCategory.contentEquals("null"))
                        postCategory = "";

                    String weight = profile.getString("agahi_weight");
                    String weight_unit = profile.getString("agahi_weight_unit");

                    postWeightValue = "";
                    postWeightType = "";

                    // Weight is shown only when the value is neither "-" nor "null" and the unit
                    // is not the literal "نامحدود". The card receives "value unit " with a
                    // trailing space, and an empty string otherwise.
                    if(!weight.contentEquals("-") && !(weight_unit.contentEquals("نامحدود")) && !weight.contentEquals("null") ){
                        postWeightValue = weight ;  // Weight
                        postWeightType = postWeightValue+" "+weight_unit +" " ; // Weight Type
                    }

                    // Location Section && Plan
                    postState = profile.getString("agahi_state"); // State
                    postCity = profile.getString("agahi_city"); // City

                    String postPrivilege = "";
                    if(!profile.get("agahi_plan").toString().contentEquals("null") && profile.get("agahi_plan").toString().length() > 1){
                        postPrivilege = profile.getString("agahi_plan"); // Plan
                    }

                    // AUCTION
                    String postAuctionStartDate = "",postAuctionEndDate = "";
                    // Start and end dates are read only for the auction type, so these keys may be
                    // absent on other posts. The card builders check the type again before showing
                    // the date rows.
                    if(postType.contentEquals("مزایده")){
                        postAuctionStartDate = profile.getString("agahi_start_date");
                        postAuctionEndDate = profile.getString("agahi_end_date");
                    }


                    // Time Section
                    postTime = dateFormatter.format(profile.getString("agahi_date_publish")); // Time
                    // Every hyphen in the formatted publish date becomes a slash for display on
                    // the card.
                    postTime = postTime.replace("-","/");

                    String imageSrc = profile.getString("img_agahi");


                    // EXPIRE SECTION
                    boolean postHasExpire = false;
                    // The expire badge flag is set whenever agahi_mark_expire holds anything other
                    // than JSON null, including an empty string.
                    if(!profile.get("agahi_mark_expire").toString().contentEquals("null")){
                        postHasExpire = true;
                    }

                    // DEFINE POST CARD
                    if(Auction){
                        addAuctionCard(thisPostId,postTitle, postType, postStatus,postPriceType,postCategory, postWeightType,
                                postAuctionStartDate,postAuctionEndDate,postState, postCity, postTime, imageSrc, postHasExpire);
                    }else{
                        addRelatedItemCard(thisPostId,postTitle, postType, postStatus,postPriceType,postCategory, postWeightType,
                                postAuctionStartDate,postAuctionEndDate,postState, postCity, postTime, imageSrc, postHasExpire);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException on any entry ends the whole loop. Cards already added for earlier
            // entries stay in the container.
            Log.e("Post_detail", "manage_more_posts_data: ", e);
        }
    }

    /**
     * bindPostData maps the post object to views inside one try block. While parsing, it sets
     * local flags for showing details, sold, removed and contact presence. The pass after the
     * catch uses those flags to decide final visibility, and it runs even when parsing stopped
     * partway, using whatever flags were set by then. Because the sold block and then the removed
     * block run last, each overrides the card choices made before it.
     */
    private void bindPostData(JSONObject post) {
        String postType = "";
        String postStatusType = "";
        String postWeightType = "";
        String postPriceType = "";
        String postStateType = "";
        String postCityType = "";
        String postTime = ""; // "1" when the post has contact details
        String postVisitType = "";
        boolean postIsRemoved = false;
        boolean postIsSold = false;
        boolean postShowDetails = false;

        // A re-bind after retry starts from an empty pager, file list and related list. The lists
        // are cleared and the adapter notified first, because the adapter shares these list
        // objects.
        imageUrls.clear();
        littleImageUrls.clear();
        if (imagePagerAdapter != null)
            imagePagerAdapter.notifyDataSetChanged();
        filesLayout.removeAllViews();
        relatedContainer.removeAllViews();

        try{

            // Post Information
            titleText.setText(post.getString("agahi_title"));

            postType = post.getString("agahi_type");
            noticeText.setText("برای دسترسی به اطلاعات تماس و توضیحات آگهی "+postType+" نیاز به تهیه اشتراک دارید.");

            // This wording, chosen from the post type, is used only in the removed-post notice at
            // the end. Types other than the two deal types get an empty string.
            if(postType.contentEquals("خرید"))
                postStatusType = "خریداری شده";
            else if(postType.contentEquals("فروش"))
                postStatusType = "فروخته شده";
            else
                postStatusType = "";

            idText.setText(post.getString("agahi_id"));

            // Status "4" sets the removed flag and "6" the sold flag, and the final visibility
            // pass acts on these. Any other status sets neither.
            if(post.getString("agahi_status").contentEquals("4"))
                postIsRemoved = true;
            else if(post.getString("agahi_status").contentEquals("6"))
                postIsSold = true;

            postShowDetails = false;
            // Only the exact string "1" turns details on. Any other value keeps the subscription
            // prompt path in the final pass.
            if(post.getString("show_details").contentEquals("1"))
                postShowDetails = true;

            postVisitType = post.getString("agahi_status_name");

            // Bookmark
            if(!post.getString("agahi_bookmark_status").contentEquals("-")){
                bookmarked = true;
                bookmarkIcon.setImageResource(R.drawable.ic_filled_heart);
            }

            // Category Name
            if(post.getString("agahi_cat").contentEquals("-")){
                categoryLayout.setVisibility(View.GONE);
            }else {
                categoryText.setText(post.getString("agahi_cat"));
                similarTitleText.setText("آگهی های مشابه در دسته "+ post.getString("agahi_cat"));
            }

            // Weight
            postWeightType = post.getString("agahi_weight");
            // Hiding the divider along with the row avoids a stray separator line between the
            // neighbouring rows.
            if(postWeightType.contentEquals("-")){
                weightLayout.setVisibility(View.GONE);
                weightDivider.setVisibility(View.GONE);
            }else {
                weightText.setText(postWeightType + " " + post.getString("agahi_weight_unit"));
            }

            // Price
            PriceFormatter priceFormatter = new PriceFormatter();
            String price_value = post.getString("agahi_price_value");
            String price_unit = post.getString("agahi_price_unit");
            // There are three cases. Both value and unit "-" hide the price row. Only the value
            // "-" shows the unit alone. Otherwise the value goes through PriceFormatter and is
            // followed by a space and the unit.
            if(price_value.contentEquals("-") && price_unit.contentEquals("-") ){
                priceLayout.setVisibility(View.GONE);
                priceDivider.setVisibility(View.GONE);
            }
            else if(price_value.contentEquals("-") && !price_unit.contentEquals("-")){
                priceText.setText(price_unit);
            }else{
                postPriceType = priceFormatter.format(price_value);
                priceText.setText(postPriceType + " " + price_unit);
            }

            // Location
            postStateType = post.getString("state_name");
            postCityType = post.getString("city_name");
            // The location line reads "state / city". The city alone also goes to cityText for the
            // header.
            locationText.setText(postStateType+" / "+postCityType);
            cityText.setText(post.getString("city_name"));

            // Remaining days, not shown for buy and sell posts
            if(!postType.contentEquals("خرید") && !postType.contentEquals("فروش")) {
                // The remaining-days text is set only when the field is not "-" and is positive.
                // The string check runs first, so getInt is never called on "-". A value of 0 or
                // less leaves the row visible with its previous text.
                if (!post.get("agahi_expire_day").toString().contentEquals("-") && post.getInt("agahi_expire_day") > 0) {
                    expireText.setText(post.getInt("agahi_expire_day") + " روز دیگر");
                }
            }
            else{
                expireDivider.setVisibility(View.GONE);
                expireLayout.setVisibility(View.GONE);
            }
            // A completed-deal status picks the badge by post type and sets the sold flag for the
            // final pass. Any other case falls through to the expiry test below, which shows the
            // expired badge for zero or negative days but does not set the sold flag.
            if (postVisitType.contentEquals("اتمام معامله") && postType.contentEquals("خرید")) {
                    expireDivider.setVisibility(View.GONE);
                    expireLayout.setVisibility(View.GONE);
                    soldBadge.setVisibility(View.VISIBLE);
                    soldBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_bought_green));
                    postIsSold = true;
            }else if(postVisitType.contentEquals("اتمام معامله") && postType.contentEquals("فروش")){
                expireDivider.setVisibility(View.GONE);
                expireLayout.setVisibility(View.GONE);
                soldBadge.setVisibility(View.VISIBLE);
                soldBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_sold_red));
                postIsSold = true;
            }else if(postVisitType.contentEquals("اتمام معامله") && postType.contentEquals("مزایده")){
                expireDivider.setVisibility(View.GONE);
                expireLayout.setVisibility(View.GONE);
                soldBadge.setVisibility(View.VISIBLE);
                soldBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_expired_red));
                postIsSold = true;
            }
            else if(!post.get("agahi_expire_day").toString().contentEquals("-") && post.getInt("agahi_expire_day") <= 0){
                expireDivider.setVisibility(View.GONE);
                expireLayout.setVisibility(View.GONE);
                soldBadge.setVisibility(View.VISIBLE);
                soldBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_expired_red));
            }

            publishedAgoText.setText(post.getString("agahi_date_publish_ago"));
            // The auction start and end rows, hidden in initViews, are shown only for the auction
            // type.
            if (postType.contentEquals("مزایده")){
                startDateDivider.setVisibility(View.VISIBLE);
                startDateLayout.setVisibility(View.VISIBLE);
                endDateDivider.setVisibility(View.VISIBLE);
                endDateLayout.setVisibility(View.VISIBLE);
                startDateText.setText(post.getString("agahi_start_date"));
                endDateText.setText(post.getString("agahi_end_date"));
            }

            String mail = post.getString("agahi_email");
            // Each contact field that is not "-" is stored for the call sheet and sets postTime to
            // "1". Any one of the three is enough to make the post count as having contact
            // details.
            if(!mail.contentEquals("-")){
                emailAddress = mail;
                postTime = "1";
            }

            String mobile = post.getString("agahi_mobile");
            if(!mobile.contentEquals("-")){
                mobileNumber = mobile;
                postTime = "1";
            }

            String phone = post.getString("agahi_phone");
            if(!phone.contentEquals("-")){
                phoneNumber = phone;
                postTime = "1";
            }

            // The key is optional. If it is absent, chatUserId keeps its previous value, which is
            // empty on the first load.
            if(post.has("user_chat_id")){
                chatUserId = post.getString("user_chat_id");
            }

            // Posts by admins and auctions don't show the user card
            String adminAccess = post.getJSONObject("user_info").getString("user_role");
            if(adminAccess.contentEquals("admin") || postType.contentEquals("مزایده")){
                userCard.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
            }else{
                userCard.setVisibility(View.VISIBLE);
                chatButton.setVisibility(View.VISIBLE);
                userNameText.setText(post.getJSONObject("user_info").getString("name"));
                // The avatar is loaded only when the value is not "null" and contains "https".
                // Otherwise the layout's default image stays in place.
                if(!post.getJSONObject("user_info").get("info_avatar_img").toString().contentEquals("null") &&
                        post.getJSONObject("user_info").get("info_avatar_img").toString().contains("https")){
                    String userAvatar = post.getJSONObject("user_info").getString("info_avatar_img");
                    Picasso.get().load(userAvatar).into(avatarImage);
                }
                String level = post.getJSONObject("user_info").get("user_level").toString();

                // Each known level maps to its own badge drawable. Any other value, including an
                // empty string, falls back to ic_level_real_agent.
                if(level.contentEquals("level_agent"))
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_super_prod));
                else if(level.contentEquals("level_1"))
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_bronze));
                else if(level.contentEquals("level_2"))
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_silver));
                else if(level.contentEquals("level_3"))
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_gold));
                else if(level.contentEquals("level_vip"))
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_diamond));
                else
                    levelBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_real_agent));

            }

            // At this point the contact card shows only when contact details exist and the post is
            // not sold. The final visibility pass may change this again.
            if(postTime.contentEquals("1")){
                if(postIsSold)
                    contactCard.setVisibility(View.GONE);
                else
                    contactCard.setVisibility(View.VISIBLE);
            }else{
                contactCard.setVisibility(View.GONE);
            }


            String desc_html = post.getString("agahi_desc_nohtml");
            String desc_with_html = post.getString("agahi_desc");
            // The description row hides when the plain-text description is "-" or when no contact
            // details exist. Html.fromHtml(...).toString() keeps only the text, and
            // FROM_HTML_MODE_LEGACY is the API 24+ form of the same parse.
            if(desc_html.contentEquals("-") || !postTime.contentEquals("1")){
                descriptionLayout.setVisibility(View.GONE);
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    descriptionText.setText(Html.fromHtml(desc_html, Html.FROM_HTML_MODE_LEGACY).toString());
                }else{
                    descriptionText.setText(Html.fromHtml(desc_html).toString());
                }
                // IF EXISTS ON AUCTION
                if(postType.contentEquals("مزایده")){
                    // For auction posts, the plain text is cleared and hidden and a button is
                    // shown instead. The HTML version is kept for that button.
                    descriptionText.setText("");
                    descriptionText.setVisibility(View.GONE);
                    auctionDescButton.setVisibility(View.VISIBLE);
                    descriptionHtml = desc_with_html;
                }
            }

            // For each image, the original URL goes to littleImageUrls and a half-size URL is
            // derived by cutting at the last "-". For example, "a/photo-123.png" becomes
            // "a/photo-half.png". Any URL without ".png" or ".jpeg" gets "-half.jpg". A URL with
            // no "-" makes substring throw StringIndexOutOfBoundsException, which the
            // JSONException catch does not handle.
            if(!post.get("agahi_images").toString().contentEquals("-")){
                int images = post.getJSONArray("agahi_images").length();
                if(images>0){
                    imageViewPager.setVisibility(View.VISIBLE);
                    for(int i=0;i<images;i++) {
                        String imageUrl = post.getJSONArray("agahi_images").getJSONObject(i).getString("afile_file_src");
                        String ext = imageUrl.substring(imageUrl.lastIndexOf("."));
                        littleImageUrls.add(imageUrl);

                        if(imageUrl.contains(".png"))
                            imageUrl = imageUrl.substring(0,imageUrl.lastIndexOf("-")) + "-half.png";
                        else if(imageUrl.contains(".jpeg"))
                            imageUrl = imageUrl.substring(0,imageUrl.lastIndexOf("-")) + "-half.jpeg";
                        else
                            imageUrl = imageUrl.substring(0,imageUrl.lastIndexOf("-")) + "-half.jpg";

                        imageUrls.add(imageUrl);
                    }
                    // A fresh adapter is created on every bind. The next arrow is made visible
                    // only when there is more than one image, since a single page needs no
                    // navigation.
                    imagePagerAdapter = new ImagePagerAdapter(this, imageUrls, littleImageUrls);
                    imageViewPager.setAdapter(imagePagerAdapter);
                    if(imageUrls.size() > 1)
                        nextButtonLayout.setVisibility(View.VISIBLE);
                }
            }else{
                // A "-" images field hides the pager. The no-image placeholder then shows for
                // every type except auction.
                imageViewPager.setVisibility(View.GONE);
                if(!postType.contentEquals("مزایده")) {
                    noImageView.setVisibility(View.VISIBLE);
                }
            }

            // Attachments are listed only when the post has contact details. The icon depends on
            // the extension after the last ".", where an exact, case-sensitive ".pdf" gets the PDF
            // icon and anything else the text icon. Tapping a row hands the URL to ACTION_VIEW, so
            // another app opens it.
            if(!post.get("agahi_files").toString().contentEquals("-") && postTime.contentEquals("1")){
                int files = post.getJSONArray("agahi_files").length();
                if(files>0){
                    filesLayout.setVisibility(View.VISIBLE);
                    for(int i=0;i<files;i++) {
                        String fileUrl = post.getJSONArray("agahi_files").getJSONObject(i).getString("afile_file_src");
                        String ext = fileUrl.substring(fileUrl.lastIndexOf("."));
                        View view = LayoutInflater.from(this).inflate(R.layout.pager_file_simple, null);
                        RelativeLayout parentLayout = view.findViewById(R.id.file_parent_layout);
                        ImageView icon = view.findViewById(R.id.file_icon);
                        if(ext.contentEquals(".pdf")){
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_pdf_red_bg));
                        }else{
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_text_file_primary));
                        }
                        filesLayout.addView(view);
                        view.setTag(i);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
                                startActivity(browserIntent);
                            }
                        });
                    }
                }
            }

        }catch (JSONException e){
            // After a parse error the method does not return. The visibility pass below still runs
            // on the flags set so far, and the content is shown.
            Log.e("Post_detail", "manage_post_data: ",e);
        }

        // Conditions For The Posts Status
        if(postShowDetails){
            // With details allowed, the contact card again depends only on postTime. This can show
            // it for a sold post, but the sold block below then hides it.
            descriptionText.setVisibility(View.VISIBLE);
            if(postTime.contentEquals("1"))
                contactCard.setVisibility(View.VISIBLE);
            else
                contactCard.setVisibility(View.GONE);
            actionCard.setVisibility(View.GONE);
            auctionCard.setVisibility(View.GONE);
            statusNotice.setVisibility(View.GONE);
        }else{
            descriptionText.setVisibility(View.GONE);
            contactCard.setVisibility(View.GONE);
            userCard.setVisibility(View.GONE);
            auctionCard.setVisibility(View.GONE);
            actionCard.setVisibility(View.VISIBLE);
            statusNotice.setVisibility(View.VISIBLE);
        }

        if(postIsSold){
            descriptionText.setVisibility(View.GONE);
            contactCard.setVisibility(View.GONE);
            actionCard.setVisibility(View.GONE);
            auctionCard.setVisibility(View.GONE);
            statusNotice.setVisibility(View.GONE);
            userCard.setVisibility(View.GONE);
        }
        if(postIsRemoved){
            // The removed notice uses the type wording chosen earlier. This block runs last, so it
            // overrides both the details pass and the sold pass, showing the status card and
            // notice.
            removedNoticeText.setText("موضوع این آگهی توسط آگهی\u200cدهنده "+postStatusType+" است و به درخواست آگهی\u200cدهنده اطلاعات تماس از آگهی حذف شده است.");
            descriptionText.setVisibility(View.GONE);
            contactCard.setVisibility(View.GONE);
            actionCard.setVisibility(View.GONE);
            auctionCard.setVisibility(View.VISIBLE);
            statusNotice.setVisibility(View.VISIBLE);
            userCard.setVisibility(View.GONE);
        }

        // The content becomes visible in every case, including after a parse error part way
        // through.
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * showLoading hides the content, contact card and error panel and shows the bar. Each
     * fetchPost callback hides the bar again when it finishes.
     */
    private void showLoading(){
        contentScroll.setVisibility(View.GONE);
        contactCard.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a related auction card to the related posts container
     * @param postId: Auction Id
     * @param postTitle: Post Title
     * @param postType: Post Type
     * @param status: Post Status
     */
    private void addAuctionCard(int postId,String postTitle,String postType,String status,String postPriceType,String postCategory, String postWeightType,
                                String postAuctionStartDate,String postAuctionEndDate,String postState, String postCity, String postTime, String imageSrc,boolean postHasExpire){
        // addAuctionCard inflates a small auction card with no parent and adds it to the related
        // container. Only the title, dates, location and time are used. Each call also overwrites
        // the similar-posts title with the auction wording.
        View view = LayoutInflater.from(this).inflate(R.layout.card_auction_item_post_related_small, null);
        LinearLayout parentCardLayout = view.findViewById(R.id.auction_parent_layout);
        TextView title = view.findViewById(R.id.auction_title);
        LinearLayout startDateLayout = view.findViewById(R.id.auction_start_layout);
        TextView startDate = view.findViewById(R.id.auction_start_date);
        LinearLayout endDateLayout = view.findViewById(R.id.auction_end_layout);
        TextView endDate = view.findViewById(R.id.auction_end_date);
        LinearLayout location = view.findViewById(R.id.auction_location_layout);
        TextView state = view.findViewById(R.id.auction_state);
        TextView city = view.findViewById(R.id.auction_city);
        TextView time = view.findViewById(R.id.auction_date);

        title.setText(postTitle);
        startDate.setText(postAuctionStartDate);
        similarTitleText.setText("آگهی\u200cهای مزایده مشابه");
        endDate.setText(postAuctionEndDate);
        String tempState = postState;
        String tempCity = postCity;
        // State or city names longer than 14 characters keep their first 13 and get " ..." added.
        // For example, a 16-character name shows 13 characters and then " ...".
        if(tempState.length() > 14)
            tempState = tempState.substring(0,13) + " ...";
        if(tempCity.length() > 14)
            tempCity = tempCity.substring(0,13) + " ...";
        state.setText(tempState);
        city.setText(tempCity);
        time.setText(postTime);

        parentCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a card opens another instance of this activity with the id passed as a
                // string extra. That instance goes on top of this one, so Back returns here.
                Intent intent = new Intent(Post_detail.this,Post_detail.class);
                intent.putExtra("post_id",""+postId);
                startActivity(intent);
            }
        });

        relatedContainer.addView(view);

    }

    /**
     * Adds a related post card to the related posts container
     *
     * @param postId:     Post Related Id
     * @param postTitle:  Post Title
     * @param postType:   Post Type
     * @param status:     Post Status
     * @param postAuctionStartDate:     Auction Start Date
     */
    private void addRelatedItemCard(int postId, String postTitle, String postType, String status, String postPriceType, String postCategory, String postWeightType,
                                    String postAuctionStartDate, String postAuctionEndDate, String postState, String postCity, String postTime, String imageSrc, boolean postHasExpire) {
        // addRelatedItemCard fills a small post card and hides its extra section. Each row is
        // shown only when its value is usable, and the card is then added to the shared related
        // container.
        View view = LayoutInflater.from(this).inflate(R.layout.card_item_post_related_small, null);
        LinearLayout parentCardLayout = view.findViewById(R.id.item_parent_layout);
        RelativeLayout extraLayout = view.findViewById(R.id.item_extra_layout);
        extraLayout.setVisibility(View.GONE);
        TextView title = view.findViewById(R.id.item_post_title);
        LinearLayout itemLayout = view.findViewById(R.id.item_layout);
        TextView price = view.findViewById(R.id.item_post_price);
        LinearLayout categoryLayout = view.findViewById(R.id.item_cat_layout);
        TextView category = view.findViewById(R.id.item_post_cat);
        LinearLayout startDateLayout = view.findViewById(R.id.item_start_layout);
        TextView startDate = view.findViewById(R.id.item_start_date);
        LinearLayout endDateLayout = view.findViewById(R.id.item_end_layout);
        TextView endDate = view.findViewById(R.id.item_end_date);
        RelativeLayout locationLayout = view.findViewById(R.id.location_layout);
        TextView state = view.findViewById(R.id.item_post_state);
        TextView city = view.findViewById(R.id.item_post_city);
        ImageView image = view.findViewById(R.id.item_post_image);
        ImageView expire = view.findViewById(R.id.expire_badge);
        TextView time = view.findViewById(R.id.item_post_date);
        ImageView badge = view.findViewById(R.id.item_post_type);

        badge.setVisibility(View.VISIBLE);

        title.setText(postTitle);
        // The price row shows only for a non-empty price that is not "-". parseRelatedPosts passes
        // an empty string for missing or null prices.
        if (postPriceType.length() > 0 && !postPriceType.contentEquals("-")) {
            itemLayout.setVisibility(View.VISIBLE);
            price.setText(postPriceType);
        } else {
            itemLayout.setVisibility(View.GONE);
        }

        if (postCategory.length() > 0 && !postCategory.contentEquals("-")) {
            categoryLayout.setVisibility(View.VISIBLE);
            // Categories longer than 25 characters are cut to 25 characters and get "..." added.
            if (postCategory.length() > 25)
                category.setText(postCategory.substring(0, 25) + "...");
            else
                category.setText(postCategory);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }


        // The date rows need both a non-empty date and the auction type. When an auction card is
        // built here, the similar-posts title switches to the auction wording.
        if (postAuctionStartDate.length() > 0 && postType.contentEquals("مزایده")) {
            startDateLayout.setVisibility(View.VISIBLE);
            startDate.setText(postAuctionStartDate);
            similarTitleText.setText("آگهی\u200cهای مزایده مشابه");
        } else {
            startDateLayout.setVisibility(View.GONE);
        }

        if (postAuctionEndDate.length() > 0 && postType.contentEquals("مزایده")) {
            endDateLayout.setVisibility(View.VISIBLE);
            endDate.setText(postAuctionEndDate);
        } else {
            endDateLayout.setVisibility(View.GONE);
        }

        // The location row shows if either the state or the city is non-empty. The other value may
        // then be an empty string.
        if (postState.length() > 0 || postCity.length() > 0) {
            locationLayout.setVisibility(View.VISIBLE);
            state.setText(postState);
            city.setText(postCity);
        } else {
            locationLayout.setVisibility(View.GONE);
        }
        time.setText(postTime);
        // Picasso shows ic_image_material until the image loads.
        Picasso.get().load(imageSrc).placeholder(R.drawable.ic_image_material).into(image);
        if (postHasExpire)
            expire.setVisibility(View.VISIBLE);

        // This decides the badge's final visibility. It shows only for a completed-deal status on
        // the two deal types, each with its own drawable, and is hidden in every other case.
        if (status.contentEquals("اتمام معامله") && postType.contentEquals("خرید")) {
            badge.setVisibility(View.VISIBLE);
            badge.setImageDrawable(getResources().getDrawable(R.drawable.ic_bought_green));
        } else if (status.contentEquals("اتمام معامله") && postType.contentEquals("فروش")) {
            badge.setVisibility(View.VISIBLE);
            badge.setImageDrawable(getResources().getDrawable(R.drawable.ic_sold_red));
        } else {
            badge.setVisibility(View.GONE);
        }

        parentCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Post_detail.this, Post_detail.class);
                intent.putExtra("post_id", "" + postId);
                startActivity(intent);
            }
        });

        relatedContainer.addView(view);

    }

    /**
     * toggleBookmark posts agahi_id and a mode to the bookmark endpoint. The mode is "remove" when
     * bookmarked is true and "add" otherwise. A progress dialog stays up until either callback
     * dismisses it. The local flag and the heart icon change only when the server answers
     * "success". Any other answer, parse failure or network error shows the same retry toast and
     * leaves the state unchanged.
     */
    private void toggleBookmark() {
        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.communication_link) + "/api/bookmark_agahi/";
        String message = "";
        if(bookmarked){
            message = "در حال حذف از لیست آگهی های نشان شده ...";
        }else{
            message = "در حال ثبت در لیست آگهی های نشان شده ...";
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();

        Response.Listener<String> listener1 = new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")){
                        String snackMessage = "";
                        if(bookmarked){
                            bookmarked = false;
                            snackMessage = "آگهی از لیست حذف شد.";
                            bookmarkIcon.setImageResource(R.drawable.ic_nofilled_heart);
                        }else{
                            snackMessage = "آگهی به لیست اضافه شد.";
                            bookmarkIcon.setImageResource(R.drawable.ic_filled_heart);
                            bookmarked = true;
                        }
                        // The snackbar offers an action that opens the Bookmarks screen. It is
                        // anchored to the content scroll view.
                        Snackbar snackBar =  Snackbar.make(contentScroll, snackMessage , Snackbar.LENGTH_LONG)
                                .setAction("نشان شده ها", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Post_detail.this,Bookmarks.class);
                                        startActivity(intent);
                                    }
                                });
                        // A direction of 1 is ViewCompat.LAYOUT_DIRECTION_RTL, so the snackbar
                        // text and action match the window's right-to-left layout.
                        ViewCompat.setLayoutDirection(snackBar.getView(), 1);
                        snackBar.show();
                    }else{
                        Log.e("Post_detail", "onResponse: " + jsonObject.getString("response"));
                        Toast.makeText(Post_detail.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("Post_detail", "onResponse: ",e);
                    Toast.makeText(Post_detail.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Post_detail", "onErrorResponse: ", error);
                Toast.makeText(Post_detail.this, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener1, errorListener){
            @Override
            public Map getHeaders(){
                Map<String,String> headers = new HashMap<>();
                // Every request sends the session token in the "iztoken" header. SessionManager is
                // created in initViews, before any request is queued.
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }

            @Override
            protected Map getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("agahi_id",postId);
                // getParams runs when Volley builds the request body, before the response callback
                // can flip bookmarked. It therefore sees the same state that chose the progress
                // message.
                if(bookmarked)
                    params.put("mode","remove");
                else
                    params.put("mode","add");

                return params;
            }
        };

        // The timeout comes from the volley_timeout integer resource, with Volley's default retry
        // count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * initViews binds every view field and sets the starting visibility. Error, loading, sold
     * badge, auction date rows, files, auction button, action card, status notice and the similar
     * title all start hidden. It creates the SessionManager the request headers read and ends by
     * wiring the listeners.
     */
    private void initViews() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);
        shareButton = findViewById(R.id.btn_share);
        sessionManager = new SessionManager(Post_detail.this);

        errorLayout = findViewById(R.id.error_layout);
        errorText = findViewById(R.id.error_text);
        retryButton = findViewById(R.id.retry_button);
        errorLayout.setVisibility(View.GONE);

        loadingBar = findViewById(R.id.progress_);
        loadingBar.setVisibility(View.GONE);

        categoryLayout = findViewById(R.id.category_layout);

        shareCard = findViewById(R.id.share_card);
        bookmarkCard = findViewById(R.id.bookmark_card);
        bookmarkIcon = findViewById(R.id.bookmark_image);
        soldBadge = findViewById(R.id.badge_image);
        soldBadge.setVisibility(View.GONE);
        placeholderImage = findViewById(R.id.image_view);
        // The image view is made INVISIBLE rather than GONE, so it still takes up its layout
        // space.
        placeholderImage.setVisibility(View.INVISIBLE);
        weightDivider = findViewById(R.id.weight_divider);
        weightLayout = findViewById(R.id.weight_layout);
        priceDivider = findViewById(R.id.price_divider);
        priceLayout = findViewById(R.id.price_layout);
        startDateDivider = findViewById(R.id.start_date_divider);
        startDateLayout = findViewById(R.id.start_date_layout);
        endDateDivider = findViewById(R.id.end_date_divider);
        endDateLayout = findViewById(R.id.end_date_layout);

        startDateDivider.setVisibility(View.GONE);
        startDateLayout.setVisibility(View.GONE);
        endDateDivider.setVisibility(View.GONE);
        endDateLayout.setVisibility(View.GONE);
        descriptionLayout = findViewById(R.id.description_layout);

        titleText = findViewById(R.id.title);
        idText = findViewById(R.id.id);
        categoryText = findViewById(R.id.category);
        weightText = findViewById(R.id.weight);
        priceText = findViewById(R.id.price);
        locationText = findViewById(R.id.location);
        cityText = findViewById(R.id.city);
        expireDivider = findViewById(R.id.expire_divider);
        expireLayout = findViewById(R.id.expire_layout);
        expireText = findViewById(R.id.expire_);
        publishedAgoText = findViewById(R.id.time);
        startDateText = findViewById(R.id.start_date);
        endDateText = findViewById(R.id.end_date);

        descriptionText = findViewById(R.id.description);
        filesLayout = findViewById(R.id.files_layout);
        filesLayout.setVisibility(View.GONE);

        contactButton = findViewById(R.id.call_button);
        auctionDescButton = findViewById(R.id.auction_desc_button);
        auctionDescButton.setVisibility(View.GONE);
        actionCard = findViewById(R.id.action_card);
        noticeText = findViewById(R.id.auction_alert);
        subscriptionButton = findViewById(R.id.subscription_button);
        auctionCard = findViewById(R.id.auction_card);
        removedNoticeText = findViewById(R.id.removed_auction_alert);
        actionCard.setVisibility(View.GONE);
        statusNotice = findViewById(R.id.alert_view);
        statusNotice.setVisibility(View.GONE);

        chatButton = findViewById(R.id.chat_button);
        contactCard = findViewById(R.id.contact_card);
        userCard = findViewById(R.id.user_card);
        reportCard = findViewById(R.id.report_card);

        contentScroll = findViewById(R.id.scrollView);

        imageViewPager = findViewById(R.id.viewPager);
        nextButtonLayout = findViewById(R.id.ll_next_btn_lay);
        prevButtonLayout = findViewById(R.id.ll_prev_btn_lay);
        noImageView = findViewById(R.id.no_image_view);
        userNameText = findViewById(R.id.name);
        avatarImage = findViewById(R.id.avatar_image);
        levelBadge = findViewById(R.id.badge_icon);
        similarTitleText = findViewById(R.id.related_recycler_title);
        relatedContainer = findViewById(R.id.related_item_container);
        extraContainer = findViewById(R.id.extra_container);
        similarTitleText.setVisibility(View.GONE);
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_bookmark) {
            // Handle bookmark icon press
            toggleBookmark();
            return true;
        }else if (id == R.id.action_share) {
            // Builds the same share text and link as the share card, from apiUrl with "/api"
            // removed and the current title.
            String url = apiUrl.replace("/api","");
            String shareSubject = titleText.getText().toString() + " در بازار نمونه : ";
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject + " \n " + url);
            startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری آدرس با"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing focus on pause and again on resume keeps no field focused when the screen is
        // left or returned to.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        super.onPause();
    }

    /**
     * getRequestQueue creates the queue on first use, so the post, report and bookmark requests
     * all share one queue per activity.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts Volley's dispatcher threads, so requests still waiting in the
        // queue are not processed after the activity is destroyed.
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * fetchPost requests the post by the current postId with a GET and shows the loading state
     * first. For a "success" response with data.err "no", it binds the post and then appends the
     * category-related cards. Related auction cards are added after them only when the post itself
     * is an auction. An err value other than "no" shows the unpublished message with the back
     * label. A parse error or network failure shows the retry label, which the retry listener
     * checks.
     */
    private void fetchPost() {

        RequestQueue queue = getRequestQueue();
        // apiUrl is stored before the request so the share handlers can build the link even while
        // the response is pending.
        apiUrl = getResources().getString(R.string.communication_link)+"/api/agahi/"+postId;
        showLoading();

        Response.Listener<String> listener = new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")){
                        if(jsonObject.getJSONObject("data").getString("err").contentEquals("no")){
                            String postType = jsonObject.getJSONObject("data").getJSONObject("agahi").getString("agahi_type");
                            String userId = jsonObject.getJSONObject("data").getJSONObject("agahi").getString("agahi_user");
                            bindPostData(jsonObject.getJSONObject("data").getJSONObject("agahi"));
                            // related_by_cat is read with getJSONArray, so a missing key throws
                            // JSONException. That is reported through the retry error, although
                            // the post itself has already been bound.
                            if(jsonObject.getJSONObject("data").getJSONObject("agahi").getJSONArray("related_by_cat").length() > 0){
                                parseRelatedPosts(jsonObject.getJSONObject("data").getJSONObject("agahi").getJSONArray("related_by_cat"),
                                        "آگهی های مشابه بر اساس دسته بندی",false);
                            }
                            // Auction-related cards go into the same container after the category
                            // cards, and only when this post is an auction.
                            if(jsonObject.getJSONObject("data").getJSONObject("agahi").getJSONArray("related_by_auction").length() > 0 && postType.contentEquals("مزایده")){
                                parseRelatedPosts(jsonObject.getJSONObject("data").getJSONObject("agahi").getJSONArray("related_by_auction"),
                                        "مزایدات مرتبط",true);
                            }
                        }else{
                            Log.e("Post_detail", "onResponse: " + response);
                            errorText.setText("آگهی مورد نظر از حالت انتشار عمومی خارج شده است.");
                            retryButton.setText("بازگشت");
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Post_detail", "onResponse: ",e);
                    errorText.setText("خطایی رخ داده است، دوباره امتحان کنید.");
                    retryButton.setText("تلاش مجدد");
                    errorLayout.setVisibility(View.VISIBLE);
                }

                // The loading bar is hidden after every parsed or failed response, whichever
                // branch ran above.
                loadingBar.setVisibility(View.GONE);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Post_detail", "onErrorResponse: ", error);
                errorText.setText("خطایی رخ داده است، دوباره امتحان کنید.");
                retryButton.setText("تلاش مجدد");
                errorLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, apiUrl, listener, errorListener){
            @Override
            public Map getHeaders(){
                Map<String,String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * fetchReportItems POSTs to the report-items endpoint with only the token header and no body
     * parameters. A "success" response replaces reportItems with its data array. A non-success
     * answer, parse failure or network error is only logged, so the report sheet keeps the
     * previous, initially empty, array.
     */
    private void fetchReportItems() {

        RequestQueue queue = getRequestQueue();
        String url = getResources().getString(R.string.communication_link)+"/api/report_items/";

        Response.Listener<String> listener = new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("response").contentEquals("success")){
                        reportItems = jsonObject.getJSONArray("data");
                    }
                } catch (JSONException e) {
                    Log.e("Post_detail", "onResponse: ",e);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Post_detail", "onErrorResponse: ", error);
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener){
            @Override
            public Map getHeaders(){
                Map<String,String> headers = new HashMap<>();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.volley_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

}
