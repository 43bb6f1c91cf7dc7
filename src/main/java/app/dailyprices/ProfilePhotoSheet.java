package app.dailyprices;

import X.l_2;
import X.m_2;

import W.o_2;
import W.p_2;

import session.SessionManager;

import Y0.c_2;
import Y0.d_2;

import Q1.w_2;
import Q1.A_2;
import Q1.u_2;
import Q1.v_2;
import Q1.z_2;
import Q1.f_2;
import Q1.e_2;
import Q1.B_2;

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

/**
 * Bottom sheet for picking, uploading or removing the profile photo. Results go out under
 * "requestKey". Their uploadPath is the server path after an upload, or an empty string after
 * removal.
 */
public class ProfilePhotoSheet extends BottomSheetDialogFragment {
    private ProfileFragment fileHelper;
    private View sheetView;
    private TextView titleText;
    private LinearLayout galleryButton, cameraButton, optionsLayout, removeButton;
    private boolean showRemoveOption;
    private SessionManager sessionStore;
    private Context context;

    public ProfilePhotoSheet(Context context, boolean showRemoveOption) {
        this.showRemoveOption = showRemoveOption;
        this.context = context;
    }

    /**
     * Sends only the token header. Any success reply, whatever its body, reports an empty
     * uploadPath. Failures are only logged, and the sheet stays open.
     */
    private void removeProfileImage() {
        o_2 volleyQueue = m_2.a(context);

        String iz_server_address = context.getResources().getString(R.string.iz_root_addr);
        String url = iz_server_address + "/api/remove_profile_image/";

        p_2.b_2 successListener = new p_2.b_2() {
            @Override
            public void a(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                Bundle result = new Bundle();
                result.putString("uploadPath", "");
                E().h1("requestKey", result);
                N1();
            }
        };
        p_2.a_2 errorListener = new p_2.a_2() {
            @Override
            public void a(W.u_2 error) {
                Log.e("Upload_profile_photo", "onErrorResponse: ", error);
            }
        };

        l_2 request = new l_2(1, url, successListener, errorListener) {
            @Override
            public Map<String, String> m() {
                Map<String, String> headersParams = new HashMap<>();
                headersParams.put("iztoken", sessionStore.getToken());
                return headersParams;
            }
        };

        request.I(new W.e_2(context.getResources().getInteger(R.integer.volley_socket_timeout), 1, (float) 1.0));
        volleyQueue.a(request);
    }

    private void setupViews(View view) {
        titleText = view.findViewById(R.id.change_profilephoto_title_text);

        galleryButton = view.findViewById(R.id.change_profilephoto_libarylayout);
        cameraButton = view.findViewById(R.id.change_profilephoto_takelayout);

        optionsLayout = view.findViewById(R.id.change_profilephto_button_liner_layout);
        removeButton = view.findViewById(R.id.change_profilephoto_remove_layout);

        sessionStore = new SessionManager(context);
        fileHelper = new ProfileFragment();

        // The remove option is made visible only when showRemoveOption is true.
        if (showRemoveOption) {
            removeButton.setVisibility(View.VISIBLE);
        }

        setupListeners();
    }

    /**
     * Looks only at the extension; "/sdcard/a.png" gives "image/png". An unknown or missing
     * extension gives null, which uploadImage replaces with image/jpeg.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private void setupListeners() {
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = a0.a_2.a.a(h()).a().b();
                // 2222 and 1111 must match the branches in onActivityResult; any other code is
                // ignored there.
                H1(intent, 2222);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = a0.a_2.a.a(h()).c().b();
                H1(intent, 1111);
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
     * Second step of an upload: posts the server-side path from uploadImage as
     * avatar_image_address. Both outcomes dismiss the progress dialog opened by uploadImage.
     */
    private void saveProfileImage(String path, ProgressDialog mProgressDialog) {
        o_2 volleyQueue = m_2.a(context);

        String iz_server_address = context.getResources().getString(R.string.iz_root_addr);
        String url = iz_server_address + "/api/add_profile_image/";

        p_2.b_2 successListener = new p_2.b_2() {
            @Override
            public void a(Object response) {
                parseResponse((String) response);
            }

            public void parseResponse(String response) {
                Log.e("Upload_profile_photo", "onResponse: " + response);
                mProgressDialog.dismiss();
                N1();
                Bundle result = new Bundle();
                // path is the server path here, not the local file path.
                result.putString("uploadPath", path);
                E().h1("requestKey", result);
            }
        };
        p_2.a_2 errorListener = new p_2.a_2() {
            @Override
            public void a(W.u_2 error) {
                Log.e("Upload_profile_photo", "onErrorResponse: ", error);
                // On failure the sheet stays open so another image can be picked.
                Toast.makeText(context, "مشکلی پیش آمده است، دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
            }
        };

        l_2 request = new l_2(1, url, successListener, errorListener) {
            @Override
            protected Map<String, String> o() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("avatar_image_address", path);
                return postParam;
            }

            @Override
            public Map<String, String> m() {
                Map<String, String> headersParams = new HashMap<>();
                headersParams.put("iztoken", sessionStore.getToken());
                return headersParams;
            }
        };

        request.I(new W.e_2(context.getResources().getInteger(R.integer.volley_socket_timeout), 1, (float) 1.0));
        volleyQueue.a(request);
    }

    /**
     * First step: sends the file as multipart field "uploadfile", named by its last path segment,
     * so "/storage/DCIM/IMG_1.jpg" is sent as "IMG_1.jpg". The progress dialog cannot be
     * cancelled, and every failure path here or in saveProfileImage dismisses it.
     */
    private void uploadImage(File file) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("در حال ارسال تصویر ...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        String path=file.getAbsolutePath();
        String image_type = getMimeType(path);
        if(image_type==null){
            image_type="image/jpeg";
        }

        w_2 client = new w_2();
        A_2 body = A_2.c(u_2.c(image_type), file);

        v_2 body_builder = new v_2.a_2().d(v_2.j).a("uploadfile", path.substring(path.lastIndexOf("/") + 1), body).c();

        z_2.a_2 requestBuilder = new z_2.a_2().l(context.getResources().getString(R.string.iz_root_addr) + "/api/uploader/")
                .g(body_builder)
                .a("iztoken", sessionStore.getToken())
                .j(path);

        z_2 request = requestBuilder.b();

        client.a(request).f(new f_2() {
            @Override
            public void b(e_2 call, IOException e) {
                Log.e("Upload_profile_photo", path+" onFailure: ", e);
                mProgressDialog.dismiss();
            }

            @Override
            public void a(e_2 call, B_2 response) {
                String server_response = response.c().u().toString();
                try {
                    JSONObject jsonRes = new JSONObject(server_response);
                    if (jsonRes.getString("response").contentEquals("success")) {
                        // Shadows the local file path; the path the server returns is the one
                        // passed on.
                        String path;
                        // "200x200" is preferred, with "path" as the fallback. A reply with
                        // neither throws into the catch.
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
        // codes are handled the same way, and only the d callback acts.
        if (resultCode == Activity.RESULT_OK) {
            Uri fileUri;

            if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
                if (data==null)
                    return;
                fileUri = data.getData();

                new c_2(context, new d_2() {
                    @Override
                    public void a() {}
                    @Override
                    public void b(int message) {}
                    @Override
                    public void c() {}
                    @Override
                    public void d(String path, boolean firstFlag, boolean secondFlag, boolean thirdFlag, String message) {
                        File file = new File(path);
                        uploadImage(file);
                    }
                }, h()).f(fileUri, Build.VERSION.SDK_INT);

            }else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
                if (data==null)
                    return;
                fileUri = data.getData();

                new c_2(context, new d_2() {
                    @Override
                    public void a() {}
                    @Override
                    public void b(int message) {}
                    @Override
                    public void c() {}
                    @Override
                    public void d(String path, boolean firstFlag, boolean secondFlag, boolean thirdFlag, String message) {
                        File file = new File(path);
                        uploadImage(file);
                    }
                }, h()).f(fileUri, Build.VERSION.SDK_INT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sheetView = inflater.inflate(R.layout.change_profile_photo, container, false);
        setupViews(sheetView);
        return sheetView;
    }
}
