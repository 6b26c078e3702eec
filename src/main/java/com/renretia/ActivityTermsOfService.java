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

/**
 * Shows the terms of service in a web view, with a blocking progress dialog while it loads and an
 * error dialog on failure.
 */
public class ActivityTermsOfService extends AppCompatActivity {

    private ActivityTermsOfService thisActivity;
    /**
     * Shared with the WebViewClient callbacks, which dismiss it when loading ends or fails, and
     * with onDestroy.
     */
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;

        // Set the layout for this page
        setContentView(R.layout.web_view);

        // Apply general action bar settings
        AppControl.applyActionBarSettings(this);

        // Get references to the back button and apply an on-tap event handler
        ImageView back_button = (ImageView)findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityTermsOfService.this.onBackPressed();
            }
        });
        // Unhide and apply an on-tap effect
        back_button.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(back_button);

        // Get the reference to the web view
        WebView web_view = (WebView)findViewById(R.id.web_view);

        // Show a dialog to the user as the page is loading
        progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
        // The dialog cannot be cancelled, so only page load completion or an error closes it.
        progress.setCancelable(false);
        progress.setTitle(Language.get(R.string.tos_loading_title));
        progress.setMessage(Language.get(R.string.tos_loading));
        progress.show();

        // Set WebViewClient
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded in this same web view rather than handed to an external
                // browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run more than once, for redirects and followed links, so the
                // dialog is dismissed only while it is showing.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // The error text is the localized prefix followed by the WebView's own
                // description.
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
                builder.setTitle("Error")
                       .setMessage(Language.get(R.string.tos_loading_error) + description)
                       .setIcon(android.R.drawable.ic_delete)
                       .setCancelable(false)
                       .setPositiveButton(android.R.string.ok,
                                          new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                   // Confirming the error leaves the page through the
                                                   // same path as the back button.
                                                   ActivityTermsOfService.this.onBackPressed();
                                              }
                                          }).show();
            }
        });

        // Load the url of the page to display
        web_view.loadUrl("https://gamesite.example/terms/app/");
    }

    @Override
    protected void onDestroy() {
        // A page still loading leaves the progress dialog showing; it closes with the screen.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, and the transition is overridden last
        // so the push-up animation replaces the default one.
        super.onBackPressed();

        // Finish this activity
        finish();

        // Override the pending transition animation
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }
}
