/*
 * Shows a caller-supplied HTML fragment in an untitled, full-screen dialog. The constructor stores
 * the activity and message and turns off cancelling. onCreate then wraps the message in a small
 * page whose style uses a Raleway font loaded from the app's assets, and renders it in a WebView
 * with a transparent background. The back key cannot cancel the dialog. The close image and a tap
 * on the root layout are the two ways it dismisses itself.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.twig.twigme.R;

public class CustomInformationDialog extends Dialog {
    ImageView btnClose;
    WebView txt_information;
    LinearLayout layRoot;
    RelativeLayout layWebView;
    Activity activity;
    String msg;

    public CustomInformationDialog(Activity activity, String message) {
        super(activity, R.style.custom_information_dialog_theme);
        // Without cancelling, the back key and outside touches leave the dialog open, so the two
        // click listeners set up in onCreate are what close it.
        this.setCancelable(false);
        this.setOnCancelListener(null);
        this.activity = activity;
        this.msg = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws, so this
        // call must stay ahead of the layout line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.custom_information_dialog);

        layRoot = (LinearLayout) findViewById(R.id.layRoot);
        layWebView = (RelativeLayout) findViewById(R.id.layWebView);
        txt_information = (WebView) findViewById(R.id.txt_information);

        // msg is concatenated as-is between the body tags, so any markup it contains is rendered
        // as HTML and styled by the font rule above.
        String web_content = "<html><head><style>" +
                "@font-face {" +
                "font-family: 'raleway';" +
                "src: url('file:///android_asset/fonts/Raleway-Regular.ttf');" +
                "}" +
                "body " +
                "{" +
                "color: #000;" +
                "font-family: 'raleway';" +
                "}" +
                "</style></head>" +
                "<body style=\"font-family: raleway\">" +
                msg +
                "</body></html>";
        txt_information.loadDataWithBaseURL("file:///android_asset/Empty.html", web_content, "text/html", "utf-8", null);
        txt_information.requestLayout();
        // With wrap-content sizing, the WebView's size follows what it renders, not a fixed height
        // from the layout.
        txt_information.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Transparent background
        txt_information.setBackgroundColor(0x00000000);
        txt_information.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The content height is only known once loading ends, so the container is asked to
                // measure again here to fit it.
                layWebView.requestLayout();
            }
        });

        this.btnClose = (ImageView) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomInformationDialog.this.dismiss();
            }
        });

        // A tap on the root layout also closes the dialog, so touching anywhere in the layout, not
        // just the close image, ends it.
        layRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomInformationDialog.this.dismiss();
            }
        });

    }
}
