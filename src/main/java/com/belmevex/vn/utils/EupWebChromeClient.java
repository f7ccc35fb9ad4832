/*
 * Connects a WebView's file-upload requests to the host Activity's file picker and sends the
 * picked file back to the page. The WebChromeClient launches a picker and keeps the page's
 * callback, and the host Activity must forward its results to onActivityResult, which delivers the
 * file Uri and clears the callback. Android 5.0 and later go through onShowFileChooser with
 * REQUEST_SELECT_FILE; the openFileChooser overloads keep a single-Uri callback and use
 * FILECHOOSER_RESULTCODE.
 */
package com.belmevex.vn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public class EupWebChromeClient {
    /**
     * Single-Uri callback kept by the openFileChooser overloads and answered in the pre-Lollipop
     * branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Public and pending between onShowFileChooser and onActivityResult; null means no upload is
     * waiting.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 101;
    private Activity activity;

    public EupWebChromeClient(Activity _activity){
        activity = _activity;
    }

    WebChromeClient mWebChromeClient = new WebChromeClient() {

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier request is answered with null first, so
            // that request ends as cancelled before the new one takes its place.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = uploadMsg;
            Intent intent = fileChooserParams.createIntent();
            try {
                activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(activity.getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Android 5.0 and later expect REQUEST_SELECT_FILE and let parseResult turn the result
        // code and intent into the Uri array, which is null when the pick was cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != REQUEST_SELECT_FILE) {
                return;
            }
            if (uploadMessage == null) {
                return;
            }

            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // The callback is cleared after one delivery so a later result cannot answer the same
            // request twice.
            uploadMessage = null;

        } else {
            // Below Android 5.0, any other request code shows the upload-failed toast, whereas the
            // newer branch returns silently.
            if (requestCode != FILECHOOSER_RESULTCODE) {
                Toast.makeText(activity.getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
                return;
            }
            if (mUploadMessage == null) {
                return;
            }

            Uri result = null;
            // The page gets null unless the picker returned RESULT_OK with an intent, so a
            // cancelled pick still ends the upload.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    public WebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

}
