/*
 * Shows a bottom sheet where the user ticks one or more report reasons, writes a description and
 * submits a report about one item to the server. The reason list arrives as a JSON array through
 * the constructor and is also stored in the fragment arguments, which onCreate reads back.
 * onCreateView inflates the layout and initViews builds one checkbox per reason. Checkbox
 * listeners keep checkedItems in step, the submit button checks the text and the selection, and
 * sendReport posts everything through a Volley queue that onDestroy stops.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalromex.R;
import session.SessionManager;

public class ReportPostSheet extends BottomSheetDialogFragment {
  private SessionManager session;
  private View rootView;
  private LinearLayout itemsLayout;
  private EditText reportText;
  private Button submitButton;
  /**
   * Ids of the ticked reasons in the order they were ticked; ticking a box adds its id and
   * unticking removes one matching entry.
   */
  private ArrayList<String> checkedItems = new ArrayList<>();
  private String reportItemId;
  private JSONArray reportItems;
  private Context context;
  /**
   * Created on the first submit, reused by later submits, and stopped and cleared in onDestroy.
   */
  private RequestQueue requestQueue;

  public ReportPostSheet() {
  }

  /**
   * The array is turned into text with toString so it fits in a String argument, so reportItems
   * must not be null here.
   */
  public ReportPostSheet(Context context, String reportItemId, JSONArray reportItems) {
    this.reportItemId = reportItemId;
    this.reportItems = reportItems;
    this.context = context;
    // Kept in the arguments as well, so a sheet that the system re-creates reports the same item.
    Bundle arguments = new Bundle();
    arguments.putString("reportItemId", reportItemId);
    arguments.putString("reportItems", reportItems.toString());
    setArguments(arguments);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The no-argument constructor leaves context unset, so the attaching context is always stored
    // here.
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After the system re-creates the sheet through the empty constructor, these arguments are the
    // only source of the item id and the reason list.
    if (getArguments() != null) {
      this.reportItemId = getArguments().getString("reportItemId");
      try {
        this.reportItems = new JSONArray(getArguments().getString("reportItems"));
      } catch (JSONException jSONException) {
        Log.e("ReportPost_BtmShFrag", "onCreate: ", jSONException);
      }
    }
  }

  private void addCheckItem(final String itemId, String itemText) {
    // The view is inflated without a parent, so addView gives it itemsLayout's default layout
    // params.
    View view = LayoutInflater.from(this.context).inflate(R.layout.checkbox_one, null);
    CheckBox checkBox = view.findViewById(R.id.chkItem);
    checkBox.setText(itemText);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Keep the list of selected report reasons in sync with the checkboxes
        ArrayList<String> list = ReportPostSheet.this.checkedItems;
        if (isChecked) {
          list.add(itemId);
        } else {
          // The id is removed by value with remove(Object), which drops the first equal entry and
          // does not treat it as an index.
          list.remove(itemId);
        }
        Log.e("ReportPost_BtmShFrag", "onCheckedChanged: " + ReportPostSheet.this.checkedItems.toString());
      }
    });
    // Checkboxes appear in the same order as the elements of reportItems.
    this.itemsLayout.addView(view);
  }

  private void initViews() {
    // The session supplies the token that getHeaders sends with each report.
    this.session = new SessionManager(this.context);
    this.itemsLayout = this.rootView.findViewById(R.id.mycheck);
    this.reportText = this.rootView.findViewById(R.id.reportText);
    this.submitButton = this.rootView.findViewById(R.id.btnSubmit);
    setupSubmitButton();
    manageItems();
  }

  private void setupSubmitButton() {
    this.submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String text = ReportPostSheet.this.reportText.getText().toString();
        // The checks run in order: empty text, then a length of at least 20 characters, then at
        // least one reason. For example, a 10-character text gets the short-text error even when
        // reasons are ticked.
        if (text.isEmpty()) {
          ReportPostSheet.this.reportText.setError("\u0644\u0637\u0641\u0627 \u062a\u0648\u0636\u06cc\u062d\u0627\u062a\u06cc \u0628\u0647 \u06af\u0632\u0627\u0631\u0634 \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f.");
        } else if (text.length() >= 20) {
          // Returning here keeps the sheet open and sends nothing until a reason is ticked.
          if (ReportPostSheet.this.checkedItems.isEmpty()) {
            Toast.makeText(ReportPostSheet.this.context,
                "\u062d\u062f\u0627\u0642\u0644 \u06cc\u06a9\u06cc \u0627\u0632 \u0645\u0648\u0627\u0631\u062f \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.",
                Toast.LENGTH_SHORT).show();
            return;
          }
          ReportPostSheet.this.sendReport();
        } else {
          ReportPostSheet.this.reportText.setError("\u0645\u062a\u0646 \u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u06a9\u0648\u062a\u0627\u0647 \u0627\u0633\u062a.");
        }
      }
    });
  }

  private void manageItems() {
    // Each element needs report_item_id and report_item_text. An element missing either is logged
    // and skipped, and the rest are still added. An empty array adds no checkboxes.
    if (this.reportItems.length() > 0)
      for (int i = 0; i < this.reportItems.length(); i++) {
        try {
          JSONObject jSONObject = this.reportItems.getJSONObject(i);
          addCheckItem(jSONObject.getString("report_item_id"), jSONObject.getString("report_item_text"));
        } catch (JSONException jSONException) {
          Log.e("ReportPost_BtmShFrag", "manage_items: ", (Throwable)jSONException);
        }
      }
  }

  private void sendReport() {
    if (this.requestQueue == null) {
      this.requestQueue = Volley.newRequestQueue(this.context);
    }
    // The ActivityName string resource is the base address, and the report path is appended to it.
    String str = this.context.getResources().getString(R.string.ActivityName) + "/api/report_process/";
    // Both the success listener and the error listener dismiss this dialog.
    final ProgressDialog progressDialog = new ProgressDialog(this.context);
    progressDialog.setMessage("در حال ثبت گزارش تخلف ...");
    progressDialog.show();
    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        progressDialog.dismiss();
        try {
          // Only a response field equal to "success" shows the toast and closes the sheet. Any
          // other value only closes the progress dialog, and a body that cannot be parsed is
          // logged.
          if (new JSONObject(response).getString("response").contentEquals("success")) {
            Toast.makeText(ReportPostSheet.this.context,
                "\u06af\u0632\u0627\u0631\u0634 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f.",
                Toast.LENGTH_SHORT).show();
            ReportPostSheet.this.dismiss();
          }
        } catch (JSONException jSONException) {
          Log.e("ReportPost_BtmShFrag", "onResponse: ", jSONException);
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        Log.e("ReportPost_BtmShFrag", "onErrorResponse: ", error);
        Toast.makeText(ReportPostSheet.this.context,
            "\u0645\u0634\u06a9\u0644\u06cc \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647\u060c \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.",
            Toast.LENGTH_SHORT).show();
      }
    };
    // Method 1 is POST in Volley's Request.Method. getParams runs when the body is built, so it
    // reads the fields at send time. checked_item is the list's toString, for example "[3, 7]" for
    // ids 3 and 7.
    Request<String> stringRequest = new StringRequest(1, str, listener, errorListener) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("checked_item", ReportPostSheet.this.checkedItems.toString());
        map.put("report_item_id", ReportPostSheet.this.reportItemId);
        map.put("report_text", ReportPostSheet.this.reportText.getText().toString());
        map.put("type", "agahi");
        return map;
      }

      @Override
      public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>();
        // The session token goes in the iztoken header of each report.
        map.put("iztoken", ReportPostSheet.this.session.getToken());
        return map;
      }
    };
    // The timeout comes from an integer resource, while the retry count and backoff use Volley's
    // defaults.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(this.context.getResources().getInteger(R.integer.volleyTimeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    requestQueue.add(stringRequest);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.requestQueue != null) {
      // Stopping the queue halts the dispatcher threads it started.
      this.requestQueue.stop();
      this.requestQueue = null;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the view is returned to the dialog fragment, which attaches
    // it.
    this.rootView = inflater.inflate(R.layout.fragment_report_post, container, false);
    initViews();
    return this.rootView;
  }
}
