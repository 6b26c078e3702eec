/*
 * Runs the shop tab's hint purchase from tap to server credit. A tap on either hint control calls
 * buy(), which first retries a stored unredeemed purchase if one exists. Otherwise it builds an
 * IabHelper, launches the purchase flow, queries the inventory, consumes the bought item and hands
 * its JSON, signature and price to BackgroundRedeemPurchase. The steps are chained through nested
 * callbacks that share billingHelper, lastBoughtItemSKU and lastBoughtItemPrice, so each step
 * relies on fields set by an earlier one. The background task shows the result dialog, refreshes
 * the profile views on success, and on failure saves the purchase data in Settings for the next
 * tap.
 */
package com.renretia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.renretia.InAppBilling.IabHelper;
import com.renretia.InAppBilling.IabResult;
import com.renretia.InAppBilling.Inventory;
import com.renretia.InAppBilling.Purchase;

import java.lang.ref.WeakReference;

public class TabShop extends Fragment {

    // The helper object
    public IabHelper billingHelper = null;
    /**
     * SKU of the purchase in progress, set in buy() and read after the inventory query to find
     * that SKU's details and purchase; a later buy() overwrites it.
     */
    private String lastBoughtItemSKU = null;
    /**
     * Price string taken from the inventory's SKU details and forwarded as the third value to the
     * redeem task; it stays null until an inventory query succeeds.
     */
    private String lastBoughtItemPrice = null;

    /**
     * Inflates the layout, registers this fragment with the hosting ActivityHome, fills in the
     * name and hint count from Player, and wires both hint controls to the same purchase.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_shop, container, false);

        // The view is inflated before this check but is discarded when no activity is attached,
        // because the ActivityHome cast below needs one.
        if(getActivity() == null) return null;

        ((ActivityHome) getActivity()).setTabShop(this);

        ((TextView) view.findViewById(R.id.shop_profile_name)).setText(Player.getName());
        ((TextView) view.findViewById(R.id.shop_profile_hints)).setText(String.valueOf(Player.getHints()));

        (view.findViewById(R.id.hint_button_2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated on hint_button rather than on the tapped view: hint_button animates from
                // buy() until some callback reverts it, and during that time taps on either
                // control are ignored.
                if(!((CircularProgressButton) getActivity().findViewById(R.id.hint_button)).isAnimating())
                    buy("com.renretia.hints", 1);
            }
        });
        (view.findViewById(R.id.hint_button)).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                // Uses the same SKU and request code 1 as the other control, so both controls
                // start an identical purchase.
                if(!((CircularProgressButton) getActivity().findViewById(R.id.hint_button)).isAnimating())
                    buy("com.renretia.hints", 1);
            }
        });

        return view;
    }

    /**
     * Try to make a purchase
     * @param itemSKU The internal SKU of the item
     * @param itemID The request code for the purchase flow
     */
    @SuppressWarnings("ConstantConditions")
    private void buy(final String itemSKU, final int itemID) {
        // A purchase that failed to redeem earlier takes priority, so the tap retries it instead
        // of starting a new purchase; itemSKU and itemID go unused on this path.
        if(Settings.getUnredeemedHintPurchase() != null) {
            // onPostExecute stores the data as json#-#-#-#-#signature#-#-#-#-#price, so splitting
            // on the separator yields the three redeem arguments. For example,
            // "J#-#-#-#-#S#-#-#-#-#0.99" gives [J, S, 0.99].
            String[] purchaseData = Settings.getUnredeemedHintPurchase().split("#-#-#-#-#");
            // The stored data is cleared and saved before the retry runs; if the retry fails
            // again, onPostExecute stores it anew.
            Settings.setUnredeemedHintPurchase(null);
            Settings.save();
            new BackgroundRedeemPurchase(getActivity()).execute(purchaseData[0], purchaseData[1], purchaseData[2]);
            return;
        }

        if(getActivity() == null) return;

        CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
        buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgreen));
        // The running animation is what makes further taps ignored until a callback reverts it.
        buyButton.startAnimation();

        // Recorded for the inventory callback, which looks up this SKU's price and purchase.
        lastBoughtItemSKU = itemSKU;

        // A new helper is built on each purchase attempt and replaces any earlier one. The encoded
        // string is passed to IabHelper unchanged.
        billingHelper = new IabHelper(getActivity(),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl/A3ft3omQxhMGhUF4DBLUGGKtF/zPuSgIXv+JoQuh3As+zjgr3QjnZLUlVAglyGwZP1Ji0WpT3SFWeGxZelXojf8DxETmJ5VkZxOhq1blD0LBNfzsqhbEFlvaXmMJGiPfiSqhyH6YZf4krY0Xnj6bz6L9mV1IpVxLDokQbLqqIaXTjqv1SnbuO5faToGquTa3hmNhymJSONcg85Jq8yTfljlSogmx40ds9TFN1hrzvXofu8K7ceO+zF+IIM4bDfbdcSe27ubofP28Bd+Xw97k/uCPZe2OAdDhW7aM0vk33L7XQ/EhjXOlqS77Vp2iEnm82NL5ijdUXlpfQHP6Hl4wIDAQAB");
        // Setup is asynchronous. The purchase flow starts only from this callback, after setup
        // reports success.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // itemID becomes the request code of the purchase flow, and the finished result
                // goes to setupPurchaseFinishedListener.
                if(result.isSuccess()) {
                    // Launch the purchasing flow
                    billingHelper.launchPurchaseFlow(getActivity(), itemSKU, itemID,
                            setupPurchaseFinishedListener(), "com.renretia");
                } else {
                    // On setup failure the button gets its idle look back, and the helper's
                    // message is appended to the localized error text.
                    CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
                    buyButton.revertAnimation();
                    buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(Language.get(R.string.tab_shop_billing_setup_failed) + result.getMessage())
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            }).show();
                }
            }
        });
    }

    /**
     * The callback for the purchase request
     * @return OnIabPurchaseFinishedListener
     */
    private IabHelper.OnIabPurchaseFinishedListener setupPurchaseFinishedListener() {
        // Routes the purchase result. Success and response 7 both continue to the inventory query,
        // response -1005 only restores the button, and any other failure restores it and shows an
        // error.
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if(result.isFailure()) {
                    // Response 7 is handled like a success, so the item for lastBoughtItemSKU is
                    // still looked up in the inventory and consumed.
                    if(result.getResponse() == 7) {
                        queryItemsFromInventory();
                    } else if(result.getResponse() == -1005) {
                        // -1005 restores the button silently, without a dialog.
                        if(getActivity() == null) return;

                        CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
                        buyButton.revertAnimation();
                        buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    } else {
                        // Any other failure code ends the flow here with an error dialog. Nothing
                        // is stored for retry, since the consume step was never reached.
                        if(getActivity() == null) return;

                        CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
                        buyButton.revertAnimation();
                        buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle("Error")
                                .setMessage(Language.get(R.string.tab_shop_billing_failed) + result.getMessage())
                                .setIcon(android.R.drawable.ic_delete)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                }).show();
                    }
                } else {
                    queryItemsFromInventory();
                }
            }
        };
    }

    /**
     * Query our items from the Google Play inventory and start consuming it.
     * The result is handled by queryInventoryFinishedListener().
     */
    private void queryItemsFromInventory() {
        // Uses the helper created in buy(). The query result goes to
        // queryInventoryFinishedListener, which then starts the consume.
        billingHelper.queryInventoryAsync(queryInventoryFinishedListener());
    }

    /**
     * The callback once the items from the inventory got resolved. Now
     * we can finally start to consume the items
     * @return QueryInventoryFinishedListener
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener() {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A failed query reuses the tab_shop_consume_error text and ends the flow without
                // consuming.
                if(result.isFailure()) {
                    if(getActivity() == null) return;

                    CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
                    buyButton.revertAnimation();
                    buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(Language.get(R.string.tab_shop_consume_error) + result.getMessage())
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            }).show();
                } else {
                    // The price has to be captured here, before consuming, because redeemPurchase
                    // reads lastBoughtItemPrice later.
                    lastBoughtItemPrice = inv.getSkuDetails(lastBoughtItemSKU).getPrice();
                    // Consumes the purchase recorded for lastBoughtItemSKU. Consuming happens
                    // before the server redeem, so a later redeem failure depends on the data
                    // saved in Settings for its retry.
                    billingHelper.consumeAsync(inv.getPurchase(lastBoughtItemSKU), consumeFinishedListener());
                }
            }
        };
    }

    /**
     * Callback for the consuming of the products. If successfully consumed the purchase
     * is redeemed, otherwise an error dialog is displayed.
     * @return OnConsumeFinishedListener
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener() {
        return new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // Only a successful consume leads to the server redeem; the consumed Purchase
                // supplies the JSON and the signature.
                if(result.isSuccess()) {
                    redeemPurchase(purchase);
                } else {
                    if(getActivity() == null) return;

                    CircularProgressButton buyButton = (CircularProgressButton) getActivity().findViewById(R.id.hint_button);
                    buyButton.revertAnimation();
                    buyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(Language.get(R.string.tab_shop_consume_error) + result.getMessage())
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            }).show();
                }
            }
        };
    }

    /**
     * Helper function to trigger the server request
     * @param purchase The Purchase to redeem
     */
    private void redeemPurchase(Purchase purchase) {
        // Passes the JSON, the signature and the price captured during the inventory query, in the
        // order doInBackground reads them.
        new BackgroundRedeemPurchase(getActivity()).execute(purchase.getOriginalJson(), purchase.getSignature(), lastBoughtItemPrice);
    }

    /**
     * Refresh the UI elements, including playername, hint count and hint price, based on the {@link Player} model
     */
    @SuppressWarnings("ConstantConditions")
    private static void refreshUI(FragmentActivity activity) {
        // Static so that the background task can call it with only an activity; a null activity
        // means nothing is refreshed.
        if(activity != null) {

            ((TextView) activity.findViewById(R.id.shop_profile_name)).setText(Player.getName());
            ((TextView) activity.findViewById(R.id.shop_profile_hints)).setText(String.valueOf(Player.getHints()));

            // The button text is replaced by the hint price only when AppControl has one;
            // otherwise the layout's text stays.
            if(AppControl.getHintPrice() != null) {
                Button buyHintButton = (Button) activity.findViewById(R.id.hint_button);
                if(buyHintButton != null)
                    buyHintButton.setText(AppControl.getHintPrice());
            }

            // Both hint controls get Animation.onClick when they are found. The null checks cover
            // an activity whose layout lacks them.
            Button buyHintButton = (Button) activity.findViewById(R.id.hint_button);
            LinearLayout buyHintLayout = (LinearLayout) activity.findViewById(R.id.hint_button_2);

            if(buyHintButton != null)
                Animation.onClick(buyHintButton);
            if(buyHintLayout != null)
                Animation.onClick(buyHintLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the name, hint count and price from the models on each resume.
        refreshUI(getActivity());
    }

    /**
     * Refresh all UI elements once the user can see this fragment.
     */
    public void onVisibleToUser() {
        refreshUI(getActivity());
    }

    /**
     * Background task to redeem a purchase from the Google Play server to our own server
     */
    private static class BackgroundRedeemPurchase extends AsyncTask<String, Void, String> {

        /**
         * Held weakly so the running task does not keep a closed activity alive; every use checks
         * it for null.
         */
        private final WeakReference<FragmentActivity> activityReference;

        BackgroundRedeemPurchase(FragmentActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... purchaseData) {
            // An empty string means success, because onPostExecute tests error.isEmpty().
            String error = "";
            try {
                API.redeemPurchase(purchaseData[0], purchaseData[1], purchaseData[2]);
            } catch(APIException e) {
                // Packs the message and the three purchase values into one string,
                // message/////json#-#-#-#-#signature#-#-#-#-#price. onPostExecute shows the first
                // part and stores the rest for retry.
                error = e.getMessage() + "/////" + purchaseData[0] + "#-#-#-#-#" + purchaseData[1] + "#-#-#-#-#" + purchaseData[2];
            } catch(NotLoggedInException e) {
                // A missing login sends the user to the login screen and finishes the activity.
                // error stays empty, and because the activity is then finishing, onPostExecute
                // shows nothing.
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(String error) {
            FragmentActivity context = activityReference.get();
            // The task holds the activity only weakly. A collected, finishing or destroyed activity
            // gets no dialogs.
            if(context == null || context.isFinishing() || context.isDestroyed()) return;

            ViewPager viewPager = (ViewPager) context.findViewById(R.id.pager);
            // Looks up the fragment tagged for pager position 3. If its view is gone, there is no
            // button to reset and nothing is shown.
            Fragment fragment = context.getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + 3);
            if(fragment.getView() == null) return;

            // Redeeming ends the purchase animation whether it succeeded or not.
            CircularProgressButton buyButton = (CircularProgressButton) context.findViewById(R.id.hint_button);
            buyButton.revertAnimation();
            buyButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            // If there is no error redeem was successful, show an appropriate alert dialog
            if(error.isEmpty()) {
                // On success the profile views are reloaded from Player and AppControl before the
                // success dialog opens.
                refreshUI(context);
                new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                        .setTitle("Purchase successful")
                        .setMessage(Language.get(R.string.tab_shop_consume_success))
                        .setIcon(R.drawable.lifesaver)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
            } else { // Error happened, remember the purchase for a later retry and show an alert dialog
                // Keeps the part after "/////" as the retry data that buy() splits; the +5 skips
                // the separator's five characters. For example,
                // "Timeout/////J#-#-#-#-#S#-#-#-#-#0.99" stores "J#-#-#-#-#S#-#-#-#-#0.99".
                Settings.setUnredeemedHintPurchase(error.substring(error.indexOf("/////") + 5));
                Settings.save();
                // The dialog shows only the text before "/////", which is "Timeout" in the example
                // above.
                new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(error.substring(0, error.indexOf("/////")))
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
            }
        }
    }
}
