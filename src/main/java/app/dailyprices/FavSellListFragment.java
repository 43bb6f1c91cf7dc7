/*
 * Shows a paged list of sell ads that match the search text passed in the host activity's intent,
 * narrowed by a category and a state picked from a bottom sheet. onCreateView only inflates the
 * layout. Each onResume binds the views and listeners through initViews, then either reshows the
 * cached rows or calls loadPosts, loadCategories and loadStates. loadPosts builds a path-style URL
 * from the filter fields and posts it with Volley; its listener hands the JSON to parsePosts,
 * which appends to posts and updates currentPage and pageCount, and the scroll listener uses those
 * to ask for the next page. Categories are stored once in Realm and read back by
 * showSubcategories, while states live in two parallel lists read by showStates.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import session.SessionManager;
import app.ui.AuctionItem;
import app.ui.BaseRealmRecord;
import app.ui.DetailListAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalromex.Enter_phone_number;
import com.zalromex.Post_detail;
import com.zalromex.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Search screen's sell tab: the sell ads that match the search text.
 */
public class FavSellListFragment extends Fragment {

    // ==================== Константы ====================
    private static final String TAG = "FavSellListFrag";

    // ==================== UI элементы ====================
    private View rootView;
    /**
     * Stays null until initViews runs in onResume; inflation, resources and the request queue all
     * read it, so none of them may run before that.
     */
    private Context context;

    // SwipeRefresh и AppBar
    private SwipeRefreshLayout swipeRefresh;
    private AppBarLayout appBar;

    // Список и элементы загрузки
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout footerLoading;
    private TextView footerEndText;
    private LinearLayout emptyView;
    private Button retryButton;

    // Header элементы
    private TextView searchResultsLabel;
    private CardView categoryCard;
    private TextView selectedCategoryText;
    private CardView stateCard;
    private TextView selectedStateText;
    private CardView onlyAvailableCard;
    private RadioButton onlyAvailableCheck;

    // Фильтры (BottomSheet)
    private View scrollContainer;
    /**
     * Driven with raw state ints: 3 is BottomSheetBehavior.STATE_EXPANDED (opens the filter panel)
     * and 4 is STATE_COLLAPSED (closes it after a pick).
     */
    private BottomSheetBehavior bottomSheet;
    private LinearLayout filterContainer;
    private TextView filterTitle;
    private ImageView backButton;

    // Кнопка "Наверх"
    private FloatingActionButton scrollTopFab;

    // ==================== Данные ====================
    private ArrayList posts = new ArrayList();
    /**
     * Built by parsePosts when page 1 arrives, around the same posts list object, so later pages
     * only need posts.add plus notifyDataSetChanged.
     */
    private DetailListAdapter adapter;
    /**
     * A ListView position that counts the header row, taken in onPause and passed back to
     * setSelection in onResume.
     */
    private int scrollPosition;

    // Пагинация
    private boolean canLoadMore = false;
    /**
     * Together with canLoadMore (the gate that stops a second next-page request while one is in
     * flight), these hold the server's paging state; 0 means nothing loaded yet, and a next-page
     * request asks for currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Paging stops once currentPage reaches this count taken from number_of_pages.
     */
    private int pageCount = 0;

    // Фильтры
    private int categoryId = 0;
    /**
     * 0 means no filter for both ids: loadPosts adds the izcat or izstate segment only for values
     * above 0.
     */
    private int stateId = 0;
    private ArrayList categoryIds = new ArrayList();
    private ArrayList categoryNames = new ArrayList();
    /**
     * Filled as a pair by loadStates, so index i of stateNames names the id at index i of
     * stateIds; index 0 is always the all-states entry with id 0.
     */
    private ArrayList stateNames = new ArrayList();
    private ArrayList stateIds = new ArrayList();
    /**
     * The category ids drilled into, root first; showSubcategories(0) resets it to [0] and the
     * back button pops from its end.
     */
    private ArrayList categoryStack = new ArrayList();
    /**
     * Taken from the intent extra "text" and added to the URL only when longer than one character.
     */
    private String searchText = "";
    private boolean onlyAvailable = false;

    // Сервисы
    private SessionManager sessionManager;
    /**
     * Supplies the hash header and device id that loadStates sends in place of the session token.
     */
    private Enter_phone_number deviceInfo = new Enter_phone_number();
    /**
     * Opened lazily by saveCategories and showSubcategories, and closed in onDestroy.
     */
    private Realm realm;
    private RequestQueue requestQueue;
    /**
     * Kept as fields because initViews looks up header and footer children through them, including
     * on resumes where no new header is inflated.
     */
    private View headerView;
    private View footerView;

    /**
     * Creates the queue on first use; onDestroy stops it and sets it back to null, so a later call
     * builds a fresh one.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.context);
        }
        return requestQueue;
    }

    // ==================== Жизненный цикл ====================

    /**
     * Сохраняет позицию прокрутки списка
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved here so onResume can scroll back to the same row when it reshows the cached list.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    /**
     * Инициализирует экран и восстанавливает список либо загружает данные
     */
    @Override
    public void onResume() {
        super.onResume();

        // Получаем текст поиска из Intent
        if (getActivity().getIntent().getExtras() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            searchText = bundle.getString("text");
        }

        // Инициализация UI
        initViews(rootView);

        // Если данные уже загружены - восстанавливаем, иначе загружаем
        if (posts.size() > 0) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(ListView.VISIBLE);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            // Restores the position captured in onPause.
            listView.setSelection(scrollPosition);
        } else {
            // Загружаем данные с сервера
            loadPosts(true, false, categoryId, stateId, searchText, onlyAvailable);
            loadCategories();
            loadStates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping the queue halts dispatch, so pending requests no longer run.
            requestQueue.stop();
            requestQueue = null;
        }
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Создание View фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_main, container, false);
        return rootView;
    }

    // ==================== Загрузка данных с сервера ====================

    /**
     * Загрузка избранных объявлений с сервера
     *
     * @param isRefresh   флаг обновления списка
     * @param isLoadMore  флаг загрузки следующей страницы
     * @param categoryId  ID категории
     * @param stateId     ID штата
     * @param searchText  текст поиска
     * @param onlyAvailable флаг "только доступные"
     */
    private void loadPosts(final boolean isRefresh, final boolean isLoadMore,
                           int categoryId, int stateId, String searchText, boolean onlyAvailable) {
        // All calls share the fragment's request queue. A refresh cancels the earlier list
        // requests, so a slower response can't arrive after a newer one.
        RequestQueue queue = getRequestQueue();
        // Filters become path segments. Example: categoryId 12, stateId 3, text "nut" and
        // onlyAvailable true give base +
        // "/api/agahi_list/izlist-true/iztype-1/izcat-12/izstate-3/izsearch-nut/izponly-1".
        String url = this.getResources().getString(R.string.iran_server_link)
                + "/api/agahi_list/izlist-true";

        // Тип объявлений
        url += "/iztype-1";

        // Добавляем фильтр по категории
        if (categoryId > 0) {
            url += "/izcat-" + categoryId;
        }

        // Добавляем фильтр по штату
        if (stateId > 0) {
            url += "/izstate-" + stateId;
        }

        // Добавляем поисковый запрос
        if (searchText.length() > 1) {
            // Encoded as UTF-8 form data, so a space becomes "+"; if encoding throws, the search
            // segment is left out and the request goes on without it.
            try {
                url += "/izsearch-" + URLEncoder.encode(searchText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Добавляем фильтр "только доступные"
        if (onlyAvailable) {
            url += "/izponly-" + 1;
        }

        // Пагинация
        if (isLoadMore) {
            // Blocks the scroll listener from firing again until a response sets canLoadMore back.
            // Example: with page 2 loaded, the segment is "/izpage-3".
            canLoadMore = false;
            footerEndText.setVisibility(View.GONE);
            footerLoading.setVisibility(View.VISIBLE);
            url += "/izpage-" + (currentPage + 1);
        }

        // Обновление списка
        if (isRefresh) {
            // Zeroing both counters keeps onScroll from requesting more pages until the first
            // response sets real values; no page segment is added on a refresh.
            queue.cancelAll(this);
            posts.clear();
            currentPage = 0;
            pageCount = 0;
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        // Создаем запрос
        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // StringRequest delivers the body as a String, so the cast holds.
                handleResponse((String) response);
            }

            /**
             * Обработка ответа сервера
             */
            private void handleResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Rows are read from data.ready_list_agahi, the same path parsePosts reads.
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONArray postsArray = jsonResponse.getJSONObject("data")
                                .getJSONArray("ready_list_agahi");
                        // Only a non-empty page enables more loading. An empty first page clears
                        // the list and shows it with its header (the filters) and no rows. An
                        // empty later page only hides the footer spinner.
                        if (postsArray.length() > 0) {
                            parsePosts(jsonResponse);
                            canLoadMore = true;
                        } else if (isLoadMore) {
                            footerLoading.setVisibility(View.GONE);
                        } else {
                            posts.clear();
                            currentPage = 0;
                            pageCount = 0;
                            parsePosts(jsonResponse);
                        }
                    } else if (!jsonResponse.getString("error_name").contentEquals("no_user_activity")) {
                        Log.e(TAG, "onResponse: " + jsonResponse.getString("error_name"));
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        hideLoading();
                    }
                    // Reached by every branch that did not throw, so the spinner always goes away
                    // once JSON parsing succeeds.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    progressBar.setVisibility(View.GONE);
                    // Lets a failed next page be tried again from the scroll listener.
                    if (isLoadMore) {
                        canLoadMore = true;
                        footerLoading.setVisibility(View.INVISIBLE);
                    }
                    if (posts.size() == 0 && !isLoadMore) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                progressBar.setVisibility(View.GONE);
                // Same rule as the parse-error path. A failed next page keeps the current rows and
                // shows no empty view. INVISIBLE, not GONE: a relayout would call onScroll and
                // retry at once, again and again while the error lasts.
                if (isLoadMore) {
                    canLoadMore = true;
                    footerLoading.setVisibility(View.INVISIBLE);
                }
                if (posts.size() == 0 && !isLoadMore) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        final String finalUrl = url;
        StringRequest request = new StringRequest(
                Request.Method.POST, finalUrl, responseListener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                // Every list request carries the session token in the iztoken header.
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        // Timeout in milliseconds comes from an integer resource; retry count and backoff
        // multiplier are the library defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                this.context.getResources().getInteger(R.integer.max_download_time), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is what queue.cancelAll(this) matches on a refresh; the category and state
        // requests carry no tag, so a refresh never cancels them.
        request.setTag(this);
        queue.add(request);
    }

    /**
     * Загрузка списка категорий с сервера
     */
    private void loadCategories() {
        // Fetches the category tree for the filter panel; on success saveCategories writes it to
        // Realm.
        RequestQueue queue = getRequestQueue();
        String url = this.getResources().getString(R.string.iran_server_link)
                + "/api/category_list/";

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseCategories((String) response);
            }

            private void parseCategories(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getString("response").contentEquals("success")) {
                        JSONObject categoriesData = jsonResponse.getJSONObject("data");
                        saveCategories(categoriesData);
                    } else {
                        Log.e("response", jsonResponse.getString("error_name"));
                        // showError hides the list too, so a failed category fetch also hides rows
                        // that have already loaded.
                        showError();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    showError();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                showError();
            }
        };

        final String finalUrl = url;
        StringRequest request = new StringRequest(
                Request.Method.POST, finalUrl, responseListener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("iztoken", sessionManager.getToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                this.context.getResources().getInteger(R.integer.max_download_time), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sent untagged, so a list refresh leaves it running.
        queue.add(request);
    }

    /**
     * Загрузка списка штатов с сервера
     */
    private void loadStates() {
        RequestQueue queue = getRequestQueue();
        // Unlike the other two requests, this one sends the device hash header and a form body
        // instead of the session token.
        String url = this.getResources().getString(R.string.iran_server_link)
                + "/api/states/";

        Response.Listener responseListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseStates((String) response);
            }

            private void parseStates(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // The "response" field is not checked here; a body without a data array falls
                    // into the JSONException branch.
                    JSONArray statesArray = jsonResponse.getJSONArray("data");
                    stateIds.clear();
                    stateNames.clear();
                    // The all-states entry goes first with id 0, so picking it clears the state
                    // filter.
                    stateNames.add("همه استان ها");
                    stateIds.add(0);
                    int count = statesArray.length();
                    for (int i = 0; i < count; i++) {
                        stateNames.add(statesArray.getJSONObject(i).getString("state_name"));
                        // state_id arrives as a string and is parsed to an int.
                        stateIds.add(Integer.valueOf(statesArray.getJSONObject(i).getString("state_id")));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: ", e);
                    showError();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: ", error);
                showError();
            }
        };

        final String finalUrl = url;
        StringRequest request = new StringRequest(
                Request.Method.POST, finalUrl, responseListener, errorListener) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("hash", deviceInfo.getHash(context));
                return headers;
            }

            @Override
            protected Map getParams() {
                // Volley form-encodes these pairs as the POST body.
                Map params = new HashMap();
                params.put("package_name", context.getPackageName());
                params.put("device_id", deviceInfo.getDeviceId(context));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                this.context.getResources().getInteger(R.integer.max_download_time), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // ==================== Сохранение и обработка данных ====================

    /**
     * Сохранение категорий в Realm
     */
    private void saveCategories(JSONObject categoriesData) {
        try {
            if (realm == null || realm.isClosed())
                realm = Realm.getDefaultInstance();
            // Categories are written only while the table is empty, so once stored they are not
            // refreshed from later responses.
            if (realm.where(BaseRealmRecord.class).findAll().size() == 0) {
                // The data object is keyed by index strings; only keys "0" to length−1 are read.
                // Example: keys "0", "1" and "5" give length 3, so "0" and "1" are stored and "5"
                // is not read.
                int count = categoriesData.length();
                for (int i = 0; i < count; i++) {
                    if (categoriesData.has("" + i)) {
                        final JSONObject category = categoriesData.getJSONObject("" + i);
                        // Each category is written and committed in its own transaction.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realmInstance) {
                                BaseRealmRecord record = realmInstance.createObject(BaseRealmRecord.class);
                                try {
                                    record.setId(Integer.valueOf(category.getString("cat_id")));
                                    record.setName(category.getString("cat_name"));
                                    // A JSON null parent prints as "null" and is stored as group
                                    // 0; showSubcategories(0) lists those records as the top
                                    // level.
                                    if (!category.get("cat_parent").toString().contentEquals("null")) {
                                        record.setGroup(Integer.valueOf(category.getString("cat_parent")));
                                    } else {
                                        record.setGroup(0);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "execute: ", e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "manage_categories_data: ", e);
        }
    }

    /**
     * Парсинг JSON ответа и добавление объявлений в список
     */
    private void parsePosts(JSONObject response) {
        try {
            // The server's page number and page total drive the onScroll paging checks and the
            // adapter choice below.
            currentPage = response.getJSONObject("data").getInt("current_page_list");
            pageCount = response.getJSONObject("data").getInt("number_of_pages");
            JSONArray postsArray = response.getJSONObject("data").getJSONArray("ready_list_agahi");
            int count = postsArray.length();
            for (int i = 0; i < count; i++) {
                int id = Integer.parseInt(postsArray.getJSONObject(i).getString("agahi_id"));
                String type = postsArray.getJSONObject(i).getString("agahi_type");
                String status = postsArray.getJSONObject(i).getString("agahi_status_name");
                String title = postsArray.getJSONObject(i).getString("agahi_title_ready");
                String priceValue = postsArray.getJSONObject(i).getString("agahi_price_value");
                String priceUnit = postsArray.getJSONObject(i).getString("agahi_price_unit");
                // Value and unit are joined only when the value is longer than one character and
                // not "null". Example: "250" with its unit gives "250 unit "; a value of "5"
                // leaves the unit alone.
                if (priceValue.length() > 1 && !priceValue.contentEquals("null")) {
                    priceUnit = priceValue + " " + priceUnit + " ";
                }
                String category = postsArray.getJSONObject(i).getString("agahi_cat");
                String weight = postsArray.getJSONObject(i).getString("agahi_weight");
                String weightUnit = postsArray.getJSONObject(i).getString("agahi_weight_unit");
                // Weight text is joined with its unit unless the weight is "-" or "null", or the
                // unit equals the one excluded string; otherwise it becomes empty.
                if (!weight.contentEquals("-") && !weightUnit.contentEquals("نامحدود") && !weight.contentEquals("null")) {
                    weight = weight + " " + weightUnit + " ";
                } else {
                    weight = "";
                }
                String city = postsArray.getJSONObject(i).getString("agahi_state");
                String cityName = postsArray.getJSONObject(i).getString("agahi_city");
                String date = postsArray.getJSONObject(i).getString("agahi_date_publish");
                String image = postsArray.getJSONObject(i).getString("img_agahi");
                boolean canBid = false;
                if (!postsArray.getJSONObject(i).get("agahi_mark_expire").toString().contentEquals("null")) {
                    long expireTime = Long.parseLong(postsArray.getJSONObject(i).get("agahi_mark_expire").toString());
                    // The expiry mark is in seconds, so the clock is divided by 1000 before
                    // comparing. Example: mark 1000 with the clock at 999 seconds makes canBid
                    // true.
                    if (expireTime >= System.currentTimeMillis() / 1000L) {
                        canBid = true;
                    }
                }
                posts.add(new AuctionItem(id, type, status, title, priceUnit,
                        category, weight, "", "", city, cityName, date, image, canBid));
            }
        } catch (JSONException e) {
            Log.wtf("Main_list -> manage_data try catch", e.getMessage());
        }
        // Page 1 gets a new adapter attached to the list; later pages only notify the existing
        // adapter that posts grew.
        if (currentPage == 1) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(ListView.VISIBLE);
            adapter = new DetailListAdapter(this.context, posts);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    // ==================== Фильтры ====================

    /**
     * Отображение подкатегорий
     */
    private void showSubcategories(int parentId) {
        if (realm == null || realm.isClosed())
            realm = Realm.getDefaultInstance();
        // Children are the records whose group equals parentId; group 0 holds the top level.
        RealmResults<BaseRealmRecord> results = realm.where(BaseRealmRecord.class).equalTo("group", parentId).findAll();
        // The title is set only for the root. The back button compares against this exact text to
        // tell category mode from state mode.
        if (parentId == 0) {
            filterTitle.setText("لیست دسته بندی ها");
        }
        // With no children the panel is left as it was, rows and stack included.
        if (results.size() > 0) {
            scrollContainer.setScrollY(0);
            filterContainer.removeAllViews();
            if (parentId == 0) {
                categoryStack.clear();
                categoryStack.add(0);
            }
            // The all-categories row carries id 0 and no arrow, so picking it clears the category
            // filter.
            addCategoryRow("همه دسته ها", 0, false);
            RealmResults<BaseRealmRecord> parentCategory = realm.where(BaseRealmRecord.class).equalTo("id", parentId).findAll();
            // When a record with parentId exists, a row for that parent comes next, so the parent
            // itself can be chosen instead of one of its children.
            if (parentCategory.size() > 0) {
                addCategoryRow(parentCategory.get(0).getName(), parentCategory.get(0).getId(), false);
                Log.e(TAG, "provide_cats_list: " + parentCategory.get(0).getName());
            }
            int count = results.size();
            for (int i = 0; i < count; i++) {
                // A child that has its own children gets an arrow and drills down when tapped; the
                // others are leaves that apply the filter.
                if (realm.where(BaseRealmRecord.class).equalTo("group", results.get(i).getId()).findAll().size() > 0) {
                    addCategoryRow(results.get(i).getName(), results.get(i).getId(), true);
                } else {
                    addCategoryRow(results.get(i).getName(), results.get(i).getId(), false);
                }
            }
        }
    }

    /**
     * Отображение списка штатов
     */
    private void showStates(int parentId) {
        // Emptying the stack and changing the title both make the back button close the sheet
        // instead of stepping up a category level. parentId is not read.
        categoryStack.clear();
        filterContainer.removeAllViews();
        scrollContainer.setScrollY(0);
        filterTitle.setText("لیست استان ها");
        int count = stateIds.size();
        for (int i = 0; i < count; i++) {
            addStateRow((String) stateNames.get(i), (Integer) stateIds.get(i));
        }
    }

    // ==================== UI методы ====================

    /**
     * Скрыть индикатор загрузки и список
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Показать ошибку
     */
    private void showError() {
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Добавить строку категории в список фильтров
     */
    private void addCategoryRow(final String name, final int categoryId, final boolean hasChildren) {
        // Inflated with no parent, then added to the filter container below.
        View categoryRow = LayoutInflater.from(this.context).inflate(R.layout.category_row, null);
        RelativeLayout layout = categoryRow.findViewById(R.id.category_row_root);
        TextView nameView = categoryRow.findViewById(R.id.category_row_text);
        ImageView arrowView = categoryRow.findViewById(R.id.category_row_arrow);
        nameView.setText(name);
        if (!hasChildren) {
            // INVISIBLE keeps the arrow's space, so every row's text stays aligned.
            arrowView.setVisibility(View.INVISIBLE);
        }
        this.filterContainer.addView(categoryRow);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drilling down pushes the id only when it is not already on the stack, so tapping
                // the parent row again adds no duplicate.
                if (hasChildren) {
                    showSubcategories(categoryId);
                    if (!categoryStack.contains(categoryId)) {
                        categoryStack.add(categoryId);
                    }
                } else {
                    // A leaf sets the filter, collapses the sheet and reloads from page 1.
                    FavSellListFragment.this.categoryId = categoryId;
                    selectedCategoryText.setText(name);
                    bottomSheet.setState(4);
                    loadPosts(true, false, FavSellListFragment.this.categoryId, stateId, searchText, onlyAvailable);
                }
            }
        });
    }

    /**
     * Добавить строку штата в список фильтров
     */
    private void addStateRow(final String name, final int stateId) {
        View stateRow = LayoutInflater.from(this.context).inflate(R.layout.category_row, null);
        RelativeLayout layout = stateRow.findViewById(R.id.category_row_root);
        TextView nameView = stateRow.findViewById(R.id.category_row_text);
        ImageView arrowView = stateRow.findViewById(R.id.category_row_arrow);
        nameView.setText(name);
        arrowView.setVisibility(View.INVISIBLE);
        this.filterContainer.addView(stateRow);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as a category leaf: store the id, show the name, collapse the sheet
                // and reload from page 1.
                FavSellListFragment.this.stateId = stateId;
                selectedStateText.setText(name);
                bottomSheet.setState(4);
                loadPosts(true, false, categoryId, FavSellListFragment.this.stateId, searchText, onlyAvailable);
            }
        });
    }

    // ==================== Инициализация ====================

    /**
     * Инициализация UI элементов и обработчиков
     */
    private void initViews(View view) {
        // A new SessionManager is made on each call; the request headers read the token from it.
        this.context = this.getContext();
        this.sessionManager = new SessionManager(this.context);

        // Настройка SwipeRefreshLayout
        swipeRefresh = view.findViewById(R.id.fragment_main_swipe_refresh);
        // This tab turns off pull-to-refresh and hides the app bar; reloads come from the filters
        // and the retry button.
        swipeRefresh.setEnabled(false);

        // AppBar
        appBar = view.findViewById(R.id.id_fragment_main_appbar);
        appBar.setVisibility(View.GONE);

        // ListView
        listView = view.findViewById(R.id.fragment_main_recycler_view);
        listView.setDivider(null);

        // Progress bar
        progressBar = view.findViewById(R.id.post_progress_bar);

        // FAB "Наверх"
        scrollTopFab = view.findViewById(R.id.post_list_scroll_top);
        scrollTopFab.setVisibility(View.GONE);

        // Инфляция Header и Footer
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // On later resumes the list already has its header and footer, so nothing is inflated and
        // the fields still point at the attached views.
        if (this.listView.getHeaderViewsCount() == 0) {
            headerView = inflater.inflate(R.layout.search_price_header_fav, null);
        }
        if (this.listView.getFooterViewsCount() == 0) {
            footerView = inflater.inflate(R.layout.post_list_footer, null);
        }

        // Заголовок результатов
        searchResultsLabel = headerView.findViewById(R.id.id_search_price_results);
        searchResultsLabel.setText("نتایج جستجو آگهی‌های فروش");

        categoryCard = headerView.findViewById(R.id.id_search_price_radio_category_list);
        selectedCategoryText = headerView.findViewById(R.id.id_search_price_radio_category_detail);
        stateCard = headerView.findViewById(R.id.id_search_price_radio_location_list);
        selectedStateText = headerView.findViewById(R.id.id_search_price_radio_location_detail);
        onlyAvailableCard = headerView.findViewById(R.id.id_search_price_radio_only_available_list);
        onlyAvailableCheck = headerView.findViewById(R.id.id_search_price_radio_only_available_detail);
        CardView onlyAvailableContainer = headerView.findViewById(R.id.id_search_price_radio_only_available_container);
        // The only-available card is inside this container, so its toggle is hidden on this tab.
        onlyAvailableContainer.setVisibility(View.GONE);

        // Footer
        footerLoading = footerView.findViewById(R.id.id_footer_progress_container);
        footerEndText = footerView.findViewById(R.id.id_footer_end_text);

        // Добавляем Header и Footer в ListView
        if (this.listView.getHeaderViewsCount() == 0) {
            this.listView.addHeaderView(headerView);
        }
        if (this.listView.getFooterViewsCount() == 0) {
            // isSelectable false keeps the footer from taking item clicks.
            this.listView.addFooterView(footerView, null, false);
        }

        // Empty view
        emptyView = view.findViewById(R.id.list_empty_view);
        retryButton = view.findViewById(R.id.post_list_retry_button);
        emptyView.setVisibility(View.GONE);

        // BottomSheet для фильтров
        scrollContainer = view.findViewById(R.id.post_list_bottom_sheet_scroll_container);
        // The behavior is read from the scroll container, so that view's layout params must
        // declare a BottomSheetBehavior.
        bottomSheet = BottomSheetBehavior.from(scrollContainer);
        filterContainer = view.findViewById(R.id.category_bottom_sheet_linear_layout_container);
        filterTitle = view.findViewById(R.id.category_bottom_sheet_title);
        backButton = view.findViewById(R.id.category_bottom_sheet_back);
        backButton.setVisibility(View.VISIBLE);

        // Привязываем обработчики событий
        bindListeners();
    }

    /**
     * Привязка обработчиков событий к UI элементам
     */
    private void bindListeners() {
        // Прокрутка списка (пагинация)
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts include the header and footer. Example: first 5 and visible 6 give 11;
                // with 20 posts (22 items) the next page is requested once 11 reaches 13 or more.
                int lastVisible = firstVisibleItem + visibleItemCount;

                // Загрузка следующей страницы
                if (lastVisible >= totalItemCount - 9 && canLoadMore && currentPage < pageCount) {
                    canLoadMore = false;
                    footerEndText.setVisibility(View.GONE);
                    footerLoading.setVisibility(View.VISIBLE);
                    loadPosts(false, true, categoryId, stateId, searchText, onlyAvailable);
                }

                // Все страницы загружены - показываем конец списка
                if (currentPage == pageCount) {
                    footerEndText.setVisibility(View.VISIBLE);
                    footerLoading.setVisibility(View.GONE);
                }

                // Управление видимостью FAB "Наверх"
                if (lastVisible != totalItemCount && lastVisible > 10) {
                    scrollTopFab.setVisibility(View.VISIBLE);
                } else {
                    scrollTopFab.setVisibility(View.GONE);
                }
            }
        });

        // Клик по элементу списка
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // ListView positions include the header row, so the header count is subtracted to
                // index posts.
                int actualPosition = position - listView.getHeaderViewsCount();
                // Клик по заголовку списка не относится к объявлению
                if (actualPosition < 0 || actualPosition >= posts.size()) {
                    return;
                }
                AuctionItem item = (AuctionItem) posts.get(actualPosition);
                Intent intent = new Intent(getActivity(), Post_detail.class);
                // The detail screen gets the ad id as a string extra.
                intent.putExtra("post_id", "" + item.getId());
                startActivity(intent);
            }
        });

        // Клик по карточке категорий
        categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3 expands the sheet, and the category list restarts at the root.
                bottomSheet.setState(3);
                showSubcategories(0);
            }
        });

        // Клик по карточке штатов
        stateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.setState(3);
                showStates(0);
            }
        });

        // Кнопка возврата в фильтрах
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In category mode below the root, the current level is popped and its parent is
                // shown. Example: stack [0, 7, 15] becomes [0, 7] and the children of 7 are
                // listed.
                if (categoryStack.size() > 1 && filterTitle.getText().toString().contentEquals("لیست دسته بندی ها")) {
                    categoryStack.remove(categoryStack.size() - 1);
                    showSubcategories((Integer) categoryStack.get(categoryStack.size() - 1));
                } else {
                    bottomSheet.setState(4);
                }
            }
        });

        // Кнопка повтора загрузки
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the first page with the current filters.
                loadPosts(true, false, categoryId, stateId, searchText, onlyAvailable);
            }
        });

        // FAB "Наверх"
        scrollTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(0);
            }
        });

        // Переключатель "только доступные"
        onlyAvailableCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked;
                // Flips the radio button by hand, since a RadioButton cannot uncheck itself, then
                // reloads from page 1 with the new flag.
                if (onlyAvailableCheck.isChecked()) {
                    isChecked = false;
                    onlyAvailableCheck.setChecked(false);
                } else {
                    isChecked = true;
                    onlyAvailableCheck.setChecked(true);
                }
                onlyAvailable = isChecked;
                loadPosts(true, false, categoryId, stateId, searchText, onlyAvailable);
            }
        });
    }
}
