/*
 * Stand-in for com.hbisoft.pickit.PickiT, which is not served by any registry here: it turns a Uri
 * into the path of a file the app can read.
 */
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file Uri gives its own path at once. Any other Uri is treated as coming from an unknown
 * provider: its content is copied into a new file in the app's cache, and that file's path is
 * reported.
 */
public class PickiT {

    private final Context context;
    private final PickiTCallbacks listener;

    public PickiT(Context context, PickiTCallbacks listener, Activity activity) {
        this.context = context;
        this.listener = listener;
    }

    public void getPath(Uri uri, int apiLevel) {
        if ("file".equals(uri.getScheme())) {
            listener.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        listener.PickiTonStartListener();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(context.getCacheDir(), "pickit_" + System.currentTimeMillis()
                + (extension != null ? "." + extension : ""));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            listener.PickiTonCompleteListener(null, false, true, false, e.toString());
            return;
        }
        listener.PickiTonProgressUpdate(100);
        listener.PickiTonCompleteListener(file.getPath(), false, true, true, "");
    }
}
