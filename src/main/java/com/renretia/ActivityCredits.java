/*
 * Shows the credits page in a web view behind a non-cancelable progress dialog, then swaps the
 * version placeholder in the page for the installed app version. The web view client drives the
 * flow. It keeps every followed link inside the same view, closes the dialog when a page finishes
 * or fails, and on failure shows an error whose OK button leaves the screen. The progress dialog
 * is shared by onCreate, the client callbacks and onDestroy, so it must exist before the first
 * load starts.
 */
package com.renretia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class ActivityCredits extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners and dialog builders can use the activity as their context.
     */
    private ActivityCredits thisActivity;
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

        // Built and shown before loadUrl so the client callbacks, which dismiss it, never find it
        // null.
        progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
        progress.setCancelable(false);
        progress.setTitle(Language.get(R.string.credits_loading_title));
        progress.setMessage(Language.get(R.string.credits_loading));
        progress.show();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this web view
                // instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onPageFinished(WebView view, String url) {
                // Used when the package lookup throws, so the placeholder is still replaced with
                // some text.
                String versionName = "unknown";
                try {
                    versionName = ActivityCredits.this.getPackageManager().getPackageInfo(ActivityCredits.this.getPackageName(), 0).versionName;
                } catch (Exception ignored) {}

                view.getSettings().setJavaScriptEnabled(true); // execute JavaScript code
                // The version is placed inside a single-quoted JavaScript string; JavaScript's
                // replace with a string pattern changes only the first occurrence of the
                // placeholder.
                view.loadUrl("javascript:(function(){document.body.innerHTML = document.body.innerHTML.replace('%%__VERSION__%%', '" + versionName + "')})()");
                view.getSettings().setJavaScriptEnabled(false); // disable it again for security reasons

                // Every finished page reaches here, followed links included, so the check skips
                // the dismiss once the dialog is already gone.
                if (progress.isShowing())
                    progress.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (progress.isShowing())
                    progress.dismiss();

                // Not cancelable, so OK is the only way out, and it leaves the screen through
                // onBackPressed.
                new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(Language.get(R.string.credits_loading_error) + description)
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

        webView.loadUrl("https://app-site.example/credits/app/");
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
