/*
 * Runs a screen with three swipeable tabs where the user buys coin packs or an account upgrade,
 * shares a referral link and sees their balance. onCreate sets up the Firebase handles, the views
 * and a Play Billing client. Once billing connects, queryProducts fetches nine products,
 * onSkuDetailsResponse stores them, and PriceUpdateTask fills in the prices and sets billingReady.
 * A purchase click launches the billing flow and the result is consumed. recordPurchase then
 * writes either the new balance or a pending notice to Firestore, keyed by the device ANDROID_ID,
 * and mirrors it to the Realtime Database before refreshAccount reloads the balance and any server
 * message. onStart probes connectivity and reloads the account, and onResume consumes purchases
 * that were left unconsumed.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BuyTokensActivity extends AppCompatActivity {

    private LinearLayout baseLayout;
    FirebaseFirestore firestore;
    private LinearLayout trashLayout;
    private LinearLayout buyCoinsPageLayout;
    private LinearLayout shareLinkLayout;
    private LinearLayout holderLayout;
    private LinearLayout purchaseOption8Layout;
    private LinearLayout purchaseOption6Layout;
    private LinearLayout purchaseOption4Layout;
    private LinearLayout purchaseOption2Layout;
    private LinearLayout purchaseOption7Layout;
    private LinearLayout purchaseOption5Layout;
    private LinearLayout purchaseOption3Layout;
    private LinearLayout purchaseOption1Layout;
    private LinearLayout tabContainerLayout;
    private LinearLayout referralPageLayout;
    private LinearLayout watchAdPageLayout;
    ViewPager viewPager;
    TabLayout tabLayout;
    private FirebaseAuth auth;
    BillingClient billingClient;
    private RequestHelper requestHelper;
    private ImageView drawerIcon;
    private TextView balanceText;
    ProgressBar progressBar;
    private TextView offer1Text;
    private TextView offer2Text;
    private TextView offer3Text;
    private TextView offer4Text;
    private Button refreshButton;
    private Button referButton;
    private TextView copyKeyText;
    private ImageView shareLinkView;
    private ImageView copyLinkView;
    private SharedPreferences appPreferences;
    private RequestHelper connectivityChecker;
    /**
     * Set to true by PriceUpdateTask once at least one known product price has arrived. Until then
     * every purchase click refuses with a please-wait toast instead of indexing skuDetailsList.
     */
    boolean billingReady = false;
    ArrayList<String> productIds;
    /**
     * Product details in the order the details query returned them. The purchase handlers and the
     * upgrade prompt pick entries by fixed indexes 0 to 8.
     */
    List<ProductDetails> skuDetailsList;
    TextView price1Text;
    TextView price2Text;
    TextView price3Text;
    TextView price4Text;
    TextView price5Text;
    TextView price6Text;
    TextView price7Text;
    TextView price8Text;
    /**
     * Last balance read from the account document. recordPurchase writes this value plus the pack
     * size, so the stored total is only as current as the last refreshAccount.
     */
    private double tokenBalance = 0;
    /**
     * Index of the selected tab, written by the page listener and read by the back handler.
     */
    private double currentPage = 0;
    /**
     * Scratch map reused for the referral request body and then for the referral document. It is
     * replaced or cleared between uses.
     */
    private HashMap<String, Object> requestData = new HashMap<>();
    private String userName = "Guest User";
    /**
     * Formatted price of whichever product PriceUpdateTask handled last. Its initial text has no
     * dollar sign, so recordPurchase's pending branch can't be taken before prices load.
     */
    String formattedPrice = "Unreachable";
    /**
     * Filled once from the sCounties node in the Realtime Database and compared with userLocation
     * in recordPurchase.
     */
    private String countyLocation = "";
    /**
     * Copied from the account document's Location field. String.valueOf turns a missing field into
     * the text null.
     */
    private String userLocation = "";
    private RequestHelper.Callback shortLinkCallback;
    private RequestHelper.Callback offlineCallback;
    /**
     * Created at field initialisation with this activity. showProgress and dismissDialog bracket
     * the referral request.
     */
    MessageDialogs loadingOverlay = new MessageDialogs(this);
    private com.google.firebase.database.DatabaseReference databaseRef;

    /**
     * Binds every view, builds the two request callbacks and fills the product id list. It reads
     * auth, so onCreate must assign auth before calling it.
     */
    @SuppressLint("HardwareIds")
    private void findViews() {
        baseLayout = findViewById(R.id.base);
        trashLayout = findViewById(R.id.trash);
        buyCoinsPageLayout = findViewById(R.id.layout1);
        watchAdPageLayout = findViewById(R.id.layout2);
        referralPageLayout = findViewById(R.id.layout3);
        tabContainerLayout = findViewById(R.id.tablayout);
        drawerIcon = findViewById(R.id.imageview1);
        balanceText = findViewById(R.id.balance);
        progressBar = findViewById(R.id.progressbar1);
        purchaseOption1Layout = findViewById(R.id.linear1);
        purchaseOption3Layout = findViewById(R.id.linear3);
        purchaseOption5Layout = findViewById(R.id.linear5);
        purchaseOption7Layout = findViewById(R.id.linear7);
        offer1Text = findViewById(R.id.in0);
        offer3Text = findViewById(R.id.in2);
        purchaseOption2Layout = findViewById(R.id.linear2);
        purchaseOption4Layout = findViewById(R.id.linear4);
        purchaseOption6Layout = findViewById(R.id.linear6);
        purchaseOption8Layout = findViewById(R.id.linear8);
        offer2Text = findViewById(R.id.in1);
        offer4Text = findViewById(R.id.in3);
        refreshButton = findViewById(R.id.button2);
        referButton = findViewById(R.id.reffer);
        holderLayout = findViewById(R.id.hld);
        shareLinkLayout = findViewById(R.id.linear35);
        copyKeyText = findViewById(R.id.copy_key);
        shareLinkView = findViewById(R.id.share_link);
        copyLinkView = findViewById(R.id.copy);
        price1Text = findViewById(R.id.price1);
        price2Text = findViewById(R.id.price2);
        price3Text = findViewById(R.id.price3);
        price4Text = findViewById(R.id.price4);
        price5Text = findViewById(R.id.price5);
        price6Text = findViewById(R.id.price6);
        price7Text = findViewById(R.id.price7);
        price8Text = findViewById(R.id.price8);
        // Two separate helpers are used: requestHelper carries the referral POST and
        // connectivityChecker carries the reachability GET.
        requestHelper = new RequestHelper(this);
        // Preferences file whose watched string onMessageAccepted appends to.
        appPreferences = getSharedPreferences("watched", MODE_PRIVATE);
        connectivityChecker = new RequestHelper(this);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userName = auth.getCurrentUser().getDisplayName();
            // Keeps only the first word of the display name, so a two-word name is stored on the
            // referral document as its first word.
            if (userName.contains(" ")) {
                userName = userName.split(" ")[0];
            }
        }
        drawerIcon.setOnClickListener(this::openDrawer);
        purchaseOption1Layout.setOnClickListener(this::onPurchaseOption1Click);
        purchaseOption2Layout.setOnClickListener(this::onPurchaseOption2Click);
        purchaseOption3Layout.setOnClickListener(this::onPurchaseOption3Click);
        purchaseOption4Layout.setOnClickListener(this::onPurchaseOption4Click);
        purchaseOption5Layout.setOnClickListener(this::onPurchaseOption5Click);
        purchaseOption6Layout.setOnClickListener(this::onPurchaseOption6Click);
        purchaseOption7Layout.setOnClickListener(this::onPurchaseOption7Click);
        purchaseOption8Layout.setOnClickListener(this::onPurchaseOption8Click);
        refreshButton.setOnClickListener(this::onRefreshClick);
        referButton.setOnClickListener(this::onReferClick);
        // Handles the short-link reply to onReferClick. It shows the link, disables the refer
        // button, records the referral code in Firestore and wires up the share and copy icons.
        shortLinkCallback = new RequestHelper.Callback() {
            @Override
            public void onSuccess(final String tag, final String jsonResponse, final HashMap<String, Object> headersData) {
                try {
                    BuyTokensActivity.this.requestData = new com.google.gson.Gson().fromJson(jsonResponse, new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Object rawShortLink = requestData.get("shortLink");
                    // A reply without shortLink throws here and lands in the catch below, which
                    // shows an error toast and hides the overlay.
                    Objects.requireNonNull(rawShortLink);
                    String shortLink = rawShortLink.toString();
                    // Strips the link's host prefix so only the short code remains. That code
                    // becomes both the query part of the shared link and the Firestore document
                    // id.
                    shortLink = shortLink.replace("https://share.example/", "");
                    String sendShortLink = "Follow this link " + "https://home.example/?" + shortLink + " to boost your YouTube views and subscribers";
                    copyKeyText.setText("https://home.example/?" + shortLink);
                    ViewStyler.styleCardBackground(8, 8, 8, 8, "#ffffff", 0, "#ffffff", 4, shareLinkLayout);
                    shareLinkLayout.setVisibility(View.VISIBLE);
                    holderLayout.setVisibility(View.GONE);
                    // Disabling the button prevents a second link request once a link is showing.
                    referButton.setEnabled(false);
                    ViewStyler.styleCardBackground(8, 8, 8, 8, "#50616161", 0, "#FFFFFF", 4, referButton);
                    requestData = new HashMap<>();
                    String android_id = Settings.Secure.getString(
                            BuyTokensActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    requestData.put("id", android_id);
                    requestData.put("code", shortLink);
                    requestData.put("user_name", userName);
                    // Merge keeps any other fields already on the referral document. The map holds
                    // this device's ANDROID_ID, the code and the user name.
                    firestore.collection(MessageDialogs.adminAccountName).document(shortLink).set(requestData, SetOptions.merge());
                    requestData.clear();
                    shareLinkView.setOnClickListener(view -> shareLink(sendShortLink, view));
                    copyLinkView.setOnClickListener(view -> copyLink(sendShortLink, view));
                    loadingOverlay.dismissDialog();

                } catch (Exception e) {
                    ViewStyler.showToast(BuyTokensActivity.this.getApplicationContext(), "An Error occurred");
                    loadingOverlay.dismissDialog();

                }
            }

            // Hands the whole share message to the system chooser as plain text.
            private void shareLink(String shortLink, View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                BuyTokensActivity.this.startActivity(shareIntent);
            }

            // Puts the full share message on the clipboard, not just the link.
            private void copyLink(String shortLink, View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("clipboard", shortLink);
                clipboard.setPrimaryClip(clip);
                ViewStyler.showToast(getApplicationContext(), "Copied");
            }

            // A network failure only toasts and hides the overlay. The refer button stays enabled
            // so the user can try again.
            @Override
            public void onError(String unusedA, String unusedB) {
                try {
                    ViewStyler.showToast(BuyTokensActivity.this.getApplicationContext(), "Connection error");
                    loadingOverlay.dismissDialog();

                } catch (Exception ignored) {
                }
            }
        };
        // Used only as a reachability probe: success does nothing, and any error opens the offline
        // dialog, whose buttons run the probe again.
        offlineCallback = new RequestHelper.Callback() {
            @Override
            public void onSuccess(String unusedA, String unusedB, HashMap<String, Object> unusedC) {
            }

            @Override
            public void onError(String unusedA, String unusedB) {
                BuyTokensActivity.this.showModernDialog("Device is offline",
                        "Seems you're not connected to the internet. Turn on mobile data or WI-FI and retry.", "Retry now", "Dismiss");

            }
        };
        // Ids are listed in the same order queryProducts requests them: the upgrade first, then
        // the eight coin packs.
        skuDetailsList = new ArrayList<>();
        productIds = new ArrayList<>();
        productIds.add(ViewStyler.accountUpgradeKey);
        productIds.add(ViewStyler.campaignTokensKey);
        productIds.add(ViewStyler.campaignTokensKey + "2");
        productIds.add(ViewStyler.campaignTokensKey + "3");
        productIds.add(ViewStyler.campaignTokensKey + "4");
        productIds.add(ViewStyler.campaignTokensKey + "5");
        productIds.add(ViewStyler.campaignTokensKey + "6");
        productIds.add(ViewStyler.campaignTokensKey + "7");
        productIds.add(ViewStyler.campaignTokensKey + "8");
    }

    /**
     * Serves the three tab pages by moving the existing page layouts out of the activity layout
     * into a freshly inflated container each time the pager creates a page.
     */
    private class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Buy coins";
                case 1:
                    return "Watch Ad";
                case 2:
                    return "Referral";
                default:
                    return null;
            }
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // Inflates a new container. Its linear1 child is the slot the page layout is moved
            // into.
            android.view.View view = ((android.view.LayoutInflater) BuyTokensActivity.this.getBaseContext()
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.empty, null);
            LinearLayout pageContainer = view.findViewById(R.id.linear1);
            ViewParent parent;
            if (position == 0) {

                // A view can have only one parent, so the page is detached from the activity
                // layout or from a previous container before addView. Without this, addView would
                // throw.
                parent = buyCoinsPageLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(buyCoinsPageLayout);
                }
                pageContainer.addView(buyCoinsPageLayout);
            }
            // This check is not chained to the position 0 check, but the positions exclude each
            // other, so at most one page is added.
            if (position == 1) {

                parent = watchAdPageLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(watchAdPageLayout);
                }
                pageContainer.addView(watchAdPageLayout);
            } else if (position == 2) {

                parent = referralPageLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(referralPageLayout);
                }
                pageContainer.addView(referralPageLayout);
            }

            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The container is parked in trashLayout rather than dropped, so the page layout stays
            // attached somewhere until instantiateItem moves it again.
            View view = (View) object;
            container.removeView(view);
            trashLayout.addView(view);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the container view itself as the page key, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public android.os.Parcelable saveState() {
            // Returning null means the pager saves no adapter state across recreation.
            return null;
        }
    }

    /**
     * Builds the pager and tab strip in code, installs the back behaviour and starts a one-time
     * read of the location value. databaseRef must be set before this runs.
     */
    private void setupPagerAndTabs() {
        viewPager = new ViewPager(this);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager.setAdapter(new TabPagerAdapter());
        viewPager.setCurrentItem(0);
        baseLayout.addView(viewPager);
        viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int pageIndex) {
                // The index is stored only for the back handler; page changes do nothing else.
                BuyTokensActivity.this.currentPage = pageIndex;
            }
        });
        tabLayout = new TabLayout(this);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#e53935"));
        tabLayout.setTabTextColors(Color.parseColor("#000000"), Color.parseColor("#e53935"));
        // setupWithViewPager takes its tab titles from getPageTitle, so the three tabs read Buy
        // coins, Watch Ad and Referral.
        tabLayout.setupWithViewPager(viewPager);
        tabContainerLayout.addView(tabLayout);

        // Back goes to the first tab before closing the screen
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Example: on Referral (index 2) a back press selects Buy coins, and a second back
                // press finishes the screen.
                if (BuyTokensActivity.this.currentPage == 0) {
                    finish();
                } else {
                    viewPager.setCurrentItem(0);
                }
            }
        });
        // A single read, not a live listener. A cancelled read leaves countyLocation unchanged.
        databaseRef.child("sCounties").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull @com.google.firebase.database.annotations.NotNull com.google.firebase.database.DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(@NonNull @com.google.firebase.database.annotations.NotNull com.google.firebase.database.DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Object rawValue = snapshot.child("pLocation").getValue();
                    // Throws if the node exists but has no pLocation child.
                    Objects.requireNonNull(rawValue);
                    BuyTokensActivity.this.countyLocation = rawValue.toString();
                }
            }
        });

    }

    /**
     * Sends a back press through the dispatcher, so this icon follows the back rule: on the first
     * tab it closes the screen, otherwise it returns to the first tab.
     */
    private void openDrawer(View clickedView) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Restarts this screen with page 2, which onPostCreate maps to the Watch Ad tab. Finishing
     * this instance and passing zero animations makes the swap look like an in-place reload.
     */
    private void onRefreshClick(android.view.View clickedView) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BuyTokensActivity.class);
        intent.putExtra("page", "2");
        startActivity(intent);
        ViewStyler.showToast(getApplicationContext(), "Failed");
        finish();

        overridePendingTransition(0, 0);
    }

    /**
     * Builds a long-link request whose deep link carries this device's ANDROID_ID, asks for a
     * SHORT suffix and posts it. shortLinkCallback handles the reply.
     */
    private void onReferClick(android.view.View clickedView) {
        String dynamicLinkPayload = "{\n   \"longDynamicLink\": \"https://share.example/?link=";
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String androidDeepLink = "https://share.example/ve?id=" + androidId;
        dynamicLinkPayload = dynamicLinkPayload.concat(androidDeepLink);
        dynamicLinkPayload = dynamicLinkPayload.concat("\",\n" +
                "     \"suffix\": {\n" +
                "    \"option\": \"SHORT\"\n" +
                "   }\n" +
                "}");

        // The hand-built JSON is parsed into a map so it can be handed to requestHelper as the
        // request data.
        this.requestData = new com.google.gson.Gson().fromJson(dynamicLinkPayload,
                new HashMapTypeToken().getType());
        requestHelper.setDataAndVersion(requestData, 1);
        String dynamicLinkUrl = "https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=YOUR_API_KEY";
        String metaData = "short";
        requestHelper.requestData("POST", dynamicLinkUrl, metaData, shortLinkCallback);
        // The overlay is shown after the request starts and is dismissed by both the success and
        // error branches of the callback.
        loadingOverlay.showProgress();
    }

    /**
     * Each option uses a fixed index into skuDetailsList: option 1 launches entry 1, and so on up
     * to option 8 and entry 8. Entry 0 is left for the upgrade prompt in PriceUpdateTask. The
     * spinner is hidden again by onPurchaseConsumed or onResume.
     */
    private void onPurchaseOption1Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(1));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption2Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(2));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption3Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(3));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption4Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(4));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption5Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(5));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption6Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(6));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption7Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(7));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onPurchaseOption8Click(android.view.View clickedView) {
        if (!billingReady) {
            ViewStyler.showPleaseWait(getApplicationContext());
            return;
        }
        launchBillingFlow(skuDetailsList.get(8));
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Both offline-dialog buttons do the same thing: reload the account, close the dialog and
     * probe again. If the device is still offline, the probe's error reopens the dialog.
     */
    private void onNetworkDialogNegative(android.app.AlertDialog dialog, android.view.View clickedView) {
        refreshAccount();
        dialog.dismiss();
        connectivityChecker.requestData("GET", "https://www.google.com", "A", offlineCallback);
    }

    private void onNetworkDialogPositive(android.app.AlertDialog dialog, android.view.View clickedView) {
        refreshAccount();
        dialog.dismiss();
        connectivityChecker.requestData("GET", "https://www.google.com", "A", offlineCallback);
    }

    /**
     * Listener for purchases made through the billing flow. Each successful one is consumed, which
     * credits it through onPurchaseConsumed. A null list or a non-OK code, such as a user cancel,
     * does nothing.
     */
    private void onPurchasesUpdated(BillingResult result,
                                    List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        }
    }

    /**
     * Runs from onResume. It consumes purchases that are paid but not yet acknowledged, so one
     * whose consumption never finished is credited on the next resume. Pending purchases are
     * skipped until their state becomes PURCHASED.
     */
    private void handleExistingPurchases(BillingResult result,
                                         List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    /**
     * After the Realtime Database mirror succeeds, the balance is reloaded and the shared map
     * emptied.
     */
    private void onPaymentSaved(Map<String, Object> requestData, Void unusedB) {
        refreshAccount();
        requestData.clear();
    }

    /**
     * Second step of the pending branch: copies the same map to the payment node under the device
     * id, only after the Firestore write succeeded.
     */
    private void savePayment(String deviceId, Map<String, Object> requestData,
                             Void unusedA) {
        databaseRef.child("payment").child(deviceId).updateChildren(requestData).addOnSuccessListener((result) -> onPaymentSaved(requestData, result));
    }

    private void onPaymentFailed(Exception e) {
        ViewStyler.showToast(getApplicationContext(), "An Error occurred");
    }

    private void onPaymentRemoved(Map<String, Object> requestData, Void unusedB) {
        refreshAccount();
        requestData.clear();
    }

    /**
     * Second step of the credit branch. It removes the balance entry before mirroring to the
     * Realtime Database, so the mirror gets the premium, currency and any message fields but not
     * the balance.
     */
    private void removeAndSavePayment(Map<String, Object> requestData,
                                      String deviceId, Void unused) {
        requestData.remove(ViewStyler.balanceField);
        databaseRef.child("payment").child(deviceId).updateChildren(requestData).addOnSuccessListener((result) -> onPaymentRemoved(requestData, result));
    }

    private void onPaymentSaveFailed(Exception e) {
        ViewStyler.showToast(getApplicationContext(), "An Error occurred");
    }

    /**
     * Applies the account document. A status field puts the account on hold with a contact dialog
     * that has no dismiss icon and skips everything else. Otherwise a balance updates the display,
     * and a server message and the location are read. A failed read shows the maintenance dialog;
     * a missing document changes nothing.
     */
    private void onAccountFetched(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
        Map<String, Object> data;
        if (task.isSuccessful()) {
            com.google.firebase.firestore.DocumentSnapshot document = task.getResult();
            if (document.exists()) {
                data = document.getData();
                Objects.requireNonNull(data);
                if (data.containsKey(MessageDialogs.statusKey)) {
                    showMessageDialog("Account on hold", String.valueOf(data.get(MessageDialogs.statusKey)), "CONTACT US", "https://home.example/talk_to_us", true, false);
                } else {
                    if (data.containsKey(ViewStyler.balanceField)) {
                        Object rawBalance = data.get(ViewStyler.balanceField);
                        Objects.requireNonNull(rawBalance);
                        String balanceValue = rawBalance.toString();
                        // Example: a stored 1250.75 parses to 1250.75 and shows as $ 1250, because
                        // the cast to long truncates.
                        tokenBalance = Double.parseDouble(balanceValue);
                        balanceText.setText("$ " + ((long) tokenBalance));
                        // Message and Location are read only when the document also has a balance.
                        if (data.containsKey("Message")) {
                            showMessageDialog(String.valueOf(data.get("MessageTitle")), String.valueOf(data.get("Message")), String.valueOf(data.get("MessageButton")), String.valueOf(data.get("actionLink")), false, true);
                        }
                        userLocation = String.valueOf(data.get("Location"));
                    }
                }
            }
        } else {
            showModernDialog("Server maintenance", "Our services are under maintenance. This may take up-to 60 minutes, kindly remain calm as we fix this. Thank you for understanding", "Got it!", "Dismiss");
        }
    }


    private static void dismissDialog(android.app.AlertDialog dialog, android.view.View clickedView) {
        dialog.dismiss();
    }

    /**
     * Every accept appends rated to the watched preference string, so repeated accepts keep
     * growing it.
     */
    private void onMessageAccepted(android.app.AlertDialog dialog, Boolean openContact, Intent intent, String actionLink, android.view.View clickedView) {
        dialog.dismiss();
        appPreferences.edit().putString("watched", appPreferences.getString("watched", "").concat("rated")).apply();
        // For the hold dialog, the accept button opens ContactActivity and closes this screen.
        if (openContact) {
            intent.setClass(
                    getApplicationContext(),
                    ContactActivity.class);
            startActivity(intent);
            finish();

        } else {
            try {
                // The Message field is deleted from the account document so onAccountFetched won't
                // show the dialog again, then actionLink opens as a view intent. Any failure here,
                // including no app being able to open the link, is swallowed and only the dialog
                // closes.
                com.google.firebase.firestore.DocumentReference documentRef = firestore.collection(MessageDialogs.adminAccountName).document(Settings.Secure.getString(BuyTokensActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
                HashMap<String, Object> updateData = new HashMap<>();
                updateData.put("Message", FieldValue.delete());
                documentRef.set(updateData, SetOptions.merge());
                intent.setAction(Intent.ACTION_VIEW);
                Objects.requireNonNull(actionLink);
                intent.setData(Uri.parse(actionLink));
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Replaces the stored details with the new result, then schedules PriceUpdateTask 100 ms later
     * on a Timer thread. The task switches to the UI thread before touching views.
     */
    private void onSkuDetailsResponse(BillingResult result, List<ProductDetails> skuDetails) {
        skuDetailsList.clear();
        skuDetailsList.addAll(skuDetails);
        java.util.Timer updateTimer = new java.util.Timer();
        updateTimer.schedule(new PriceUpdateTask(BuyTokensActivity.this, skuDetails), 100);
    }

    /**
     * Coins are credited only after consumption succeeds; the spinner hides either way.
     */
    private void onPurchaseConsumed(Purchase purchase, BillingResult result,
                                    String purchaseToken) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            String deviceId = Settings.Secure.getString(
                    BuyTokensActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            recordPurchase(deviceId, purchase);
        }
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * A successful setup runs the product query. A disconnect starts a new connection, which runs
     * the query again once it succeeds.
     */
    void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectBilling();
            }
        });
    }

    /**
     * Accepts colours with or without a leading #, so both e53935 and #e53935 become #e53935. The
     * colours are applied only above LOLLIPOP; older devices keep the default bar colours.
     */
    public void setStatusBarColors(String hexColor, String otherHexColor) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color
                    .parseColor("#" + hexColor.replace("#", "")));
            w.setNavigationBarColor(Color
                    .parseColor("#" + otherHexColor.replace("#", "")));
        }
    }

    /**
     * Starts a purchase for a single product. The outcome arrives in the listener set in onCreate,
     * not here.
     */
    void launchBillingFlow(ProductDetails productDetails) {
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Shows the offline dialog unless the activity is finishing. Back and outside taps can't close
     * it, so its two buttons are the only way out.
     */
    public void showModernDialog(String title, String message, String positiveText, String negativeText) {
        if (!isFinishing()) {
            final android.app.AlertDialog modernDialog = new android.app.AlertDialog.Builder(BuyTokensActivity.this).create();
            android.view.View modernView = getLayoutInflater().inflate(R.layout.modern_diaog, null);
            modernDialog.setView(modernView);
            modernDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(modernDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            LinearLayout parent = modernView.findViewById(R.id.mdParent);
            TextView heading = modernView.findViewById(R.id.mdHeading);
            TextView body = modernView.findViewById(R.id.mdBody);
            TextView cancel = modernView.findViewById(R.id.mdNegative);
            TextView ok = modernView.findViewById(R.id.mdPositive);
            heading.setText(title);
            body.setText(message);
            ok.setText(positiveText);
            cancel.setText(negativeText);
            ViewStyler.styleRippleBackground(ok, "#ffffff", "#103F51B5", 9, 0, "#ffffff");
            ViewStyler.styleRippleBackground(cancel, "#ffffff", "#103F51B5", 9, 0, "#ffffff");
            ViewStyler.styleCardBackground(9, 9, 9, 9, "#ffffff", 0, "#ffffff", 3, parent);
            // Any exception from show is ignored, and the button listeners below are still
            // attached.
            try {
                modernDialog.show();

            } catch (Exception ignored) {
            }
            modernDialog.setCancelable(false);
            cancel.setOnClickListener((view) -> onNetworkDialogNegative(modernDialog, view));
            ok.setOnClickListener((view) -> onNetworkDialogPositive(modernDialog, view));

        }

    }

    /**
     * Credits a consumed purchase. If countyLocation contains userLocation and the price text has
     * a dollar sign, the account gets a PAYMENT PENDING message and no coins. Otherwise the pack
     * size is added to tokenBalance and written together with premium and currency. Each branch
     * writes Firestore first and mirrors to the Realtime Database only on success.
     */
    public void recordPurchase(String deviceId, Purchase purchase) {
        Task<Void> operation;

        if (countyLocation.contains(userLocation) && formattedPrice.contains("$")) {
            Map<String, Object> paymentData = new HashMap<>();
            paymentData.put("purchase", "Check this purchase");
            paymentData.put(MessageDialogs.messageTitleKey, "PAYMENT PENDING");
            paymentData.put("MessageButton", "Got it");
            paymentData.put("actionLink", "empty_link");
            paymentData.put(MessageDialogs.messageKey, MessageDialogs.paymentPendingMessage);
            operation = firestore
                    .collection(MessageDialogs.adminAccountName)
                    .document(deviceId)
                    .set(paymentData, SetOptions.merge())
                    .addOnSuccessListener((result) -> savePayment(deviceId, paymentData, result));
            operation.addOnFailureListener(this::onPaymentFailed);
        } else {
            Map<String, Object> paymentData = new HashMap<>();
            int balance;
            // Only the purchase's first product decides the amount. Example: with tokenBalance
            // 300, the pack with suffix 3 writes 300 + 9500 = 9800.
            if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey)) {
                balance = 1800;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "2")) {
                balance = 4900;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "3")) {
                balance = 9500;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "4")) {
                balance = 21500;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "5")) {
                balance = 45000;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "6")) {
                balance = 84999;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "7")) {
                balance = 171999;
            } else if (purchase.getProducts().get(0).equals(ViewStyler.campaignTokensKey + "8")) {
                balance = 354999;
            } else {
                // The upgrade and any unmatched id add 0 coins; only the upgrade also attaches its
                // message fields.
                balance = 0;
                if (purchase.getProducts().get(0).equals(ViewStyler.accountUpgradeKey)) {
                    paymentData.put(MessageDialogs.messageTitleKey, ViewStyler.accountUpgradedTitle);
                    paymentData.put("MessageButton", "Proceed");
                    paymentData.put("actionLink", "empty_link");
                    paymentData.put(MessageDialogs.messageKey, MessageDialogs.accountUpdatedMessage);
                }
            }
            // premium is set for every credited purchase, coin packs included.
            paymentData.put("premium", true);
            paymentData.put("Currency", formattedPrice);
            paymentData.put(ViewStyler.balanceField, (tokenBalance + balance));
            operation = firestore.collection(MessageDialogs.adminAccountName).document(deviceId).set(paymentData, SetOptions.merge())
                    .addOnSuccessListener((unused) -> removeAndSavePayment(paymentData, deviceId, unused));
            operation.addOnFailureListener(this::onPaymentSaveFailed);
        }
    }

    /**
     * Starts an asynchronous read of the account document keyed by ANDROID_ID, which
     * onAccountFetched applies. It runs on start, from the offline dialog and after each payment
     * mirror.
     */
    @SuppressLint("SetTextI18n")
    public void refreshAccount() {
        try {
            String deviceId = Settings.Secure.getString(
                    BuyTokensActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            firestore.collection(MessageDialogs.adminAccountName)
                    .document(deviceId).get().addOnCompleteListener(this::onAccountFetched);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a server-driven message. cancelable controls only the dismiss icon; the dialog itself
     * always ignores back and outside taps. The message is rendered as HTML, in legacy mode on N
     * and later.
     */
    public void showMessageDialog(String title, String message, String buttonText, String actionLink, Boolean openContact, Boolean cancelable) {
        if (!isFinishing()) {
            final android.app.AlertDialog messageDialog = new android.app.AlertDialog.Builder(BuyTokensActivity.this).create();
            android.view.View dialogView = getLayoutInflater().inflate(R.layout.my_message, null);
            messageDialog.setView(dialogView);
            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(messageDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ImageView dismissButton = dialogView.findViewById(R.id.my_dismiss);
            TextView acceptButton = dialogView.findViewById(R.id.my_accept);
            TextView titleText = dialogView.findViewById(R.id.my_title);
            TextView messageText = dialogView.findViewById(R.id.my_body);
            LinearLayout dialogBox = dialogView.findViewById(R.id.my_linear);
            if (cancelable) {
                dismissButton.setVisibility(ImageView.VISIBLE);
            } else {
                dismissButton.setVisibility(ImageView.GONE);
            }
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Missing Firestore fields arrive as the text null through String.valueOf, so
                // these checks catch only real nulls passed by callers.
                Objects.requireNonNull(message);
                spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                Objects.requireNonNull(message);
                spanned = Html.fromHtml(message);

            }
            messageText.setText(spanned);
            Objects.requireNonNull(title);
            titleText.setText(title);
            Objects.requireNonNull(buttonText);
            acceptButton.setText(buttonText);
            ViewStyler.styleCardBackground(14, 14, 14, 14, "#FFFFFF", 0, "#000000", 10, dialogBox);
            ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 0, "#e53935", 2, dismissButton);
            ViewStyler.styleRippleBackground(acceptButton, "#000000", "#50000000", 12, 0, "#000000");
            // One intent is created per dialog; onMessageAccepted fills it in when accept is
            // tapped.
            Intent intent = new Intent();
            dismissButton.setOnClickListener((view) -> dismissDialog(messageDialog, view));
            acceptButton.setOnClickListener((view) -> onMessageAccepted(messageDialog, openContact, intent, actionLink, view));
            messageDialog.setCancelable(false);
            try {
                messageDialog.show();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Requests details for the nine one-time products, upgrade first. The result goes to
     * onSkuDetailsResponse.
     */
    void queryProducts() {
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.accountUpgradeKey).setProductType("inapp").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey).setProductType("inapp").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "2").setProductType("inapp").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "3").setProductType("inapp").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "4").setProductType("inapp").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "5").setProductType("inapp").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "6").setProductType("inapp").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "7").setProductType("inapp").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(ViewStyler.campaignTokensKey + "8").setProductType("inapp").build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> onSkuDetailsResponse(result, detailsList));
    }

    /**
     * Consuming lets the same pack be bought again, and its listener triggers crediting through
     * onPurchaseConsumed.
     */
    void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = (result, outToken) -> {
            onPurchaseConsumed(purchase, result, outToken);
        };
        billingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Order matters here: auth must exist before findViews reads it, and databaseRef must exist
     * before setupPagerAndTabs queries it. The billing client is built with pending purchases
     * enabled before connectBilling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_tokens);
        databaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        findViews();
        setupPagerAndTabs();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((result, purchases) -> {
                    onPurchasesUpdated(result, purchases);
                })
                .build();
        // Connecting starts the chain that loads products, prices and billingReady.
        connectBilling();
    }

    /**
     * Styles the views, then selects the tab named by the page extra: 2 opens Watch Ad (index 1)
     * and 3 opens Referral (index 2). Any other value, including the 4 that PriceUpdateTask checks
     * for, stays on Buy coins.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setStatusBarColors("#e53935", "#000000");
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, holderLayout);
        ViewStyler.styleCardBackground(0, 8, 0, 45, "#00875a", 0, "#00875a", 0, offer1Text);
        ViewStyler.styleCardBackground(0, 8, 0, 45, "#00875a", 0, "#00875a", 0, offer2Text);
        ViewStyler.styleCardBackground(0, 8, 0, 45, "#00875a", 0, "#00875a", 0, offer3Text);
        ViewStyler.styleCardBackground(0, 8, 0, 45, "#00875a", 0, "#00875a", 0, offer4Text);
        ViewStyler.styleRippleBackground(drawerIcon, "#ffffff", "#20000000", 360, 0, "#ffffff");
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption1Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption2Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption3Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption4Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption5Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption6Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption7Layout);
        ViewStyler.styleCardBackground(6, 6, 6, 6, "#FFFFFF", 0, "#FFFFFF", 4, purchaseOption8Layout);
        ViewStyler.styleCardBackground(8, 8, 8, 8, "#000000", 0, "#FFFFFF", 4, referButton);
        ViewStyler.styleCardBackground(8, 8, 8, 8, "#000000", 0, "#FFFFFF", 4, refreshButton);
        if (Objects.equals(
                BuyTokensActivity.this
                        .getIntent()
                        .getStringExtra("page"),
                "2")) {
            viewPager.setCurrentItem(1);
        } else if (Objects.equals(
                BuyTokensActivity.this
                        .getIntent()
                        .getStringExtra("page"),
                "3")) {
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up purchases completed while the screen was away or left unconsumed. Hiding the
        // spinner clears one left over from a billing flow.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (result, purchases) -> handleExistingPurchases(result, purchases));
        progressBar.setVisibility(ProgressBar.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Probes connectivity and reloads the account every time the screen becomes visible.
        connectivityChecker.requestData("GET", "https://www.google.com", "A", offlineCallback);
        refreshAccount();
    }

}
