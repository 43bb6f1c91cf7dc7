/*
 * Stand-in for com.github.drjacky.imagepicker.ImagePickerActivity, which is not served by any
 * registry here: it lets the user take a photo or pick an image, and returns it as a file Uri.
 */
package com.github.drjacky.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started with the extra "extra.image_provider" (CAMERA, GALLERY or BOTH, which asks the user).
 * The camera writes into a file in the app's cache; an image picked from the gallery is copied
 * there. Finishes with RESULT_OK and that file's Uri as the result's data, or RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {

    private static final int GALLERY_REQUEST = 1;
    private static final int CAMERA_REQUEST = 2;
    private static final int CAMERA_PERMISSION_REQUEST = 3;

    private boolean started;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("started")) {
            // The camera or gallery is already open; its result comes to onActivityResult.
            started = true;
            String cameraPath = savedInstanceState.getString("camera_file");
            cameraFile = cameraPath != null ? new File(cameraPath) : null;
            return;
        }
        String provider = String.valueOf(getIntent().getSerializableExtra("extra.image_provider"));
        if (provider.equals("CAMERA")) {
            startCamera();
        } else if (provider.equals("GALLERY")) {
            startGallery();
        } else {
            new AlertDialog.Builder(this)
                    .setItems(new String[]{"دوربین", "گالری"}, (dialog, which) -> {
                        if (which == 0) {
                            startCamera();
                        } else {
                            startGallery();
                        }
                    })
                    .setOnCancelListener(dialog -> finishWith(null))
                    .show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
        if (cameraFile != null) {
            outState.putString("camera_file", cameraFile.getPath());
        }
    }

    private void startGallery() {
        started = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    /** The app declares the camera permission, so the camera app may be started only once it is granted. */
    private void startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        started = true;
        cameraFile = newCacheFile("jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".imagepicker.provider", cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finishWith(null);
        } else if (requestCode == CAMERA_REQUEST) {
            finishWith(Uri.fromFile(cameraFile));
        } else if (data != null && data.getData() != null) {
            finishWith(copyToCache(data.getData()));
        } else {
            finishWith(null);
        }
    }

    /** A file Uri stays as it is; content is copied into a new cache file. Null if it can't be read. */
    private Uri copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File file = newCacheFile(extension != null ? extension : "jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    private File newCacheFile(String extension) {
        File dir = new File(getCacheDir(), "images");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension);
    }

    private void finishWith(Uri uri) {
        if (uri != null) {
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
