/*
 * Runs a two-panel screen where the user picks one field activity by radio button and any number
 * of categories by checkbox, then posts the choices to the server. Startup chains three POST
 * requests, each sent from the previous one's success listener: saved choices, then the
 * field-activity tree, then the category list. The category list is stored in Realm and read back
 * to build expandable groups. Shared fields carry state between steps: the first reply sets
 * fieldActivityId and savedCategoryIds, which decide what starts checked, and selectedCategoryIds
 * gathers checkbox changes for submit.
 */
package com.zalromex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.ui.BaseRealmRecord;

import session.SessionManager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User_activity extends AppCompatActivity {


	//platform
	private Button backButton, submitButton, retryButton;
	/**
	 * Shown by showLoading while the first request runs; each of the four show methods makes
	 * exactly one of progressBar, errorLayout, categoriesScroll and questionsScroll visible.
	 */
	private ProgressBar progressBar;
	/**
	 * categoriesScroll is the first panel (field activities) and questionsScroll the second
	 * (categories); both names stand as they are.
	 */
	private ScrollView categoriesScroll, questionsScroll;
	private LinearLayout categoriesContainer, questionsContainer, errorLayout;
	//func
	private Realm realm;
	/**
	 * Created lazily by getRequestQueue and shared by all four requests, so onDestroy can cancel
	 * every pending one in a single place.
	 */
	private RequestQueue requestQueue;
	//data
	private SessionManager userSession;
	/**
	 * savedCategories holds the raw db_cats text from the first reply; machineryFlag is set to "1"
	 * or "0" on submit and sent as the machinery parameter.
	 */
	private String savedCategories, machineryFlag;
	/**
	 * Raw lists holding Integer ids or RadioButton views; radioButtons gathers every
	 * field-activity radio across all groups so one listener can clear an earlier choice in a
	 * different group.
	 */
	private ArrayList savedCategoryIds = new ArrayList(),
			selectedCategoryIds = new ArrayList(), radioButtons = new ArrayList();
	/**
	 * Stays 0 until the first reply carries a non-null db_field_activity_id or the user checks a
	 * radio; sent as field_activity.
	 */
	private int fieldActivityId = 0;
	/**
	 * Title of the currently checked radio; radio listeners match on it to find and uncheck the
	 * previous choice.
	 */
	private String fieldActivityTitle = "";


	//on back pressed
	@Override
	public void onBackPressed() {

		// While the category panel is showing, back returns to the field-activity panel instead of
		// leaving the screen.
		if (questionsScroll.getVisibility() == View.VISIBLE){

			showCategoriesPanel();

		} else {

			super.onBackPressed();
		}
	}

	//on create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_activity);

		//rtl!
		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

		//data
		userSession = new SessionManager(this);
		// Any extras at all mark the registration step; their contents are never read.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){

			userSession.setRegisterStep("user activity");
		}


		//start
		initViews();
		// initViews must run first, because loadUserActivity calls showLoading, which uses the
		// views it finds.
		loadUserActivity();
	}

	@Override
	protected void onDestroy() {

		if (requestQueue != null){

			// A filter that accepts every request cancels all pending ones; Volley does not
			// deliver responses for cancelled requests, so no callback touches views after
			// destroy.
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.stop();
		}

		if (realm != null){

			// Realm is opened lazily by several methods and closed only here; setting it to null
			// lets a later lazy check open a new instance.
			realm.close();
			realm = null;
		}

		super.onDestroy();
	}

	private RequestQueue getRequestQueue(){

		// Uses the application context so the queue does not hold this activity.
		if (requestQueue == null){

			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	//get user activity data from server
	private void loadUserActivity(){

		RequestQueue requestQueue = getRequestQueue();
		// Host comes from resources; each endpoint path is appended to it.
		String url = this.getResources().getString(R.string.app_host) + "/api/user_activity/";

		showLoading();

		Request stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							JSONObject jsonObject = new JSONObject(response);

							// A reply without db_cats keeps the defaults: nothing preselected and
							// fieldActivityId 0.
							if (jsonObject.has("db_cats")){

								savedCategories = jsonObject.get("db_cats").toString();

								// org.json turns a JSON null into the text "null", so comparing
								// the string form skips a null id instead of failing in parseInt.
								if (!jsonObject.get("db_field_activity_id").toString().contentEquals("null")){

									fieldActivityId = Integer.parseInt(jsonObject.getString("db_field_activity_id"));
								}

								//first parse what we've got so far
								if (!jsonObject.isNull("db_cats")){ parseSavedCategories(savedCategories); }
							}

						} catch (JSONException e){

							Log.e("User_activity", "onResponse: ", e);

							showError();
						}

						// Runs after both a good parse and a JSON failure; if the next reply
						// builds views, showCategoriesPanel replaces the error view.
						loadFieldActivities();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e("User_activity", "onErrorResponse: ", error);

				// A network failure stops the chain here; the retry button restarts it from
				// loadUserActivity.
				showError();
			}
		}) {

			@Override
			public Map getHeaders() {
				//data
				Map map = new HashMap();
				// Each request sends the session token in the iztoken header.
				map.put("iztoken", userSession.getToken());

				return map;
			}
		};

		// Timeout comes from resources, with Volley's default retry count and backoff multiplier.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.getResources().getInteger(R.integer.volley_connection_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(stringRequest);
	}

	//get field activities list from server
	private void loadFieldActivities(){

		RequestQueue requestQueue = getRequestQueue();
		String url = this.getResources().getString(R.string.app_host) + "/api/user_field_activity/";


		Request stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							JSONArray jsonArray = new JSONArray(response);

							// An empty array shows the error view, yet the chain still continues
							// to loadCategoryList below.
							if (jsonArray.length() > 0){

								buildFieldActivityViews(jsonArray);

							} else {

								showError();
							}

						} catch (JSONException e) {

							Log.e("User_activity", "onResponse: ", e);

							showError();
						}

						//next step: load categories list to show them on ui
						loadCategoryList();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e("User_activity", "onErrorResponse: ", error);

				showError();
			}
		}) {

			@Override
			public Map getHeaders() {
				//token
				Map map = new HashMap();
				map.put("iztoken", userSession.getToken());

				return map;
			}
		};

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.getResources().getInteger(R.integer.volley_connection_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(stringRequest);
	}

	//get category list from server
	private void loadCategoryList(){

		RequestQueue requestQueue = getRequestQueue();
		String url = this.getResources().getString(R.string.app_host) + "/api/category_list/";


		Request stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							JSONObject jsonObject = new JSONObject(response);

							// Only a "success" reply is used; data is an object whose keys are
							// index strings such as "0", "1".
							if (jsonObject.getString("response").contentEquals("success")) {

								//data
								JSONObject dataJsonObject = jsonObject.getJSONObject("data");
								storeCategories(dataJsonObject);

							} else {

								// On failure the server's error_name is logged before the error
								// view is shown.
								Log.wtf("response", jsonObject.getString("error_name"));

								showError();
							}

						} catch (JSONException e) {

							Log.e("User_activity", "onResponse: ", e);

							showError();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e("User_activity", "onErrorResponse: ", error);

				showError();
			}
		}) {

			@Override
			public Map getHeaders() {
				//token
				Map map = new HashMap();
				map.put("iztoken", userSession.getToken());

				return map;
			}
		};

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.getResources().getInteger(R.integer.volley_connection_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(stringRequest);
	}

	//store categories in db/build the ui
	private void storeCategories(JSONObject dataJsonObject){

		try {

			if (realm == null){ realm = Realm.getDefaultInstance(); }

			// Records are written only while the table is empty; once any record exists, later
			// server lists are not stored and the views are built from what Realm already holds.
			RealmResults realmResults = realm.where(BaseRealmRecord.class).findAll();

			//check if data already available in db
			if (realmResults.size() == 0){

				//get count of category records
				int size = dataJsonObject.length();

				//loop to traverse over categories
				for (int p = 0; p < size; p++){

					// Keys are tried from "0" up to the key count minus one; with keys "0" and "2"
					// the count is 2, so p runs 0 and 1 and "2" is never read.
					if (dataJsonObject.has("" + p)){

						JSONObject categoryJsonObject = dataJsonObject.getJSONObject(""+p);

						//store current category in db
						realm.executeTransaction(new Realm.Transaction() {
							@Override
							public void execute(Realm realm) {

								// The record is created before its fields are parsed, and the
								// JSONException is caught inside execute, so the transaction still
								// commits the record when a field fails.
								BaseRealmRecord baseRealmRecord = realm.createObject(BaseRealmRecord.class);

								try {

									// cat_id goes to setId and cat_parent goes to setGroup, with
									// 0 for a null parent.
									baseRealmRecord.setId(Integer.valueOf(categoryJsonObject.getString("cat_id")));
									baseRealmRecord.setName(categoryJsonObject.getString("cat_name"));

									//root groups have a null 'cat_parent'
									if (!categoryJsonObject.get("cat_parent").toString().contentEquals("null")){

										// For example cat_parent "12" gives group 12; a null
										// parent gives 0, which buildCategoryViews and
										// removeRootCategoryIds treat as a root group.
										baseRealmRecord.setGroup(Integer.valueOf(categoryJsonObject.getString("cat_parent")));

									} else {

										baseRealmRecord.setGroup(0);
									}

								} catch (JSONException e) {

									Log.e("User_activity", "execute: ", e);
								}
							}
						});
					}
				}

			} else {

				Log.e("User_activity", "manage_categories_data: " + realmResults.size());
			}

			//lastly build the ui
			buildCategoryViews();

		} catch (JSONException e) {

			// A JSONException thrown outside a transaction skips buildCategoryViews, leaving the
			// category panel empty.
			Log.e("User_activity", "manage_categories_data: ", e);
		}
	}

	//build field activities ui
	private void buildFieldActivityViews(JSONArray jsonArray){

		int lenT = jsonArray.length();
		JSONObject jsonObject, jsonObject2;
		//main field
		int fieldId;
		String fieldTitle;
		//child
		JSONArray jsonArray2;
		int lenT2;

		// The caller already sends an empty array to showError, so this check only guards a direct
		// call.
		if (lenT > 0){

			try {

				for (int p = 0; p < lenT; p++){

					//main field
					jsonObject = jsonArray.getJSONObject(p);
					fieldId = Integer.parseInt(jsonObject.getString("fa_id"));
					fieldTitle = jsonObject.getString("fa_title");

					//make ui for field
					LayoutInflater inflater = LayoutInflater.from(this);
					// Each top-level field activity reuses the category item layout as a
					// collapsible header whose children start hidden.
					final View fieldView = inflater.inflate(R.layout.user_activity_category_item, null);
					final RelativeLayout valueHeaderView = fieldView.findViewById(R.id.user_activity_category_item_header);
					final ImageView arrowImageView = fieldView.findViewById(R.id.user_activity_category_item_header_arrow);
					final TextView titleTextView = fieldView.findViewById(R.id.user_activity_category_item_header_title);
					final LinearLayout infoLayout = fieldView.findViewById(R.id.user_activity_category_item_info);

					arrowImageView.setVisibility(View.VISIBLE);
					infoLayout.setVisibility(View.GONE);

					titleTextView.setText(fieldTitle);

					//set listener for group main view
					valueHeaderView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							//toggle group visibility
							if (infoLayout.getVisibility() == View.GONE) {

								arrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
								infoLayout.setVisibility(View.VISIBLE);

							} else {

								arrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down));
								infoLayout.setVisibility(View.GONE);
							}
						}
					});

					//child
					jsonArray2 = jsonObject.getJSONArray("child");
					// Each top-level entry needs a "child" array; if it is missing, the
					// JSONException stops the outer loop, yet the panel is still shown below with
					// the groups built so far.
					lenT2 = jsonArray2.length();

					if (lenT2 > 0){

						for (int s = 0; s < lenT2; s++){

							jsonObject2 = jsonArray2.getJSONObject(s);
							//child field
							final int childId = Integer.parseInt(jsonObject2.getString("fa_id"));
							final String childTitle = jsonObject2.getString("fa_title");

							//build field
							View childView = inflater.inflate(R.layout.user_activity_value, null);
							//component
							final CheckBox checkBox = childView.findViewById(R.id.user_activity_value_checkbox);
							final RadioButton radioButton = childView.findViewById(R.id.user_activity_value_radio);

							checkBox.setVisibility(View.GONE);
							radioButton.setVisibility(View.VISIBLE);

							// Radios are kept in one list across all groups, and the listener
							// below uses it to keep a single choice over the whole panel.
							radioButtons.add(radioButton);

							radioButton.setText(childTitle);

							//if this was user's priorly selected field activity
							if (childId == fieldActivityId){

								radioButton.setChecked(true);
								fieldActivityTitle = childTitle;
							}

							radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

									// Example: A is checked and the user taps B. B's listener
									// unchecks every radio titled A; that fires A's listener with
									// false, which finds A already unchecked and adds no callback.
									// Then B's id and title are stored.
									for (int i = 0; i < radioButtons.size(); i++){

										if (((RadioButton)radioButtons.get(i)).getText()
												.toString().contentEquals(fieldActivityTitle)){

											((RadioButton)radioButtons.get(i)).setChecked(false);
										}
									}

									//check change value
									if (isChecked){

										fieldActivityId = childId;
										fieldActivityTitle = childTitle;
									}
								}
							});

							//add part to layout
							infoLayout.addView(childView);
						}
					}

					//lastly add to host docker
					categoriesContainer.addView(fieldView);
				}

			} catch (JSONException e) {

				Log.e("User_activity", "manage_questions_data: ", e);
			}

			// Shown after the loop even if a JSONException stopped it partway through.
			showCategoriesPanel();
		}
	}

	//build category ui based on received categories
	private void buildCategoryViews(){

		if (realm == null){ realm = Realm.getDefaultInstance(); }

		final LayoutInflater inflater = LayoutInflater.from(this);
		// Holder view for the category list, added to the second panel at the end; its back header
		// is hidden.
		final View p1 = inflater.inflate(R.layout.user_activity_categories, null);
		final RelativeLayout containers = p1.findViewById(R.id.user_activity_categories_back);
		final LinearLayout categoriesLayout = p1.findViewById(R.id.user_activity_categories_list);

		//hide the back header of the categories view
		containers.setVisibility(View.GONE);

		//first get root groups
		final RealmResults orderMainEmailGroups = realm.where(BaseRealmRecord.class)
				.equalTo("group", 0).findAll();

		//if root groups were available
		if (orderMainEmailGroups.size() > 0){

			//get count
			int size = orderMainEmailGroups.size();

			// Loops over the root groups, the records whose group is 0, building one collapsible
			// header for each.
			for (int p = 0; p < size; p++){

				//build the views
				final View currentView = inflater.inflate(R.layout.user_activity_category_item, null);
				//all the parts of category
				final RelativeLayout valueHeaderView = currentView.findViewById(R.id.user_activity_category_item_header);
				final ImageView arrowImageView = currentView.findViewById(R.id.user_activity_category_item_header_arrow);
				final ProgressBar progressBar = currentView.findViewById(R.id.user_activity_category_item_header_progress);
				final TextView titleTextView = currentView.findViewById(R.id.user_activity_category_item_header_title);
				final LinearLayout children = currentView.findViewById(R.id.user_activity_category_item_info);

				arrowImageView.setVisibility(View.VISIBLE);
				children.setVisibility(View.GONE);

				//insert the name
				titleTextView.setText(((BaseRealmRecord)orderMainEmailGroups.get(p)).getName());

				//lastly add this group header to views
				categoriesLayout.addView(currentView);

				//on tap listener, to load child records and toggle child views visibility
				final int finalP = p;
				// Children are built on the first tap of a header, when the container is still
				// empty. A group with no stored children stays empty, so its query runs again on
				// every tap. finalP picks the root record for this header.
				valueHeaderView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						//if we are clicking the group header for the first time, get its children and append them to views
						if (children.getChildCount() == 0){

							//get children
							RealmResults orderChildEmailGroups = realm.where(BaseRealmRecord.class)
									.equalTo("group", ((BaseRealmRecord)orderMainEmailGroups.get(finalP)).getId()).findAll();

							//if there are children
							if (orderChildEmailGroups.size() > 0){

								//get count of children
								int size2 = orderChildEmailGroups.size();

								// Each child record becomes a checkbox, checked when its id is in
								// savedCategoryIds.
								for (int s = 0; s < size2; s++){

									//show progressbar on first load
									if (s == 0){ progressBar.setVisibility(View.VISIBLE); }

									//make current group view
									View childView = inflater.inflate(R.layout.user_activity_value, null);
									final CheckBox checkBox = childView.findViewById(R.id.user_activity_value_checkbox);

									checkBox.setText(((BaseRealmRecord)orderChildEmailGroups.get(s)).getName());

									//if user has priorly selected this category/group
									if (savedCategoryIds.contains(((BaseRealmRecord)orderChildEmailGroups.get(s)).getId())){

										checkBox.setChecked(true);
									}

									//add the child view to parent views
									children.addView(childView);

									// finalS lets the listener read this child's id from the query
									// results when the box changes.
									final int finalS = s;

									checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView,
																	 boolean isChecked) {

											//get categories id
											int currentCatId = ((BaseRealmRecord)orderChildEmailGroups
													.get(finalS)).getId();

											// Checking adds the id once; the contains test keeps a
											// re-check from adding a duplicate.
											if (isChecked){

												if (!selectedCategoryIds.contains(currentCatId)){

													selectedCategoryIds.add(currentCatId);
												}

											} else {

												if (selectedCategoryIds.contains(currentCatId)){

													// Removes by index from indexOf. A plain
													// remove(currentCatId) with an int would pick the
													// remove(int index) overload and drop the wrong
													// element.
													selectedCategoryIds.remove(selectedCategoryIds
															.indexOf(currentCatId));
												}
											}
										}
									});

									//hide progressbar on last load
									if (s == orderChildEmailGroups.size() - 1){ progressBar.setVisibility(View.GONE); }
								}
							}
						}

						//toggle group visibility
						if (children.getVisibility() == View.GONE) {

							arrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up));
							children.setVisibility(View.VISIBLE);

						} else {

							arrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down));
							children.setVisibility(View.GONE);
						}
					}
				});
			}

		}

		//add categories to holder
		questionsContainer.addView(p1);
	}

	//parsed received data about previous user activities category before build the category ui
	private void parseSavedCategories(String savedCategories){

		// Each call starts a new list, dropping ids from any earlier reply.
		savedCategoryIds = new ArrayList<>();

		if (savedCategories != null && savedCategories.length() > 0){

			//if there are more than one group ids
			if (savedCategories.contains(",")){

				// Example: "4,17,23". The loop adds 4, then 17, leaving "23", which the line after
				// the loop adds. A null or empty string leaves both lists empty.
				while (savedCategories.contains(",")){

					savedCategoryIds.add(Integer.parseInt(savedCategories
							.substring(0, savedCategories.indexOf(","))));

					savedCategories = savedCategories.substring(savedCategories.indexOf(",") + 1);
				}
			}
			//in fact when there is only 1 or when the loop above terminates
			savedCategoryIds.add(Integer.parseInt(savedCategories));
			//add parsed selected ids to essential categories id array to show checked checkboxes
			selectedCategoryIds = savedCategoryIds;

			// After the assignment both fields point at the same list, so checkbox changes to
			// selectedCategoryIds also change savedCategoryIds.
			Log.e("User_activity", "make_b4_cats_better: " + selectedCategoryIds.toString());
		}
	}

	//find views
	private void initViews(){

		progressBar = findViewById(R.id.user_activity_progress);
		progressBar.setVisibility(View.GONE);

		//error
		errorLayout = findViewById(R.id.user_activity_error);
		retryButton = findViewById(R.id.user_activity_retry);
		errorLayout.setVisibility(View.GONE);

		//first panel: field activities
		categoriesScroll = findViewById(R.id.user_activity_categories);
		categoriesContainer = findViewById(R.id.user_activity_categories_container);
		// The field-activity panel starts visible and the category panel hidden; the first
		// request's showLoading then hides both until a reply arrives.
		categoriesScroll.setVisibility(View.VISIBLE);

		//second panel: categories
		backButton = findViewById(R.id.user_activity_back);
		questionsScroll = findViewById(R.id.user_activity_questions);
		questionsContainer = findViewById(R.id.user_activity_questions_container);
		questionsScroll.setVisibility(View.GONE);

		//submit
		submitButton = findViewById(R.id.user_activity_submit);

		//listeners
		setListeners();
	}

	//listeners for btns
	private void setListeners(){

		//opens the second panel
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showQuestionsPanel();
			}
		});

		//submit button
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Computed before roots are removed. Roots have group 0 and so never match in
				// hasMachineryCategory, so the order does not change the flag.
				machineryFlag = hasMachineryCategory(selectedCategoryIds) ? "1" : "0";

				//remove root groups
				selectedCategoryIds = removeRootCategoryIds(selectedCategoryIds);

				// removeRootCategoryIds changes the list in place. If no non-root id is left, a
				// toast is shown and nothing is sent.
				if (selectedCategoryIds.size() == 0){

					Toast.makeText(User_activity.this, "حداقل یکی از دسته ها را انتخاب کنید.",
							Toast.LENGTH_SHORT).show();

				} else {

					sendUserActivity();
				}
			}
		});

		//retry button
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears the field-activity views and the radio list before reloading, so the
				// rebuilt radios are not added a second time.
				categoriesContainer.removeAllViews();
				radioButtons.clear();
				loadUserActivity();
			}
		});
	}

	//check if user has machinery category
	private boolean hasMachineryCategory(ArrayList idsArray){

		// Looks up each id in Realm and compares that record's group with 258.
		if (realm == null){ realm = Realm.getDefaultInstance(); }

		boolean hasCat = false;
		RealmResults realmResults;

		// An id with no matching record is skipped. The flag is set as soon as one record's
		// getGroup() is 258.
		for (int i = 0; i < idsArray.size(); i++){

			//get one category
			realmResults = realm.where(BaseRealmRecord.class)
					.equalTo("id", (Integer)idsArray.get(i)).findAll();

			//if category is machinery
			if (realmResults.size() > 0 && ((BaseRealmRecord)realmResults.get(0)).getGroup() == 258){

				hasCat = true;

				break;
			}
		}

		return hasCat;
	}

	//remove root category ids from new categories
	private ArrayList removeRootCategoryIds(ArrayList idsArray){

		// Root ids cannot be chosen from the checkboxes, which list only children, but they may
		// come from the saved server list.
		if (realm == null){ realm = Realm.getDefaultInstance(); }

		//selectedCategoryIds
		RealmResults orderMainEmailGroups = realm.where(BaseRealmRecord.class)
				.equalTo("group", 0).findAll();

		int size = orderMainEmailGroups.size();

		for (int i = 0; i < size; i++){

			if (idsArray.contains(((BaseRealmRecord)orderMainEmailGroups.get(i)).getId())){

				// Removes by index for the same overload reason as in the checkbox listener; each
				// root id is removed at most once.
				idsArray.remove(idsArray.indexOf(((BaseRealmRecord)orderMainEmailGroups.get(i))
						.getId()));
			}
		}

		// Returns the same list it was given, after changing it.
		return idsArray;
	}

	//submit user's activity to server
	private void sendUserActivity(){

		RequestQueue requestQueue = getRequestQueue();
		String url = this.getResources().getString(R.string.app_host) + "/api/send_user_activity/";

		//progress dialog
		final ProgressDialog firebaseProgressDialog = new ProgressDialog(this);
		firebaseProgressDialog.setMessage("در حال ثبت اطلاعات ...");
		firebaseProgressDialog.setCancelable(false);
		firebaseProgressDialog.show();

		Request stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							JSONObject jsonObject = new JSONObject(response);

							// Only a "success" reply leaves this screen; any other reply or
							// failure shows a toast and keeps the user's choices.
							if (jsonObject.getString("response").contentEquals("success")) {

								Toast.makeText(User_activity.this, "زمینه های فعالیت شما با موفقیت ثبت شد.",
										Toast.LENGTH_SHORT).show();

								// finishAffinity closes this activity and those below it in the
								// task before Bnav starts, so back cannot return here.
								Intent intent = new Intent(User_activity.this, Bnav.class);

								//this prevents going backwards
								finishAffinity();

								startActivity(intent);

							} else {

								Log.wtf("response", jsonObject.getString("error_name"));

								Toast.makeText(User_activity.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.",
										Toast.LENGTH_SHORT).show();
							}

							//close progress dialog
							firebaseProgressDialog.dismiss();

						} catch (JSONException e) {

							Log.e("User_activity", "onResponse: ", e);

							Toast.makeText(User_activity.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.",
									Toast.LENGTH_SHORT).show();

							//close progress dialog
							firebaseProgressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e("User_activity", "onErrorResponse: ", error);

				Toast.makeText(User_activity.this, "مشکلی پیش آمده است، لطفا دوباره تلاش کنید.",
						Toast.LENGTH_SHORT).show();

				//close progress dialog
				firebaseProgressDialog.dismiss();
			}
		}) {

			@Override
			protected Map getParams() {

				// Example: the list [4, 17] prints as "[4, 17]" and is sent as "4, 17", with a
				// comma and a space between ids.
				String checked_ids = selectedCategoryIds.toString();
				//remove the brackets of the list's string form
				checked_ids = checked_ids.substring(1, checked_ids.length() - 1);

				//arguments
				Map map = new HashMap();
				// These flags are always "1"; only machinery, field_activity and ac_cats depend on
				// the user's choices.
				map.put("active_notification", "1");
				map.put("buyer", "1");
				map.put("seller", "1");
				map.put("machinery", machineryFlag);
				map.put("auctions", "1");
				// Sends 0 when no radio was ever checked and the server gave no saved id.
				map.put("field_activity", "" + fieldActivityId);
				map.put("ac_cats", checked_ids);

				return map;
			}

			@Override
			public Map getHeaders() {
				//token
				Map map = new HashMap();
				map.put("iztoken", userSession.getToken());

				return map;
			}
		};

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.getResources().getInteger(R.integer.volley_connection_timeout),DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(stringRequest);
	}

	/**
	 * Each of the four show methods sets all four areas, so any earlier state is fully replaced.
	 */
	private void showCategoriesPanel(){

		categoriesScroll.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		questionsScroll.setVisibility(View.GONE);
	}

	private void showQuestionsPanel(){

		questionsScroll.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		categoriesScroll.setVisibility(View.GONE);
	}

	private void showLoading(){

		progressBar.setVisibility(View.VISIBLE);
		questionsScroll.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		categoriesScroll.setVisibility(View.GONE);
	}

	private void showError(){

		errorLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		questionsScroll.setVisibility(View.GONE);
		categoriesScroll.setVisibility(View.GONE);
	}
}
