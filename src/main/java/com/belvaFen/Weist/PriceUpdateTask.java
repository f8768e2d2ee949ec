/*
 * Copies fetched product prices onto the buy screen from a timer. run switches to the activity's
 * UI thread, and updatePrices matches each product by id, writes its formatted price into the
 * matching label and marks billing ready. For the upgrade product it also opens an upgrade prompt
 * when the screen was launched with page 4. That prompt's button launches billing for the first
 * stored product.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Objects;
import java.util.TimerTask;

class PriceUpdateTask extends TimerTask {
    /**
     * Activity whose package-visible fields this task writes: formattedPrice, the price labels and
     * billingReady.
     */
    final BuyTokensActivity owner;
    /**
     * The list onSkuDetailsResponse received; skuDetailsList on the activity holds the same
     * entries.
     */
    final List productList;

    /**
     * Each matched product overwrites formattedPrice, so after the loop it holds the last matched
     * product's price. Ids that match no case are skipped and leave billingReady unchanged.
     */
    private void updatePrices(List skuList) {


        for (int index = 0; index < skuList.size(); index++) {
            switch (((ProductDetails) skuList.get(index)).getProductId()) {
                case "campaign_tokens":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price1Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens2":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price2Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens3":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price3Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens4":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price4Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens5":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price5Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens6":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price6Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens7":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price7Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "campaign_tokens8":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.price8Text.setText(owner.formattedPrice);
                    owner.billingReady = true;
                    break;
                case "account_upgrade":
                    owner.formattedPrice = ((ProductDetails) skuList.get(index))
                            .getOneTimePurchaseOfferDetails().getFormattedPrice();
                    owner.billingReady = true;
                    // The prompt appears only when the screen was launched with page 4 and isn't
                    // finishing. Its button text uses the upgrade's own price, since
                    // formattedPrice was just set from it.
                    if (Objects.equals(
                            owner.getIntent()
                                    .getStringExtra("page"),
                            "4") && !owner.isFinishing()) {
                        final android.app.AlertDialog upgradeDialog = new android.app.AlertDialog.Builder(owner).create();
                        android.view.View upgradeView = owner.getLayoutInflater().inflate(R.layout.premium_promt, null);
                        upgradeDialog.setView(upgradeView);
                        upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        Objects.requireNonNull(upgradeDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        LinearLayout parent = upgradeView.findViewById(R.id.layout4);
                        Button upgradeButton = upgradeView.findViewById(R.id.upgradeButton);
                        ImageView dismissButton = upgradeView.findViewById(R.id.my_dismiss1);
                        upgradeButton.setText("Upgrade (" + owner.formattedPrice + ")");
                        ViewStyler.styleCardBackground(9, 9, 9, 9, "#ffffff", 0, "#ffffff", 3, parent);
                        ViewStyler.styleCardBackground(9, 9, 9, 9, "#00875a", 0, "#ffffff", 5, upgradeButton);

                        try {
                            upgradeDialog.show();

                        } catch (Exception ignored) {
                        }
                        // Back and outside taps can't close the prompt, so only its two buttons
                        // do.
                        upgradeDialog.setCancelable(false);
                        upgradeButton.setOnClickListener((view) -> onUpgradeClicked(upgradeDialog, view));
                        dismissButton.setOnClickListener((view) -> dismissUpgradeDialog(upgradeDialog, view));
                    }
                    break;
            }
        }

    }

    /**
     * Closes the prompt, then launches billing for entry 0 of skuDetailsList, the position of the
     * upgrade in the requested product list. If prices aren't ready, only a please-wait toast
     * shows.
     */
    private void onUpgradeClicked(android.app.AlertDialog dialog, android.view.View clickedView) {
        dialog.dismiss();
        if (!owner.billingReady) {
            ViewStyler.showPleaseWait(owner.getApplicationContext());
            return;
        }
        owner.launchBillingFlow(owner.skuDetailsList.get(0));
        owner.progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private static void dismissUpgradeDialog(android.app.AlertDialog dialog, android.view.View clickedView) {
        dialog.dismiss();
    }

    PriceUpdateTask(BuyTokensActivity owner, List productList) {
        this.owner = owner;
        this.productList = productList;
    }

    /**
     * Timer threads must not touch views, so the update is posted to the activity's UI thread.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void run() {
        owner.runOnUiThread(() -> updatePrices(productList));
    }
}
