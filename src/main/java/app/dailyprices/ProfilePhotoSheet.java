/*
 * Bottom sheet that changes or removes the user's profile photo on the server and reports the
 * result to the parent fragment. A gallery or camera pick returns through onActivityResult, where
 * PickiT turns the Uri into a file path. uploadImage then posts the file with OkHttp, and
 * saveProfileImage sends the stored path back through a Volley POST. On success the sheet closes
 * and sets the fragment result "requestKey" with key "uploadPath", which is empty after a removal.
 * Every request carries the session token header, and the shared Volley queue is created lazily
 * and stopped in onDestroy.
 */
package app.dailyprices;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import session.SessionManager;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;

import imagepicker.ImagePicker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalromex.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePhotoSheet extends BottomSheetDialogFragment {
    private ProfileFragment profileFragment;
    private View sheetView;
    private TextView titleText;
    /**
     * Views from the change_profile_photo layout, looked up in setupViews; removeButton is made
     * visible only when the remove option is on.
     */
    private LinearLayout galleryButton, cameraButton, optionsLayout, removeButton;
    /**
     * Set by the two-argument constructor and restored from the arguments in onCreate, so it also
     * survives the system re-creating the sheet.
     */
    private boolean showRemoveOption;
    private SessionManager sessionStore;
    /**
     * Set by the constructor and again in onAttach, so a sheet built with the no-argument
     * constructor still has a context before its views are set up.
     */
    private Context context;
    /**
     * Shared by removeProfileImage and saveProfileImage through getRequestQueue; onDestroy stops
     * it and sets it back to null.
     */
    private RequestQueue request_queue;

    /**
     * Builds the queue on first use from the application context, so the queue is not bound to the
     * activity that hosts the sheet.
     */
    private RequestQueue getRequestQueue() {
        if (request_queue == null) {
            request_queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return request_queue;
    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them; the remove
     * option then comes from the saved arguments.
     */
    public ProfilePhotoSheet() {
    }

    public ProfilePhotoSheet(Context context, boolean showRemoveOption) {
        this.showRemoveOption = showRemoveOption;
        this.context = context;
        // Kept in the arguments as well, so a sheet that the system re-creates keeps the option.
        Bundle arguments = new Bundle();
        arguments.putBoolean("showRemoveOption", showRemoveOption);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showRemoveOption = getArguments().getBoolean("showRemoveOption");
        }
    }

    /**
     * Posts to the remove endpoint with only the token header; the reply body is not checked, so
     * any successful HTTP reply counts as a removal.
     */
    private void removeProfileImage() {
        RequestQueue volleyQueue = getRequestQueue();

        String iz_server_address = context.getResources().getString(R.string.iz_root_addr);
        String url = iz_server_address + "/api/remove_profile_image/";

        Response.Listener successListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                Bundle result = new Bundle();
                result.putString("uploadPath", "");
                // An empty "uploadPath" under "requestKey" tells the listening parent that the
                // photo was removed; the sheet is then dismissed.
                getParentFragmentManager().setFragmentResult("requestKey", result);
                dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed removal is only logged; the sheet stays open with no message, so the
                // user can tap remove again.
                Log.e("Upload_profile_photo", "onErrorResponse: ", error);
            }
        };

        StringRequest request = new StringRequest(1, url, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headersParams = new HashMap<>();
                headersParams.put("iztoken", sessionStore.getToken());
                return headersParams;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.volley_socket_timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(request);
    }

    /**
     * Called from onCreateView each time the view is built, so the lookups and listeners always
     * point at the current sheetView.
     */
    private void setupViews(View view) {
        titleText = view.findViewById(R.id.change_profilephoto_title_text);

        galleryButton = view.findViewById(R.id.change_profilephoto_libarylayout);
        cameraButton = view.findViewById(R.id.change_profilephoto_takelayout);

        optionsLayout = view.findViewById(R.id.change_profilephto_button_liner_layout);
        removeButton = view.findViewById(R.id.change_profilephoto_remove_layout);

        sessionStore = new SessionManager(context);
        profileFragment = new ProfileFragment();

        // With the option off the remove row keeps the visibility set in its layout, since nothing
        // here hides it.
        if (showRemoveOption) {
            removeButton.setVisibility(View.VISIBLE);
        }

        setupListeners();
    }

    /**
     * Derives the type from the file extension, e.g. "/pics/a.png" gives "png" and then
     * "image/png"; a missing or unknown extension returns null, which uploadImage replaces with
     * "image/jpeg".
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private void setupListeners() {
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2222 marks a gallery pick and 1111 a camera capture;
                // onActivityResult checks these same two codes.
                Intent intent = ImagePicker.companion.create(getActivity()).useGallery().createIntent();
                startActivityForResult(intent, 2222);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ImagePicker.companion.create(getActivity()).useCamera().createIntent();
                startActivityForResult(intent, 1111);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeProfileImage();
            }
        });
    }

    /**
     * Second step of a change: sends the server-side path returned by the upload as
     * "avatar_image_address". On success it closes the progress dialog and the sheet and passes
     * that path to the parent; on error it shows a toast and leaves the sheet open.
     */
    private void saveProfileImage(String path, ProgressDialog mProgressDialog) {
        RequestQueue volleyQueue = getRequestQueue();

        String iz_server_address = context.getResources().getString(R.string.iz_root_addr);
        String url = iz_server_address + "/api/add_profile_image/";

        // Called from OkHttp's background callback; Volley delivers its listeners on the main
        // thread, so these dismiss calls and the fragment result run there.
        Response.Listener successListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                Log.e("Upload_profile_photo", "onResponse: " + response);
                mProgressDialog.dismiss();
                dismiss();
                Bundle result = new Bundle();
                result.putString("uploadPath", path);
                getParentFragmentManager().setFragmentResult("requestKey", result);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Upload_profile_photo", "onErrorResponse: ", error);
                // The progress dialog is closed here as well, because it cannot be cancelled and
                // would otherwise block the screen.
                Toast.makeText(context, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        };

        // Method 1 is POST; getParams supplies the form body and getHeaders the token, unlike the
        // remove request, which has no body.
        StringRequest request = new StringRequest(1, url, successListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("avatar_image_address", path);
                return postParam;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headersParams = new HashMap<>();
                headersParams.put("iztoken", sessionStore.getToken());
                return headersParams;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.volley_socket_timeout), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyQueue.add(request);
    }

    /**
     * First step of a change: shows a progress dialog that only a callback can close, and posts
     * the file as multipart form data to the uploader endpoint.
     */
    private void uploadImage(File file) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("در حال ارسال تصویر ...");
        // Not cancelable, so each callback path below must dismiss it or it stays on screen.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        String path=file.getAbsolutePath();
        String image_type = getMimeType(path);
        // Falls back to JPEG when the extension gives no known type, so the part always has a
        // media type.
        if(image_type==null){
            image_type="image/jpeg";
        }

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse(image_type), file);

        // The form field is "uploadfile" and the file name is the last path segment, e.g.
        // "/storage/DCIM/IMG_1.jpg" gives "IMG_1.jpg".
        MultipartBody body_builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("uploadfile", path.substring(path.lastIndexOf("/") + 1), body).build();

        // The local path is attached as the request tag, and the token goes in the same "iztoken"
        // header the Volley requests use.
        Request.Builder requestBuilder = new Request.Builder().url(context.getResources().getString(R.string.iz_root_addr) + "/api/uploader/")
                .post(body_builder)
                .addHeader("iztoken", sessionStore.getToken())
                .tag(path);

        Request request = requestBuilder.build();

        // enqueue runs the call off the main thread, and both callbacks also run on a background
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only logs and closes the progress dialog; no message is shown
                // and the sheet stays open.
                Log.e("Upload_profile_photo", path+" onFailure: ", e);
                mProgressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both parsing and
                // logging.
                String server_response = response.body().string().toString();
                try {
                    JSONObject jsonRes = new JSONObject(server_response);
                    if (jsonRes.getString("response").contentEquals("success")) {
                        String path;
                        // Prefers the value under "200x200" when the reply has that key, otherwise
                        // uses "path"; that server path, not the local file path, is what gets
                        // saved.
                        if (jsonRes.has("200x200")) {
                            path = jsonRes.getString("200x200");
                        }else {
                            path = jsonRes.getString("path");
                        }
                        saveProfileImage(path, mProgressDialog);
                    } else {
                        Log.e("Upload_profile_photo", "onResponse: "+server_response);
                        mProgressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    Log.e("Upload_profile_photo", "onResponse: ", e);
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or null data leaves the sheet open without uploading. Both request
        // codes are handled the same way, and only PickiTonCompleteListener acts.
        if (resultCode == Activity.RESULT_OK) {
            Uri fileUri;

            // Camera branch: the image Uri comes back in data, and a null intent returns early
            // without an upload.
            if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
                if (data==null)
                    return;
                fileUri = data.getData();

                // PickiT turns the Uri into a file path and reports it through
                // PickiTonCompleteListener, which starts the upload; its other callbacks do
                // nothing.
                new PickiT(context, new PickiTCallbacks() {
                    @Override
                    public void PickiTonUriReturned() {}
                    @Override
                    public void PickiTonProgressUpdate(int message) {}
                    @Override
                    public void PickiTonStartListener() {}
                    @Override
                    public void PickiTonCompleteListener(String path, boolean firstFlag, boolean secondFlag, boolean thirdFlag, String message) {
                        File file = new File(path);
                        uploadImage(file);
                    }
                }, getActivity()).getPath(fileUri, Build.VERSION.SDK_INT);

            }else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
                // Gallery branch, handled the same way as the camera branch: a null intent ends
                // here without an upload.
                if (data==null)
                    return;
                fileUri = data.getData();

                // Same path lookup as the camera branch; the completed path goes straight to
                // uploadImage.
                new PickiT(context, new PickiTCallbacks() {
                    @Override
                    public void PickiTonUriReturned() {}
                    @Override
                    public void PickiTonProgressUpdate(int message) {}
                    @Override
                    public void PickiTonStartListener() {}
                    @Override
                    public void PickiTonCompleteListener(String path, boolean firstFlag, boolean secondFlag, boolean thirdFlag, String message) {
                        File file = new File(path);
                        uploadImage(file);
                    }
                }, getActivity()).getPath(fileUri, Build.VERSION.SDK_INT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy and set to null, so a new sheet instance builds its own
        // queue through getRequestQueue.
        if (request_queue != null) {
            request_queue.stop();
            request_queue = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and listeners set before the view is returned, so the buttons work
        // as soon as the sheet appears.
        sheetView = inflater.inflate(R.layout.change_profile_photo, container, false);
        setupViews(sheetView);
        return sheetView;
    }
}
