/*
 * Hosts a WebView that loads the cloud print dialog page and feeds it the document from the
 * launching intent. onCreate registers a JavaScript bridge before loading the page. When that page
 * finishes, PrintDialogWebClient injects script that builds the print document from the bridge
 * getters and routes window message events to onPostMessage. A close message ends the activity
 * with RESULT_OK and the partNum extra echoed back. Every link tap is intercepted: scanner links
 * launch a QR scan, dialog-host links load in place, and other links go to the browser.
 */
package com.zalnolin.pharmkit.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.pharmkit.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PrintActivity extends Activity {

    /**
     * Launch intent kept for the bridge, which reads its MIME type, title extra and data URI from
     * it.
     */
    Intent cloudPrintIntent;
    /**
     * Taken from the optional partNum extra, 0 when absent, and returned unchanged under result
     * when the dialog closes.
     */
    private int partNumber = 0; 

    private static final String CONTENT_TRANSFER_ENCODING = "base64";
    /**
     * The bridge appears to page script as window.AndroidPrintDialog; the script injected in
     * onPageFinished builds its calls from this same constant.
     */
    private static final String JS_INTERFACE = "AndroidPrintDialog";

    private static final String PRINT_DIALOG_URL =
            "https://www.google.com/cloudprint/dialog.html";

    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

    private static final String ZXING_URL = "http://zxing.appspot.com";
    private static final int ZXING_SCAN_REQUEST = 65743;



    private WebView dialogWebView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lancher_print_dialog);

        dialogWebView = (WebView) findViewById(R.id.webview);

        cloudPrintIntent = this.getIntent();
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("partNum")){
        	partNumber = getIntent().getExtras().getInt("partNum");
        }
        WebSettings settings = dialogWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        dialogWebView.setWebViewClient(new PrintDialogWebClient());
        // The bridge must be added before loadUrl, since a WebView only exposes interfaces to
        // pages loaded after the call.
        dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(),
                JS_INTERFACE);
        dialogWebView.loadUrl(PRINT_DIALOG_URL);
    }
		
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == ZXING_SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
            String scanResult = data.getStringExtra("SCAN_RESULT");
            // A scanned URL on another scheme or host is ignored rather than opened.
            if (isPrintDialogHostUrl(scanResult)) {
                dialogWebView.loadUrl(scanResult);
            }
        }
    }

    /**
     * Compares only scheme and host, case-insensitively, so any path or query on the dialog host
     * matches; a null URL yields false.
     */
    private static boolean isPrintDialogHostUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri dialogUri = Uri.parse(PRINT_DIALOG_URL);
        return dialogUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && dialogUri.getHost().equalsIgnoreCase(uri.getHost());
    }

    final class PrintDialogJavaScriptInterface {
        @JavascriptInterface
        public String getType() {
            return cloudPrintIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return cloudPrintIntent.getExtras().getString("title");
        }

        /**
         * Reads the whole stream behind the intent's data URI in 4096-byte chunks and returns it
         * Base64 encoded. Because contentBase64 is only assigned after the full read, any open or
         * read failure returns an empty string.
         */
        @JavascriptInterface
        public String getContent() {
        	Log.v("getContent() ","true");
            String contentBase64 = "";
            InputStream is = null;
            try {
                ContentResolver contentResolver = getContentResolver();

                is = contentResolver.openInputStream(
                        cloudPrintIntent.getData());


                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] buffer = new byte[4096];

                int b = is.read(buffer);
                while(b >= 0) {
                    os.write(buffer, 0, b);
                    b = is.read(buffer);
                }

                os.flush();

                contentBase64 =  Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return contentBase64;
        }

        @JavascriptInterface
        public String getEncoding() {
            return CONTENT_TRANSFER_ENCODING;
        }

        @JavascriptInterface
        public void onPostMessage(String message) {

            // Prefix match, so a message carrying data after the close name still counts as a
            // close; other messages are ignored.
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
            	
            	Intent i = new Intent();
                i.putExtra("result", partNumber);
   	         	PrintActivity.this.setResult(RESULT_OK, i);
   	         	
                finish();
            }
        }
    }



    private final class PrintDialogWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(ZXING_URL)) {
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");


                try {
                    // The scan result comes back through onActivityResult under
                    // ZXING_SCAN_REQUEST; when no app handles the scan action, the link opens in
                    // the browser instead.
                    startActivityForResult(intentScan, ZXING_SCAN_REQUEST);
                } catch (ActivityNotFoundException error) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else if (isPrintDialogHostUrl(url)) {
                view.loadUrl(url);
            } else {
                // Other sites open in the browser, away from the JavaScript bridge.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Exact match on the dialog URL, so the injection runs only on that page and not on
            // other pages of the same host.
            if (PRINT_DIALOG_URL.equals(url)) {
                view.loadUrl(
                        "javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
                                "window." + JS_INTERFACE + ".getType()," +
                                "window." + JS_INTERFACE + ".getTitle()," +
                                "window." + JS_INTERFACE + ".getContent()," +
                                "window." + JS_INTERFACE + ".getEncoding()" +
                                "))");

                // Forwards each window message event's data to onPostMessage, which is how the
                // page's close notice reaches the activity.
                view.loadUrl(
                        "javascript:window.addEventListener('message'," +
                                "function(evt){window." + JS_INTERFACE +
                                ".onPostMessage(evt.data)}, false)");
            }
        }
    }
}
