/*
 * Shows the upload instructions page in a WebView, with a non-cancelable progress dialog until a
 * page finishes loading. Links open inside the same WebView. A load error closes the dialog and
 * shows an alert whose only button closes the screen.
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

public class ActivityUploadInstructions extends AppCompatActivity {
	private ActivityUploadInstructions thisActivity;
	/**
	 * Created in onCreate and read by the WebView callbacks and by onDestroy.
	 */
	private ProgressDialog progress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		thisActivity = this;
		AppControl.applyActionBarSettings(this);


		ImageView back_button = (ImageView)findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		back_button.setVisibility(View.VISIBLE);
		Animation.onTapAlpha(back_button);



		WebView web_view = (WebView)findViewById(R.id.web_view);

		progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
		progress.setCancelable(false);
		progress.setTitle(Language.get(R.string.upload_instructions_loading_title));
		progress.setMessage(Language.get(R.string.upload_instructions_loading));
		progress.show();

		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading in the same view and returning true keeps navigation inside this screen.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The isShowing check matters because this runs again for each later page that
				// finishes.
				if (progress.isShowing()) progress.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progress.isShowing()) progress.dismiss();

				// Not cancelable, so only OK dismisses it, and OK also ends the screen.
				new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
						.setTitle("Error")
						.setMessage(Language.get(R.string.upload_instructions_loading_error) + description)
						.setIcon(android.R.drawable.ic_delete)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								thisActivity.finish();
								thisActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
							}
						})
						.show();
			}
		});
		web_view.loadUrl("https://app-host.example/upload_instructions/app/");
	}


	@Override
	protected void onDestroy() {
		// A page still loading leaves the progress dialog showing; it closes with the screen.
		if (progress.isShowing()) progress.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		thisActivity.finish();
		// Slides out to the right, the same transition as the error dialog's OK.
		thisActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
