/*
 * Lets the user spend a coin balance on one of three fixed-price video promotion tiers, then
 * follow the running campaign on a card. A Firestore snapshot listener on the user's document,
 * keyed by the device's Android ID, keeps the balance, premium flag and campaign card current. A
 * tier button checks the balance and opens a bottom sheet for a video link. The oEmbed request's
 * callback then debits the balance, writes the campaign fields and publishes a summary to a shared
 * stream document. campaignCost and targetLabel are set by the tier click and read later in that
 * callback, so a tier must be chosen before the link is submitted.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class FastActivity extends AppCompatActivity {
    /**
     * Shows progress while the oEmbed request and the Firestore writes run; every path in
     * responseListener dismisses it.
     */
    MessageDialogs progressHelper;
    
    /**
     * Receives the ViewPager that onPostCreate builds, since the pager is created in code rather
     * than inflated.
     */
    private LinearLayout baseLayout;
    /**
     * Page wrappers removed by PageAdapter.destroyItem are reattached here instead of being
     * dropped.
     */
    private LinearLayout trashLayout;
    private LinearLayout firstPageLayout;
    private FrameLayout secondPageLayout;
    private LinearLayout tabHolder;
    private ImageView menuButton;
    private TextView balanceView;
    private LinearLayout infoLayout;
    private ImageView closeView;
    private TextView hintView;
    private LinearLayout option1Layout;
    private LinearLayout option2Layout;
    private LinearLayout option3Layout;
    private TextView option1Button;
    private TextView option2Button;
    private TextView option3Button;
    private LinearLayout orderHolder;
    private LinearLayout campaignHolder;
    private ImageView thumbnailView;
    private TextView titleView;
    private TextView statusView;
    private TextView targetView;
    private TextView clicksView;

    androidx.viewpager.widget.ViewPager viewPager;
    com.google.android.material.tabs.TabLayout tabLayout;
    
    /**
     * Last balance read from the snapshot listener; it stays 0 until the first snapshot arrives,
     * so every tier reports an insufficient balance before then.
     */
    private double balance = 0;
    /**
     * Holds the pager index as a double; the back handler compares it with 0.
     */
    private double currentPage = 0.0;
    /**
     * Set by whichever tier was clicked and subtracted from balance when the campaign is written.
     */
    private double campaignCost = 0.0;
    
    /**
     * Parsed oEmbed JSON; only the title, thumbnail_url and author_url keys are read from it.
     */
    private HashMap<String, Object> videoInfo = new HashMap<>();
    
    /**
     * Its "watched" string builds up markers; containing "fast" means the info card was dismissed
     * before.
     */
    private SharedPreferences watchedPrefs;
    
    private RequestHelper networkClient;
    private RequestHelper.Callback responseListener;
     FirebaseFirestore firestore;
    private ListenerRegistration campaignRegistration;
    
    private double impressions = 0.0;
    /**
     * True when the user document has a "premium" key at all, whatever its value.
     */
    private boolean premium = false;
    private String youtubeId;
    /**
     * Holds the raw link on submit, but each snapshot overwrites it with the stored "videoID",
     * which is the extracted ID that openVideo appends.
     */
    private String videoLink;
    private String targetLabel;
    
    /**
     * The threshold is the cost minus one, so a balance of 359999 proceeds, while 359998 shows the
     * dialog asking for (long)(360000 - 359998) = 2 more coins.
     */
    private void buyLargestCampaign(View _v) {
      campaignCost = 360000.0;
      if (balance < (360000.0 - 1)) {
        // The true flag makes the dialog's confirm button open BuyTokensActivity on page "1".
        showDialog("Insufficient balance", "You need ".concat(String.valueOf((long)(360000.0 - balance)).concat(" more coins to run this campaign.")), "Get coins", true);
      } else {
        targetLabel = "9500 views and subscribers";
        showCampaignSheet();
      }
    }

    /**
     * Tapping the card forwards to its button, so the card and the button both reach
     * buyMediumCampaign.
     */
    private void clickOption1(View _v) {
    	option1Button.performClick();
    }

    private void clickOption2(View _v) {
    	option2Button.performClick();
    }

    private void clickOption3(View _v) {
    	option3Button.performClick();
    }

    /**
     * Both branches open the same activity and differ only in the "page" extra: "1" for the
     * balance dialog, "4" for the upgrade dialog.
     */
    private void openBuyTokens(AlertDialog _dialog, Boolean _type, View _v) {
    	_dialog.dismiss();
    	
    	Intent intent = new Intent();
    	if (_type) {
    		intent.setClass(getApplicationContext(), BuyTokensActivity.class);
    		intent.putExtra("page", "1");
    	}
    	else {
    		intent.setClass(getApplicationContext(), BuyTokensActivity.class);
    		intent.putExtra("page", "4");
    	}
    	startActivity(intent);
    }

    /**
     * Runs for every snapshot of this device's document. On a listener error it signs out and
     * starts MainActivity, but it does not finish this screen.
     */
    private void onCampaignLoaded(DocumentSnapshot _documentSnapshot, FirebaseFirestoreException _exception) {
    	if (_exception != null) {
    		FirebaseAuth.getInstance().signOut();
    		Intent intent2 = new Intent();
    		intent2.setClass(getApplicationContext(), MainActivity.class);
    		startActivity(intent2);
    	} else {
    		if ((_documentSnapshot != null) && _documentSnapshot.exists()) {
    			Map<String, Object> resultParams = _documentSnapshot.getData();
    			// A status key closes the screen, but finish does not return, so the rest of this
    			// snapshot is still applied.
    			if (resultParams.containsKey(MessageDialogs.statusKey)) {
    				finish();
    			}
    			
    			if (resultParams.containsKey(ViewStyler.balanceField)) {
    				// The value is parsed from toString, so stored longs and doubles both work;
    				// the label truncates it to a whole number.
    				balance = Double.parseDouble(resultParams.get(ViewStyler.balanceField).toString());
    				balanceView.setText("$ ".concat(String.valueOf((long)(balance))));
    			}
    			
    			if (resultParams.containsKey("premium")) {
    				premium = true;
    			} else {
    				premium = false;
    			}
    			
    			// The mere presence of FastCamp swaps the order panel for the campaign card. Its
    			// value, "true" or "false", only chooses between the Live and Completed labels.
    			if (resultParams.containsKey("FastCamp")) {
    				campaignHolder.setVisibility(View.VISIBLE);
    				orderHolder.setVisibility(View.GONE);
    				
    				// These keys are read without checks; responseListener writes them together
    				// with FastCamp.
    				videoLink = resultParams.get("videoID").toString();
    				impressions = Double.parseDouble(resultParams.get("fastImpressions").toString());
    				clicksView.setText(String.valueOf((long)(impressions)));
    				targetView.setText(resultParams.get("target").toString());
    				titleView.setText(resultParams.get("fastTitle").toString());
    				
    				thumbnailView.setAlpha(1f);
    				// Glide draws the spinning drawable as a placeholder until the thumbnail URL
    				// loads.
    				CircularProgressDrawable loadingTransform = new CircularProgressDrawable(FastActivity.this);
    				loadingTransform.setStrokeWidth(5f);
    				loadingTransform.setCenterRadius(30f);
    				loadingTransform.start();
    				RequestManager iconLoader = Glide.with(getApplicationContext());
    				
    				Uri uriPath = Uri.parse(resultParams.get("fastIcon").toString());
    				iconLoader.load(uriPath).placeholder(loadingTransform).into(thumbnailView);
    				if (resultParams.get("FastCamp").toString().equals("true")) {
    					statusView.setText("Live");
    					statusView.setTextColor(0xFF43A047);
    				} else {
    					statusView.setText("Completed");
    					statusView.setTextColor(0xFF616161);
    				}
    			}
    		}
    	}
    }

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
    	// firestore must be assigned before bindViews, which registers the listener. bindViews
    	// must run before setupUi, which uses the bound views and watchedPrefs.
    	super.onCreate(_savedInstanceState);
    	setContentView(R.layout.fast);
    	progressHelper = new MessageDialogs(this);
    	firestore = FirebaseFirestore.getInstance();
    	bindViews();
    	setupUi();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	campaignRegistration.remove();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	checkCampaignStatus();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
    	// Runs after onCreate, so baseLayout and the page layouts are already bound when the
    	// adapter moves them. setupWithViewPager takes its tab titles from getPageTitle.
    	super.onPostCreate(savedInstanceState);
    	viewPager = new androidx.viewpager.widget.ViewPager(this);
    	viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	FastActivity.PageAdapter adapter = new PageAdapter();
    	
    	viewPager.setAdapter(adapter);
    	viewPager.setCurrentItem(0);
    	baseLayout.addView(viewPager);
    	
    	viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
    		@Override
    		public void onPageSelected(int pos) {
    			// Stored so the back handler knows whether to return to page 0 or close the
    			// screen.
    			currentPage = pos;
    		}
    		
    		@Override
    		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    		}
    		
    		@Override
    		public void onPageScrollStateChanged(int state) {
    		}
    	});
    	
    	tabLayout = new com.google.android.material.tabs.TabLayout(this);
    	tabLayout.setTabGravity(com.google.android.material.tabs.TabLayout.GRAVITY_FILL);
    	tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#e53935"));
    	tabLayout.setTabTextColors(Color.parseColor("#000000"), Color.parseColor("#e53935"));
    	tabLayout.setupWithViewPager(viewPager);
    	
    	tabHolder.addView(tabLayout);
    }

    /**
     * Serves exactly two pages. Each instantiation inflates an empty wrapper and moves an existing
     * layout from the content view into it, so page content keeps its bound fields and listeners.
     */
    private class PageAdapter extends androidx.viewpager.widget.PagerAdapter
    {
    	@Override
    	public void destroyItem(ViewGroup container, int position, @NonNull Object object)
    	{
    		View view = (View)object;
    		container.removeView(view);
    		trashLayout.addView(view);
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return 2;
    	}
    	
    	@Override
    	public CharSequence getPageTitle(int position)
    	{
    		switch (position) {
    			case 0:
    			return "Campaign";
    			case 1:
    			return "Analytics";
    			default:
    			return null;
    		}
    	}
    	
    	@Override
    	@NonNull
    	public Object instantiateItem(@NonNull ViewGroup container, int position)
    	{
    		View view = ((LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
    		ViewGroup containerLayout = view.findViewById(R.id.linear1);
    		
    		if (position == 0) {
    			// A view can have only one parent, and addView throws if the child is still
    			// attached, so the layout is detached from its wrapper or from trash first.
    			ViewGroup parentView = (ViewGroup)(firstPageLayout.getParent());
    			if (parentView != null) {
    				parentView.removeView(firstPageLayout);
    			}
    			containerLayout.addView(firstPageLayout);
    		} else if (position == 1) {
    			ViewGroup parentView = (ViewGroup)(secondPageLayout.getParent());
    			if (parentView != null) {
    				parentView.removeView(secondPageLayout);
    			}
    			containerLayout.addView(secondPageLayout);
    		}
    		
    		// The wrapper itself is the key object, which is why isViewFromObject compares by
    		// identity.
    		container.addView(view, 0);
    		return view;
    	}
    	
    	@Override
    	public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    	{
    		return view == object;
    	}
    	
    	@Override
    	public Parcelable saveState()
    	{
    		// Returning null means the pager restores no adapter state after recreation.
    		return null;
    	}
    }

    /**
     * Besides looking up views, this wires every click, opens the Firestore listener and builds
     * the network callback that submitVideoLink later uses.
     */
    @SuppressLint("SetTextI18n")
    private void bindViews()
    {
    	baseLayout = findViewById(R.id.base);
    	trashLayout = findViewById(R.id.trash);
    	firstPageLayout = findViewById(R.id.layout1);
    	secondPageLayout = findViewById(R.id.layout2);
    	tabHolder = findViewById(R.id.tablayout);
    	menuButton = findViewById(R.id.imageview5);
    	balanceView = findViewById(R.id.balance);
    	infoLayout = findViewById(R.id.info);
    	closeView = findViewById(R.id.close);
    	hintView = findViewById(R.id.textview1);
    	option1Layout = findViewById(R.id.linear2);
    	option2Layout = findViewById(R.id.linear3);
    	option3Layout = findViewById(R.id.linear5);
    	option1Button = findViewById(R.id.button1);
    	option2Button = findViewById(R.id.button2);
    	option3Button = findViewById(R.id.button3);
    	orderHolder = findViewById(R.id.holder2);
    	campaignHolder = findViewById(R.id.holder);
    	thumbnailView = findViewById(R.id.thumbIcon);
    	titleView = findViewById(R.id.title);
    	LinearLayout openButton = findViewById(R.id.open);
    	statusView = findViewById(R.id.status);
    	targetView = findViewById(R.id.target);
    	clicksView = findViewById(R.id.clicks);
    	watchedPrefs = getSharedPreferences("watched", MODE_PRIVATE);
    	networkClient = new RequestHelper(this);
    	
    	menuButton.setOnClickListener(view -> openDrawer(view));
    	closeView.setOnClickListener(view -> dismissInfo(view));
    	option1Layout.setOnClickListener(view -> clickOption1(view));
    	option2Layout.setOnClickListener(view -> clickOption2(view));
    	option3Layout.setOnClickListener(view -> clickOption3(view));
    	option1Button.setOnClickListener(view -> buyMediumCampaign(view));
    	option2Button.setOnClickListener(view -> buyPremiumCampaign(view));
    	option3Button.setOnClickListener(view -> buyLargestCampaign(view));
    	openButton.setOnClickListener(view -> openVideo(view));
    	
    	// Any exception while registering is swallowed, and the screen then runs without live
    	// updates.
    	try {
    		// The document ID is the device's Android ID, the same key used by every write to this
    		// collection.
    		campaignRegistration = firestore.collection(MessageDialogs.adminAccountName).document(Settings.Secure.getString(getContentResolver(), "android_id")).addSnapshotListener(
    		(DocumentSnapshot _documentSnapshot, FirebaseFirestoreException _exception) -> {
    			onCampaignLoaded(_documentSnapshot, _exception);
    		});
    	} catch (Exception e) {
    		// Ignore
    	}
    	
    	// The chain runs in order. It parses the oEmbed JSON, then merges the debit and campaign
    	// fields into this device's document. On success it merges a summary into
    	// fastCampaign/stream, switches to page 1, and merges FastCamp "false" into the document
    	// named by the PUSH extra.
    	responseListener = new RequestHelper.Callback() {
    		@Override
    		@SuppressLint("HardwareIds")
    		public void onSuccess(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
    			try {
    				videoInfo = new Gson().fromJson(_response, new TypeToken<HashMap<String, Object>>() { }.getType());
    				HashMap<String, Object> spendMap = new HashMap<>();
    				// Stores the new balance as a whole number; a balance of 50000 with the 49900
    				// tier is written as 100.
    				spendMap.put(ViewStyler.balanceField, (long)(balance - campaignCost));
    				spendMap.put("FastCamp", "true");
    				spendMap.put("videoID", youtubeId);
    				spendMap.put("fastImpressions", 0);
    				spendMap.put("target", targetLabel);
    				// A missing title or thumbnail_url throws here, before any write, and the
    				// catch below reports it as an invalid link.
    				spendMap.put("fastTitle", videoInfo.get("title").toString());
    				spendMap.put("fastIcon", videoInfo.get("thumbnail_url").toString());
    				
    				firestore.collection(MessageDialogs.adminAccountName).document(Settings.Secure.getString(getContentResolver(), "android_id")).set(spendMap, SetOptions.merge()).addOnSuccessListener((Void _result) -> {
    					HashMap<String, Object> insightMap = new HashMap<>();
    					insightMap.put("VideoID", youtubeId);
    					insightMap.put("campaignID", Settings.Secure.getString(getContentResolver(), "android_id"));
    					insightMap.put("fastImpressions", 0);
    					insightMap.put("target", targetLabel);
    					insightMap.put("author", videoInfo.get("author_url").toString());
    					insightMap.put("fastTitle", videoInfo.get("title").toString());
    					insightMap.put("fastIcon", videoInfo.get("thumbnail_url").toString());
    					
    					// Every campaign merges into the single stream document, so its fields
    					// always reflect the latest submission.
    					firestore.collection("fastCampaign").document("stream").set(insightMap, SetOptions.merge()).addOnSuccessListener((Void _result2) -> {
    						viewPager.setCurrentItem(1);
    						Toast.makeText(getApplicationContext(), "Campaign added", Toast.LENGTH_SHORT).show();
    						
    						HashMap<String, Object> resetData = new HashMap<>();
    						resetData.put("FastCamp", "false");
    						// This write targets the document named by the intent's PUSH extra,
    						// not this device's ID; progress is dismissed only when it succeeds.
    						firestore.collection(MessageDialogs.adminAccountName).document(getIntent().getStringExtra("PUSH")).set(resetData, SetOptions.merge()).addOnSuccessListener((Void _result4) -> {
    							progressHelper.dismissDialog();
    						});
    					}).addOnFailureListener((Exception _exception) -> {
    						progressHelper.dismissDialog();
    						ViewStyler.showToast(getApplicationContext(), "An Error occurred");
    					});
    				}).addOnFailureListener((Exception _exception) -> {
    					progressHelper.dismissDialog();
    					ViewStyler.showToast(getApplicationContext(), "An Error occurred");
    				});
    			} catch (Exception e) {
    				// Covers parse errors and missing keys up to the point where the first write
    				// is issued; later failures go to the listeners above.
    				progressHelper.dismissDialog();
    				ViewStyler.showToast(getApplicationContext(), "Invalid video link");
    			}
    		}
    		
    		@Override
    		public void onError(String _tag, String _message) {
    			// Network failures of the oEmbed request end here, with no Firestore write made.
    			progressHelper.dismissDialog();
    			ViewStyler.showToast(getApplicationContext(), "Network unreachable");
    		}
    	};
    }

    /**
     * Same pattern as the other tiers: 49900 coins for the 1100 label; a balance of 49899 or more
     * proceeds.
     */
    private void buyMediumCampaign(View _v) {
      campaignCost = 49900.0;
      if (balance < (49900.0 - 1)) {
        showDialog("Insufficient balance", "You need ".concat(String.valueOf((long)(49900.0 - balance)).concat(" more coins to run this campaign.")), "Get coins", true);
      } else {
        targetLabel = "1100 views and subscribers";
        showCampaignSheet();
      }
    }

    /**
     * 85000 coins for the 3000 label; a balance of 84999 or more proceeds.
     */
    private void buyPremiumCampaign(View _v) {
      campaignCost = 85000.0;
      if (balance < (85000.0 - 1)) {
        showDialog("Insufficient balance", "You need ".concat(String.valueOf((long)(85000.0 - balance)).concat(" more coins to run this campaign.")), "Get coins", true);
      } else {
        targetLabel = "3000 views and subscribers";
        showCampaignSheet();
      }
    }

    private void openVideo(View _v) {
    	Intent openIntent = new Intent();
    	openIntent.setAction(Intent.ACTION_VIEW);
    	// Once a snapshot has loaded, videoLink holds the stored video ID, so this builds the
    	// short share URL from it.
    	openIntent.setData(Uri.parse("https://youtu.be/".concat(videoLink)));
    	startActivity(openIntent);
    }

    private void setupUi() {
    	// The info card stays hidden and the hint is centred once the user has dismissed it
    	// before.
    	if (watchedPrefs.getString("watched", "").contains("fast")) {
    		infoLayout.setVisibility(View.GONE);
    		hintView.setGravity(Gravity.CENTER);
    	}
    	
    	// The campaign card starts hidden; onCampaignLoaded shows it when the document has
    	// FastCamp.
    	campaignHolder.setVisibility(View.GONE);
    	ViewStyler.styleRippleBackground(option1Button, "#000000", "#20ffffff", 50.0d, 0.0d, "#35e53935");
    	ViewStyler.styleRippleBackground(option2Button, "#000000", "#20ffffff", 50.0d, 0.0d, "#35e53935");
    	ViewStyler.styleRippleBackground(option3Button, "#000000", "#20ffffff", 50.0d, 0.0d, "#35e53935");
    	option1Button.setElevation(10);
    	option2Button.setElevation(10);
    	option3Button.setElevation(10);
    	ViewStyler.styleRippleBackground(menuButton, "#ffffff", "#20000000", 360.0d, 0.0d, "#ffffff");
    	ViewStyler.styleCardBackground(360.0d, 360.0d, 360.0d, 360.0d, "#ffffff", 0.0d, "#ffffff", 8.0d, closeView);
    	ViewStyler.styleCardBackground(6.0d, 6.0d, 6.0d, 6.0d, "#ffffff", 0.0d, "#ffffff", 5.0d, infoLayout);
    	ViewStyler.styleCardBackground(8.0d, 8.0d, 8.0d, 8.0d, "#ffffff", 0.0d, "#ffffff", 6.0d, option1Layout);
    	ViewStyler.styleCardBackground(8.0d, 8.0d, 8.0d, 8.0d, "#ffffff", 0.0d, "#ffffff", 6.0d, option2Layout);
    	ViewStyler.styleCardBackground(8.0d, 8.0d, 8.0d, 8.0d, "#ffffff", 0.0d, "#ffffff", 6.0d, option3Layout);
    	setStatusBarColors("#d32f2f", "#000001");
    	
    	// On page 1 back returns to page 0; on page 0 it closes the screen.
    	getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
    		@Override public void handleOnBackPressed() {
    			if (currentPage == 0) {
    				finish();
    			} else {
    				viewPager.setCurrentItem(0);
    			}
    		}
    	});
    }

    private static void dismissSheet(com.google.android.material.bottomsheet.BottomSheetDialog _sheet, View _v) {
    	_sheet.dismiss();
    }

    // Registers the device's app set ID, or closes the screen when that ID is already flagged
    public void checkCampaignStatus() {
    	// A failed lookup of the app set ID is ignored, and the screen stays open.
    	AppSet.getClient(getApplicationContext()).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
    		@SuppressLint("HardwareIds")
    		@Override
    		public void onSuccess(AppSetIdInfo obj) {
    			String appSetId = obj.getId();
    			firestore.collection(ViewStyler.globalKey).document(appSetId).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<DocumentSnapshot>() {
    				@Override
    				public void onComplete(Task<DocumentSnapshot> snapshotTask) {
    					if (snapshotTask.isSuccessful()) {
    						DocumentSnapshot docSnapshot = snapshotTask.getResult();
    						if (docSnapshot.exists()) {
    							Map<String, Object> checkMap = docSnapshot.getData();
    							if (checkMap.containsKey(MessageDialogs.statusKey)) {
    								HashMap<String, Object> warnMap = new HashMap<>();
    								warnMap.put(MessageDialogs.statusKey, MessageDialogs.duplicateAccountMessage);
    								// The status key lands in the document watched by the snapshot
    								// listener, so onCampaignLoaded also closes the screen on any
    								// later snapshot.
    								firestore.collection(MessageDialogs.adminAccountName).document(Settings.Secure.getString(getContentResolver(), "android_id")).set(warnMap, SetOptions.merge()).addOnSuccessListener((Void r) -> { warnMap.clear(); });
    								finish();
    							}
    						} else {
    							// An unseen app set ID gets a document linking it to this device's
    							// Android ID.
    							HashMap<String, Object> seedMap = new HashMap<>();
    							seedMap.put("globalID", appSetId);
    							seedMap.put("createCamp", true);
    							seedMap.put("UID", Settings.Secure.getString(getContentResolver(), "android_id"));
    							firestore.collection(ViewStyler.globalKey).document(appSetId).set(seedMap, SetOptions.merge()).addOnSuccessListener((Void r2) -> { seedMap.clear(); });
    						}
    					}
    				}
    			});
    		}
    	});
    }

    public void setStatusBarColors(String statusHex, String navHex) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		Window w = getWindow();
    		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    		// Strips any "#" and adds one back, so colours given with or without it both parse.
    		w.setStatusBarColor(Color.parseColor("#" + statusHex.replace("#", "")));
    		w.setNavigationBarColor(Color.parseColor("#" + navHex.replace("#", "")));
    	}
    }

    public void showCampaignSheet() {
    	// Only premium users get the link sheet; others get an upgrade dialog whose false flag
    	// opens the token screen on page "4".
    	if (premium) {
    		com.google.android.material.bottomsheet.BottomSheetDialog pickSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(FastActivity.this);
    		View sheetView = getLayoutInflater().inflate(R.layout.pick, null);
    		pickSheet.setContentView(sheetView);
    		// Makes the sheet's default container transparent, so the card background styled below
    		// shows its rounded corners.
    		Objects.requireNonNull(pickSheet.getWindow()).findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
    		pickSheet.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
    		
    		try {
    			pickSheet.show();
    		} catch (Exception e) {
    			// Ignore
    		}
    		// Set after show, so taps outside and back do nothing; only the dismiss or submit
    		// button closes the sheet.
    		pickSheet.setCancelable(false);
    		TextView submitBtn = sheetView.findViewById(R.id.pick_select);
    		LinearLayout linearContainer = sheetView.findViewById(R.id.pick_linear);
    		TextView dismissBtn = sheetView.findViewById(R.id.pick_dismiss);
    		EditText linkInput = sheetView.findViewById(R.id.edittext1);
    		ViewStyler.styleCardBackground(10.0d, 10.0d, 0.0d, 0.0d, "#FFFFFF", 0.0d, "#000000", 10.0d, linearContainer);
    		ViewStyler.styleRippleBackground(dismissBtn, "#e0e0e0", "#30000000", 10.0d, 0.0d, "#9e9e9e");
    		ViewStyler.styleRippleBackground(submitBtn, "#000000", "#30ffffff", 10.0d, 0.0d, "#50e53935");
    		ViewStyler.styleRippleBackground(linkInput, "#ffffff", "#ffffff", 10.0d, 1.0d, "#50000000");
    		dismissBtn.setOnClickListener(view -> dismissSheet(pickSheet, view));
    		submitBtn.setOnClickListener(view -> submitVideoLink(linkInput, pickSheet, view));
    	} else {
    		showDialog("Account upgrade", "To start running premium campaigns, upgrade your account to premium and access unlimited features.", "Upgrade now", false);
    	}
    }

    private void openDrawer(View _v) {
    	// The menu icon acts like back: on page 0 it closes the screen, and on page 1 it returns
    	// to page 0.
    	getOnBackPressedDispatcher().onBackPressed();
    }

    private void dismissInfo(View _v) {
    	// Appends "fast" instead of replacing the string, keeping any markers other screens
    	// stored.
    	watchedPrefs.edit().putString("watched", watchedPrefs.getString("watched", "").concat("fast")).apply();
    	infoLayout.setVisibility(View.GONE);
    	hintView.setGravity(Gravity.CENTER);
    }

    public String extractVideoId(String _link) {
    	// The match is case-insensitive and needs an http or https scheme. The lookahead makes the
    	// ID exactly 11 characters, so a 12-character token fails. The negative lookahead rejects
    	// links that sit inside HTML anchor markup.
    	String regexPattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
    	
    	// This regex pattern will match a YouTube URL and extract the video ID
    	java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
    	java.util.regex.Matcher matcher = pattern.matcher(_link);
    	
    	if (matcher.find()) {
    		// If the regex pattern matches the URL, return the video ID
    		
    		return matcher.group(1);
    	}
    	
    	// If the regex pattern does not match the URL, return null
    	
    	return null;
    }

    private void submitVideoLink(EditText _input, com.google.android.material.bottomsheet.BottomSheetDialog _sheet, View _v) {
    	// The only validation is that the text contains "http"; a link the pattern rejects still
    	// gets a null youtubeId.
    	if (!_input.getText().toString().trim().contains("http")) {
    		_input.setError("Enter video link");
    	} else {
    		youtubeId = extractVideoId(_input.getText().toString().trim());
    		videoLink = _input.getText().toString().trim();
    		// The response arrives asynchronously in responseListener. Progress is shown and the
    		// sheet dismissed right away, not when the request completes.
    		networkClient.requestData("GET", "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" + youtubeId + "&format=json", "A", responseListener);
    		progressHelper.showProgress();
    		_sheet.dismiss();
    	}
    }

    /**
     * _type is passed through to openBuyTokens and chooses the page the confirm button opens.
     */
    public void showDialog(String _title, String _message, String _btnText, Boolean _type) {
    	AlertDialog dialogBox = new AlertDialog.Builder(FastActivity.this).create();
    	View dialogView = getLayoutInflater().inflate(R.layout.offline_dia, null);
    	dialogBox.setView(dialogView);
    	dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Objects.requireNonNull(dialogBox.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	
    	try {
    		dialogBox.show();
    	} catch (Exception e) {
    		// Ignore
    	}
    	// Set after show, so only the two buttons can close the dialog.
    	dialogBox.setCancelable(false);
    	TextView cancelBtn = dialogView.findViewById(R.id.dismiss_offline);
    	TextView confirmBtn = dialogView.findViewById(R.id.connect_offline);
    	TextView headerText = dialogView.findViewById(R.id.title_offline);
    	TextView bodyText = dialogView.findViewById(R.id.text_offline);
    	LinearLayout dialogLayout = dialogView.findViewById(R.id.linear_offline);
    	headerText.setText(_title);
    	bodyText.setText(_message);
    	confirmBtn.setText(_btnText);
    	cancelBtn.setOnClickListener(view -> dismissDialog(dialogBox, view));
    	confirmBtn.setOnClickListener(view -> openBuyTokens(dialogBox, _type, view));
    	ViewStyler.styleRippleBackground(confirmBtn, "#ffffff", "#ffcdd2", 7.0d, 0.0d, "#000000");
    	ViewStyler.styleRippleBackground(cancelBtn, "#ffffff", "#10000000", 7.0d, 0.0d, "#000000");
    	ViewStyler.styleRippleBackground(dialogLayout, "#ffffff", "#ffffff", 8.0d, 0.0d, "#000000");
    }

    private static void dismissDialog(AlertDialog _dialog, View _v) {
    	_dialog.dismiss();
    }
}
