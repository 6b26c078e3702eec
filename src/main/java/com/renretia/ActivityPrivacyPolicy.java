/*
 * Shows the privacy policy page in a web view behind a non-cancelable progress dialog that closes
 * when a page finishes or fails. The web view client keeps followed links in the same view. A load
 * error shows an alert with the error description, whose OK button leaves the screen through
 * onBackPressed. The progress field is shared by onCreate, the client callbacks and onDestroy.
 */
package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class ActivityPrivacyPolicy extends AppCompatActivity {
    private ActivityPrivacyPolicy thisActivity;
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        thisActivity = this;

        AppControl.applyActionBarSettings(this);

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(backButton);

        WebView webView = (WebView) findViewById(R.id.web_view);

        // Created before loadUrl so the client callbacks never see a null dialog.
        progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
        progress.setCancelable(false);
        progress.setTitle(Language.get(R.string.privacy_loading_title));
        progress.setMessage(Language.get(R.string.privacy_loading));
        progress.show();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link here keeps navigation inside this web
                // view.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page, followed links included, reaches here; the check skips the
                // dismiss once the dialog is gone.
                if (progress.isShowing())
                    progress.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (progress.isShowing())
                    progress.dismiss();

                // Not cancelable, so OK is the only way out, and it leaves the screen.
                new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(Language.get(R.string.privacy_loading_error) + description)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {
                                onBackPressed();
                            }
                        })
                        .show();
            }
        });

        webView.loadUrl("https://app-site.example/privacy/app/");
    }

    @Override
    protected void onDestroy() {
        // A page still loading leaves the progress dialog showing; it closes with the screen.
        if (progress.isShowing())
            progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The transition set right after finishing replaces the default exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }
}
