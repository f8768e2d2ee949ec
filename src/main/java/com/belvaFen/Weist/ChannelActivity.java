/*
 * Main signed-in screen: a drawer, bottom tabs that swap three layouts into mainLayout, a list of
 * other users' campaigns from the Realtime Database "CampTangaza" node, and cards for the user's
 * own one or two campaigns from Firestore. onCreate builds views and listeners, onStart calls
 * loadCampaigns for balance, messages, account status and cards, and that in turn starts the
 * promoted-video check through CampaignCompleteListener. Creation buttons go through
 * startCampaignFlow, which waits for the balance and picks CreateActivity extras from flags set by
 * watchCampaign. A RequestHelper probe either warns about being offline or, after a
 * pull-to-refresh, restarts the activity.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.appset.AppSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelActivity extends AppCompatActivity {
	
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Only used to reset backPressCount after 500 ms; it is cancelled in onDestroy, after which
	 * scheduling on it would throw IllegalStateException.
	 */
	private final Timer timer = new Timer();
	private final FirebaseDatabase databaseInstance = FirebaseDatabase.getInstance();
	/**
	 * Last balance read from Firestore; shown truncated and passed to VideoActivity as "bal".
	 */
	double balance = 0;
	private ScrollView vscroll1;
	private LinearLayout mainLayout;
	private LinearLayout layout1;
	private LinearLayout layout2;
	private LinearLayout layout3;
	private TextView titleText;
	/**
	 * getView writes every position it draws here, so it holds the last row rendered, and each
	 * list reload scrolls back to it.
	 */
	private int selectedPosition = 0;
	/**
	 * While true, onChildAdded skips the list reload; onStart sets it back to false.
	 */
	private boolean skipNextUpdate = false;
	private FirebaseAuth auth;
	/**
	 * SharedPreferences file "watched": its "watched" key holds concatenated video ids plus the
	 * markers "redirect" and "rated", and its "notif" key holds the last notification message the
	 * user acted on.
	 */
	SharedPreferences prefs;
	String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.app";
	/**
	 * Holds 0, 1 or 2 for Home, Add coins and Analytics; note that the Analytics menu id is 3 but
	 * maps to 2 here.
	 */
	private double selectedTab = 0;
	/**
	 * Stays "Exception" until CampaignCompleteListener stores a promoted campaignID; forwarded as
	 * the "PUSH" extra.
	 */
	String pushTag = "Exception";
	/**
	 * 0 or 1; a second back press while it is 1 exits.
	 */
	private double backPressCount = 0;
	/**
	 * Set once a balance has been read; until then startCampaignFlow queues the request instead of
	 * opening CreateActivity.
	 */
	private boolean balanceLoaded = false;
	boolean hasYoutubeApp = false;
	private final DatabaseReference notificationsRef = databaseInstance.getReference("koko");
	private TextView balanceText;
	private TextView noCampaignText;
	private LinearLayout noCampaignLayout;

	// FABs
	private FloatingActionButton fab;
	private LinearLayout subsLayout;
	private LinearLayout viewsOnlyLayout;

	// Welcome messages
	private String greeting;
	private String userFirstName = "ClipBoost";

	// Play store info
	double appVersionCode;
	/**
	 * Set by CampaignCompleteListener so the promoted-video sheet or toast appears at most once
	 * per activity instance.
	 */
	boolean premiumNotified = false;

	// Bottom nav
	private BottomNavigationView bottomNav;

	private DrawerLayout drawerLayout;

	// Navigation links
	private LinearLayout fastCampaignLayout;
	private LinearLayout policyLayout;
	private LinearLayout viewOnWebLayout;
	private LinearLayout getPremiumLayout;
	private LinearLayout premiumLayout;
	private LinearLayout helpLineLayout;
	private LinearLayout rateLayout;
	private LinearLayout helpCenterLayout;
	private LinearLayout donateLayout;

	// Campaigns
	private TextView time2Text;
	private TextView impressions2Text;
	private TextView live2Text;
	private TextView vidTitle2Text;
	private TextView timeText;
	private TextView impressionsText;
	private TextView liveText;
	private TextView vidTitleText;
	private LinearLayout deleteLayout2;
	private LinearLayout deleteLayout;
	private ImageView thumbnail2;
	private ImageView liveIcon2;
	private ImageView openLink2;
	private ImageView thumbnail1;
	private ImageView liveIcon1;
	private ImageView openLink1;
	/**
	 * ANDROID_ID; keys the user's document in the adminAccountName collection, with "0" prepended
	 * for the second campaign document.
	 */
	String deviceId;
	FirebaseFirestore firestore;
	private CardView card2;
	private CardView card1;
	private LinearLayout layout2_holder;
	private ListView listView;
	/**
	 * In-memory only and separate from prefs; it decides the "send" extra in onCampaignClicked and
	 * is lost when the activity is recreated.
	 */
	private String watchedVideoIds = "";

	// Notifications
	private TextView notifTitle_tv;
	private TextView notifMessage_tv;
	private LinearLayout notif_holder;
	private final DatabaseReference campaignsRef = databaseInstance.getReference("CampTangaza");
	private ChildEventListener db_listener;
	private ChildEventListener notifListener;
	private ArrayList<HashMap<String, Object>> campaigns = new ArrayList<>();
	private TextView notifAction_tv;
	private LinearLayout coinLayout;
	private LinearLayout appInfoLayout;
	/**
	 * True means a probe reply is only used to warn when offline; checkConnectivity sets it false
	 * after issuing its request so the reply restarts the activity. onStart sets it true again
	 * after its own request.
	 */
	private boolean hasWarnedTraffic = true;

	// Campaign state
	private boolean hasActiveVideo = false;
	/**
	 * Set when the first campaign node exists; it makes startCampaignFlow send fastOne "0".
	 */
	private boolean hasActiveLive = false;

	// Second ads campaign
	private boolean hasSecondCampaign = false;

	// Open the campaign flow once the balance has loaded
	private boolean pendingFastCampaign = false;
	/**
	 * Required watch length in seconds, written by WatchProgressListener.onVideoDuration and read
	 * on every progress tick.
	 */
	double watchSeconds = 0;

	private final String blankText = "";

	/**
	 * initViews must run before initScreen, because initScreen hides and styles the views found
	 * there and builds the greeting from userFirstName set there.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.channel);
		Toolbar _toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		fab = findViewById(R.id._fab);
		drawerLayout = findViewById(R.id._drawer);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				_toolbar,
				R.string.app_name,
				R.string.app_name
		);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		// asisbar is detached from its XML parent before being added to the toolbar, because a
		// view that already has a parent cannot be added elsewhere.
		LinearLayout bar = findViewById(R.id.asisbar);
		bottomNav = findViewById(R.id.nav_bar);
		((ViewGroup) bar.getParent()).removeView(bar);
		_toolbar.addView(bar);

		auth = FirebaseAuth.getInstance();
		firestore = FirebaseFirestore.getInstance();

		// Action bar background
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#FFFFFF"))
		);

		initViews();

		FirebaseApp.initializeApp(this);

		// Start of Logic!
		initScreen();
	}

	/**
	 * The framework calls this after onStart, so the first loadCampaigns from onStart is already
	 * under way when the campaign list and tabs are set up here.
	 */
	@Override
	@SuppressLint("SetTextI18n")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Load campaigns
		try {
			// One-shot read of the whole campaigns node that replaces the list with a fresh
			// adapter; a parse error stops the loop but keeps rows read so far, and a cancelled
			// read leaves the list empty and the holder visible.
			campaignsRef.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onCancelled(@NonNull DatabaseError error) {
					
				}

				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					campaigns = new ArrayList<>();
					try {
						GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<
								HashMap<String, Object>>() {
						};
						Iterable<DataSnapshot> _it = dataSnapshot.getChildren();
						for (DataSnapshot _data : _it) {
							HashMap<String, Object> _map = _data.getValue(_ind);
							campaigns.add(_map);
						}
					} catch (Exception _e) {
						_e.printStackTrace();
					}

					listView.setAdapter(new ChannelActivity.CampaignAdapter(campaigns));
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					// Hides the loading holder once the first list is shown.
					layout2_holder.setVisibility(View.GONE);
				}
			});
		}catch (Exception ignored){}

		// Weight 1 lets mainLayout fill the space left beside its siblings.
		LinearLayout.LayoutParams sl = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
		sl.weight = 1;
		mainLayout.setLayoutParams(sl);
		((ViewGroup) layout1.getParent()).removeView(layout1);
		((ViewGroup) layout2.getParent()).removeView(layout2);
		((ViewGroup) layout3.getParent()).removeView(layout3);

		// The three tab layouts were detached from their XML parents and kept in fields, so tabs
		// can swap them in and out of mainLayout; only Home is attached at start.
		mainLayout.removeAllViews();
		mainLayout.addView(layout1);
		selectedTab = 0;

		Menu bnav_menu = bottomNav.getMenu();
		// Menu ids 0, 1 and 3 must match the cases in onNavItemSelected; id 3 maps to selectedTab
		// 2.
		bnav_menu.add(Menu.NONE, 0, Menu.NONE, "Home").setIcon(R.drawable.home);
		bnav_menu.add(Menu.NONE, 1, Menu.NONE, "Add coins").setIcon(R.drawable.ic_add_shopping_cart_black);
		bnav_menu.add(Menu.NONE, 3, Menu.NONE, "Analytics").setIcon(R.drawable.ic_equalizer_black);

		bottomNav.setOnNavigationItemSelectedListener(this::onNavItemSelected);

		hasYoutubeApp = ViewStyler.isPackageEnabled(getApplicationContext(), "com.google.android.youtube");
	}

	/**
	 * A tab re-adds its layout only when another tab is showing, so reselecting does nothing;
	 * opening Analytics reloads the user's campaign data each time. Every id, known or not,
	 * returns true so the item stays selected.
	 */
	private boolean onNavItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

			case 0:
				if (selectedTab != 0) {
					selectedTab = 0;
					mainLayout.removeAllViews();
					mainLayout.addView(layout1);
					titleText.setText("Home");
				}
				return true;
			case 1:
				if (selectedTab != 1) {
					selectedTab = 1;
					mainLayout.removeAllViews();
					mainLayout.addView(layout2);
					titleText.setText("Add coins");
				}
				return true;
			case 3:
				if (selectedTab != 2) {
					selectedTab = 2;
					mainLayout.removeAllViews();
					mainLayout.addView(layout3);
					titleText.setText("Analytics");

					loadCampaigns();
				}
				return true;
		}
		return true;
	}

	/**
	 * Runs each time the screen becomes visible, including return from CreateActivity or
	 * VideoActivity, so balance and campaign cards refresh on every return. Because
	 * hasWarnedTraffic ends up true, the probe reply either does nothing on success or shows the
	 * offline dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();

		loadCampaigns();

		setFabExpanded(false);

		skipNextUpdate = false;

		// Check internet connection
		requestHelper.requestData(
				"GET",
				"https://www.google.com",
				"A",
				requestCallback
		);
		hasWarnedTraffic = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listeners added in initViews so they stop firing into a destroyed activity;
		// the timer is cancelled for the same reason.
		campaignsRef.removeEventListener(db_listener);
		notificationsRef.removeEventListener(notifListener);
		timer.cancel();
	}

	/**
	 * Finds views, reads device and user identity, and attaches every listener, including the two
	 * Realtime Database child listeners that stay active until onDestroy.
	 */
	@SuppressLint("HardwareIds")
	private void initViews() {
		// Find views
		LinearLayout nav_view = findViewById(R.id._nav_view);
		mainLayout = findViewById(R.id.main);
		vscroll1 = findViewById(R.id.vscroll1);
		layout1 = findViewById(R.id.layout1);
		layout2 = findViewById(R.id.layout2);
		layout3 = findViewById(R.id.layout3);
		titleText = findViewById(R.id.title_text);
		balanceText = findViewById(R.id.balance);
		notif_holder = findViewById(R.id.notify);
		notifTitle_tv = findViewById(R.id.notif_title);
		notifMessage_tv = findViewById(R.id.notif_message);
		notifAction_tv = findViewById(R.id.notif_ok);
		layout2_holder = findViewById(R.id.holder);
		swipeRefresh = findViewById(R.id.swip);
		listView = findViewById(R.id.listview1);
		LinearLayout linear71 = findViewById(R.id.linear71);
		coinLayout = findViewById(R.id.c);
		LinearLayout b = findViewById(R.id.b);
		noCampaignLayout = findViewById(R.id.no_campaign);
		noCampaignText = findViewById(R.id.textview109);
		card1 = findViewById(R.id.card1);
		card2 = findViewById(R.id.card2);
		deleteLayout = findViewById(R.id.delete);
		thumbnail1 = findViewById(R.id.video_image);
		vidTitleText = findViewById(R.id.vid_title);
		openLink1 = findViewById(R.id.open_link);
		liveIcon1 = findViewById(R.id.live_img);
		liveText = findViewById(R.id.live);
		impressionsText = findViewById(R.id.impressions);
		timeText = findViewById(R.id.time);
		deleteLayout2 = findViewById(R.id.delete2);
		thumbnail2 = findViewById(R.id.video_image2);
		vidTitle2Text = findViewById(R.id.vid_title2);
		openLink2 = findViewById(R.id.open_link2);
		liveIcon2 = findViewById(R.id.live_img2);
		live2Text = findViewById(R.id.live2);
		impressions2Text = findViewById(R.id.impressions2);
		time2Text = findViewById(R.id.time2);

		appInfoLayout = nav_view.findViewById(R.id.app_info);

		// Navigation views
		CircleImageView circleImageView = nav_view.findViewById(R.id.c_img);
		TextView emailText = nav_view.findViewById(R.id.email);
		TextView nameText = nav_view.findViewById(R.id.name);
		ImageView nav_imageView = nav_view.findViewById(R.id.imageview9);
		fastCampaignLayout = nav_view.findViewById(R.id.fast_campaign);
		policyLayout = nav_view.findViewById(R.id.policy);
		viewOnWebLayout = nav_view.findViewById(R.id.view_on_web);
		getPremiumLayout = nav_view.findViewById(R.id.get_premium);
		premiumLayout = nav_view.findViewById(R.id.premium);
		helpLineLayout = nav_view.findViewById(R.id.help_line);
		rateLayout = nav_view.findViewById(R.id.rate);
		helpCenterLayout = nav_view.findViewById(R.id.help_center);
		donateLayout = nav_view.findViewById(R.id.donate);

		// SharedPrefs
		prefs = getSharedPreferences("watched", Activity.MODE_PRIVATE);

		// Connectivity checker
		requestHelper = new RequestHelper(this);

		// Get device ID
		deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Set user info
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			FirebaseUser currentUser = auth.getCurrentUser();
			Glide.with(getApplicationContext()).load(Uri.parse(String.valueOf(currentUser.getPhotoUrl()))).into(circleImageView);
			emailText.setText(currentUser.getEmail());
			Glide.with(getApplicationContext()).load(Uri.parse(String.valueOf(currentUser.getPhotoUrl()))).into(nav_imageView);
			userFirstName = currentUser.getDisplayName();
			// Only the text before the first space is kept, so a display name "A B" becomes "A".
			if (userFirstName.contains(" ")) {
				userFirstName = userFirstName.split(" ")[0];
			}
			nameText.setText(userFirstName);
		}

		// Set font
		Typeface mid = Typeface.createFromAsset(super.getAssets(), "fonts/Poppins-Medium.ttf");
		TextView tv_main = findViewById(R.id.textview1);
		TextView tv_2 = findViewById(R.id.textview3);
		TextView tv_3 = findViewById(R.id.textview340);
		titleText.setTypeface(mid);
		tv_main.setTypeface(mid);
		tv_2.setTypeface(mid);
		tv_3.setTypeface(mid);

		// Set styles to views
		ViewStyler.styleRippleBackground(linear71, "#ffffff", "#10000001", 12, 1, "#20000001");
		ViewStyler.styleRippleBackground(coinLayout, "#ffffff", "#10000001", 12, 1, "#20000001");
		ViewStyler.styleRippleBackground(b, "#ffffff", "#10000001", 12, 1, "#20000001");

		// Add listeners
		balanceText.setOnClickListener(_view -> onBalanceClicked(_view));

		// Swipe refresh listener
		swipeRefresh.setOnRefreshListener(() -> checkConnectivity());

		// Buy coins cards
		linear71.setOnClickListener(view -> {
			// linear71 opens BuyTokensActivity at page "2", coinLayout at "1" and b at "3"; the
			// balance text and the premium drawer item reuse coinLayout through performClick.
			openBuyTokensPage2(view);
		});

		coinLayout.setOnClickListener(view -> {
			openBuyTokensPage1(view);
		});

		b.setOnClickListener(view -> {
			openBuyTokensPage3(view);
		});

		// Set up fab modifications
		// Inflate fabs
		View fabs = getLayoutInflater().inflate(R.layout.fabs, null);
		LinearLayout fabContainer = fabs.findViewById(com.belvaFen.Weist.R.id.linear1);
		subsLayout = fabs.findViewById(com.belvaFen.Weist.R.id.subs);
		viewsOnlyLayout = fabs.findViewById(com.belvaFen.Weist.R.id.views_only);

		// The option buttons are moved into the FAB's own parent so they share its container; a
		// view must have no parent before addView.
		if (fabContainer.getParent() != null) {
			((ViewGroup) fabContainer.getParent()).removeView(fabContainer);
		}

		((ViewGroup) fab.getParent()).addView(fabContainer);

		// Apply rotation
		setFabExpanded(false);

		// Modify fabs bg
		ViewStyler.styleRippleBackground(subsLayout, "#FF0000", "#20000001", 9, 0, "#FF0000");
		// Both option buttons start hidden via the setFabExpanded(false) call just before.
		ViewStyler.styleRippleBackground(viewsOnlyLayout, "#FF0000", "#20000001", 9, 0, "#FF0000");

		subsLayout.setElevation(12);
		viewsOnlyLayout.setElevation(12);

		// Add listeners
		subsLayout.setOnClickListener(_view -> onSubscribeFabClicked(_view));

		viewsOnlyLayout.setOnClickListener(_view -> onViewsFabClicked(_view));

		// A long press opens FastActivity through the drawer item's listener, which is attached
		// further down in this method but only needed at click time.
		fab.setOnLongClickListener(_view -> onFabLongClicked(_view));

		fab.setOnClickListener(_view -> onFabClicked(_view));

		// Create listeners
		db_listener = new ChildEventListener() {

			@Override
			public void onCancelled(@NonNull DatabaseError error) {

			}

			// Firebase calls onChildAdded once per existing child right after the listener is
			// attached and then once per new child; each call rereads the whole node, so with 10
			// campaigns the first attach triggers 10 full reads and 10 adapter rebuilds.
			@Override
			public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildKey) {
				try {
					if (!skipNextUpdate) {
						campaignsRef.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onCancelled(@NonNull DatabaseError error) {

							}

							@Override
							public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
								campaigns = new ArrayList<>();
								try {
									GenericTypeIndicator<HashMap<String, Object>> _ind =
											new GenericTypeIndicator<HashMap<String, Object>>() {
											};
									Iterable<DataSnapshot> _it = dataSnapshot.getChildren();
									for (DataSnapshot _data : _it) {
										HashMap<String, Object> _map = _data.getValue(_ind);
										campaigns.add(_map);
									}

								} catch (Exception _e) {
									_e.printStackTrace();
								}

								listView.setAdapter(new ChannelActivity.CampaignAdapter(campaigns));
								((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
								listView.setSelection(selectedPosition);
							}
						});
					}
				} catch (Exception ignored) {

				}
			}

			// Any child edit, such as an impression count changing, reloads the full list and
			// hides the loading holder.
			@Override
			public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildKey) {
				try {
					campaignsRef.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onCancelled(@NonNull DatabaseError error) {

						}

						@Override
						public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
							campaigns = new ArrayList<>();
							try {
								GenericTypeIndicator<HashMap<String, Object>> _ind =
										new GenericTypeIndicator<HashMap<String, Object>>() {
										};
								Iterable<DataSnapshot> _it = dataSnapshot.getChildren();
								for (DataSnapshot _data : _it) {
									HashMap<String, Object> _map = _data.getValue(_ind);
									campaigns.add(_map);
								}

							} catch (Exception _e) {
								_e.printStackTrace();
							}

							listView.setAdapter(new ChannelActivity.CampaignAdapter(campaigns));
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							listView.setSelection(selectedPosition);
							layout2_holder.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildKey) {

			}

			// Only this path sorts by campaign_id before showing; a sort failure is ignored and
			// the unsorted list is shown.
			@Override
			public void onChildRemoved(@NonNull DataSnapshot snapshot) {
				try {
					campaignsRef.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onCancelled(@NonNull DatabaseError error) {

						}

						@Override
						public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
							campaigns = new ArrayList<>();
							try {
								GenericTypeIndicator<HashMap<String, Object>> _ind =
										new GenericTypeIndicator<HashMap<String, Object>>() {
										};
								Iterable<DataSnapshot> _it = dataSnapshot.getChildren();
								for (DataSnapshot _data : _it) {
									HashMap<String, Object> _map = _data.getValue(_ind);
									campaigns.add(_map);
								}

							} catch (Exception _e) {
								_e.printStackTrace();
							}

							// Sort the campaigns by id
							try {
								ViewStyler.sortMaps(campaigns, "campaign_id", false, false);
							} catch (Exception ignored) {

							}

							listView.setAdapter(new ChannelActivity.CampaignAdapter(campaigns));
							((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
							listView.setSelection(selectedPosition);
						}
					});
				} catch (Exception ignored) {

				}
			}
		};

		// Attached only after the listener object exists; onDestroy removes the same instance.
		campaignsRef.addChildEventListener(db_listener);

		requestCallback = new RequestHelper.Callback() {
			@Override
			public void onSuccess(String tag, String response, HashMap<String, Object> responseHeaders) {
				// After a pull-to-refresh, any successful reply relaunches this activity without
				// animation and finishes the current one; swipeRefresh is disabled so no second
				// refresh starts meanwhile.
				if (!hasWarnedTraffic) {
					// Refresh screen
					swipeRefresh.setEnabled(false);
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ChannelActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			}

			@Override
			public void onError(String tag, String message) {
				// Success and failure both relaunch after a pull-to-refresh; only the onStart and
				// retry probes reach the offline warning.
				if (!hasWarnedTraffic) {
					// Refresh screen
					swipeRefresh.setEnabled(false);
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ChannelActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else {
					// Show warning only if offline
					showMessageDialog(
							"You are offline",
							"Seems you're not connected to the internet. Turn on mobile data or WI-FI and retry.",
							"Retry now",
							"Dismiss"
					);
				}
			}
		};

		// Only onChildChanged acts, so notifications already present when the listener attaches
		// are ignored and the banner appears only when a child under "koko" is edited while this
		// screen is alive.
		notifListener = new ChildEventListener() {
			@Override
			public void onCancelled(@NonNull DatabaseError error) {

			}

			@Override
			public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildKey) {

			}

			@Override
			public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildKey) {
				HashMap<String, Object> m = snapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {
				});

				try {
					String oldNotif = prefs.getString("notif", "");
					// A message equal to the last acknowledged one stored under "notif" is not
					// shown again; a missing message or action key throws and is printed.
					if (!oldNotif.equals(Objects.requireNonNull(m.get("message")).toString())) {
						notif_holder.setVisibility(View.VISIBLE);
						notifTitle_tv.setText(greeting);
						notifMessage_tv.setText(Objects.requireNonNull(m.get("message")).toString());
						notifAction_tv.setText(Objects.requireNonNull(m.get("action")).toString());
						// The message is marked acknowledged only when the action is tapped; a
						// missing link then throws after the banner is hidden and the message
						// stored, and the exception is ignored.
						notifAction_tv.setOnClickListener(_view -> {
							try {
								notif_holder.setVisibility(View.GONE);
								prefs.edit().putString("notif", Objects.requireNonNull(m.get("message")).toString()).apply();
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(Objects.requireNonNull(m.get("link")).toString()));
								startActivity(intent);
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							} catch (Exception ignored) {

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
			}

			@Override
			public void onChildRemoved(@NonNull DataSnapshot snapshot) {
			}
		};

		notificationsRef.addChildEventListener(notifListener);

		// App data
		appInfoLayout.setOnClickListener(view -> {
			openAppData(view);
		});

		// Fast campaign
		fastCampaignLayout.setOnClickListener(view -> {
			openFastCampaign(view);
		});

		// Policy and guidelines
		policyLayout.setOnClickListener(view -> {
			openPolicy(view);
		});

		// View on web
		viewOnWebLayout.setOnClickListener(view -> {
			openWebsite(view);
		});

		// Get premium
		getPremiumLayout.setOnClickListener(view -> {
			openProVersion(view);
		});

		// Premium status
		premiumLayout.setOnClickListener(view -> {
			// The premium item just forwards to the first buy-coins card.
			onCoinsClicked(view);
		});

		// Contact
		helpLineLayout.setOnClickListener(view -> {
			openContact(view);
		});

		// Rate
		rateLayout.setOnClickListener(view -> {
			openProPage(view);
		});


		// Faq
		helpCenterLayout.setOnClickListener(view -> {
			openFaq(view);
		});

		// Donations
		donateLayout.setOnClickListener(view -> {
			openDonate(view);
		});

	}

	/**
	 * The whole setup sits in one try, so an exception stops the remaining steps silently; for
	 * example appVersionCode then stays 0 and any stored versionCode above 0 brings up the update
	 * prompt.
	 */
	private void initScreen() {
		try {
			deleteLayout.setVisibility(View.GONE);
			deleteLayout2.setVisibility(View.GONE);
			notif_holder.setVisibility(View.GONE);
			card1.setVisibility(View.GONE);
			card2.setVisibility(View.GONE);

			// Start state: the no-campaign message is shown and the cards and scroll are hidden
			// until loadCampaigns finds a campaign.
			noCampaignLayout.setVisibility(View.VISIBLE);
			vscroll1.setVisibility(View.GONE);

			LinearLayout.LayoutParams sl = (LinearLayout.LayoutParams) noCampaignLayout.getLayoutParams();
			sl.weight = 1;
			noCampaignLayout.setLayoutParams(sl);

			ViewStyler.styleRippleBackground(policyLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(viewOnWebLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(premiumLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(getPremiumLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(helpLineLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(helpCenterLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(appInfoLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(rateLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(fastCampaignLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleRippleBackground(donateLayout, "#ffffff", "#10000000", 0, 0, "#ffffff");

			ViewStyler.styleCardBackground(6, 6, 6, 6, "#ffffff", 0, "#ffffff", 3, notif_holder);

			ViewStyler.styleCardBackground(6, 6, 0, 0, "#d32f2f", 0, "#ffffff", 0, notifTitle_tv);

			ViewStyler.styleCardBackground(180, 180, 180, 180, "#d32f2f", 0, "#d32f2f", 4, notifAction_tv);

			fab.setTransitionName(blankText);

			setStatusAndNavColors("#D32F2F", "#000000");

			// Get context specific items
			int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Hours 0–11 give morning, 12–15 afternoon and 16–23 evening, so 15:59 is afternoon
			// and 16:00 evening.
			if (timeOfDay < 12) {
				greeting = "Good morning ";
			} else if (timeOfDay < 16) {
				greeting = "Good afternoon ";
			} else {
				greeting = "Good evening ";
			}

			// Produces text such as "Good morning <first name>, " used as the notification title
			// and the welcome dialog's opening.
			greeting = greeting.concat(userFirstName + ", ");

			// Load app version code
			PackageManager packageManager = this.getPackageManager();
			try {
				PackageInfo appInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				appVersionCode = appInfo.versionCode;

				playStoreUrl = "https://play.google.com/store/apps/details?id=" + appInfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				// The rethrown RuntimeException is caught by the outer catch, so a lookup failure
				// only skips the version and store link.
				throw new RuntimeException(e);
			}

		} catch (Exception ignored) {

		}

		// Registered outside the try so back handling works even if setup above failed.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					// The first press shows a toast and schedules a reset after 500 ms; a second
					// press in that window calls finishAffinity. Presses at 0 and 300 ms exit,
					// presses at 0 and 600 ms just show the toast twice.
					if (backPressCount == 0) {
						backPressCount++;
						ViewStyler.showToast(getApplicationContext(), "Tap again to exit");
						TimerTask resetBackPress = new TimerTask() {
							@Override
							public void run() {
								// TimerTask runs on the timer's background thread, so the reset is
								// posted to the UI thread where backPressCount is otherwise read
								// and written.
								runOnUiThread(() -> backPressCount = 0);
							}
						};
						timer.schedule(resetBackPress, 500);
					} else {
						finishAffinity();
					}
				}
			}
		});
	}

	// Monitor internet connection
	private RequestHelper requestHelper;

	/**
	 * Pull-to-refresh handler; the flag is cleared after the request is issued so the reply,
	 * whatever it is, relaunches the screen.
	 */
	private void checkConnectivity() {
		try {
			requestHelper.requestData(
					"GET",
					"https://www.google.com",
					"A",
					requestCallback
			);
			hasWarnedTraffic = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private RequestHelper.Callback requestCallback;

	/**
	 * Shared by the offline, maintenance and welcome messages; both buttons reload campaigns, and
	 * Retry also sends a new probe.
	 */
	public void showMessageDialog(String title, String body, String positiveText, String negativeText) {
		if (!isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(ChannelActivity.this).create();
			View view = getLayoutInflater().inflate(R.layout.modern_diaog, null);
			dialog.setView(view);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// Find view
			LinearLayout dialog_bg = view.findViewById(R.id.mdParent);
			TextView title_text = view.findViewById(R.id.mdHeading);
			TextView body_text = view.findViewById(R.id.mdBody);
			TextView negative_text = view.findViewById(R.id.mdNegative);
			TextView positive_text = view.findViewById(R.id.mdPositive);

			title_text.setText(title);
			body_text.setText(body);
			positive_text.setText(positiveText);
			negative_text.setText(negativeText);

			ViewStyler.styleRippleBackground(positive_text, "#ffffff", "#103F51B5", 9, 0, "#ffffff");
			ViewStyler.styleRippleBackground(negative_text, "#ffffff", "#103F51B5", 9, 0, "#ffffff");

			ViewStyler.styleCardBackground(9, 9, 9, 9, "#ffffff", 0, "#ffffff", 3, dialog_bg);

			try {
				dialog.show();
			} catch (Exception e) {

			}

			// Applied after show; only the two buttons close the dialog.
			dialog.setCancelable(false);

			negative_text.setOnClickListener(view1 -> onConnectionDismissClicked(dialog, view1));

			positive_text.setOnClickListener(view12 -> onConnectionRetryClicked(dialog, view12));

		}
	}

	private void onConnectionRetryClicked(AlertDialog dialog, View v) {
		loadCampaigns();
		dialog.dismiss();
		requestHelper.requestData(
				"GET",
				"https://www.google.com",
				"A",
				requestCallback
		);
	}

	private void onConnectionDismissClicked(AlertDialog dialog, View v) {
		loadCampaigns();
		dialog.dismiss();
	}


	/**
	 * Reads the user's document keyed by deviceId and takes one branch: a status key shows an
	 * on-hold alert and loads nothing else, a balance loads the normal screen, a document without
	 * balance grants the welcome bonus, a missing document signs out to MainActivity, and a failed
	 * read shows the maintenance message.
	 */
	@SuppressLint({"HardwareIds", "SetTextI18n"})
	public void loadCampaigns() {
		try {
			firestore.collection(MessageDialogs.adminAccountName).document(deviceId).get()
					.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							DocumentSnapshot _doc = task.getResult();
							if (_doc.exists()) {
								Map<String, Object> m = _doc.getData();
								Objects.requireNonNull(m);
								if (m.containsKey(MessageDialogs.statusKey)) {
									// Account in hold
									showAlert(
											"Account on hold",
											String.valueOf(m.get(MessageDialogs.statusKey)),
											"CONTACT US",
											"https://app.example/talk_to_us",
											true,
											false,
											false
									);
								} else if (m.containsKey(ViewStyler.balanceField)) {
									// The balance may be stored as Long or Double, so it is parsed
									// from text; 1250.75 is shown as "$ 1250".
									balance = Double.parseDouble(Objects.requireNonNull(m.get(ViewStyler.balanceField)).toString());
									balanceText.setText("$ " + (long) balance);
									balanceLoaded = true;
									// A queued creation request is replayed as a FAB click, which
									// opens the option buttons rather than starting the flow
									// directly.
									if (pendingFastCampaign) {
										pendingFastCampaign = false;
										fab.performClick();
									}

									// Check for message
									if (m.containsKey("Message")) {
										// These flags show a dismiss icon and make the button
										// clear the Message field and open actionLink; a missing
										// MessageTitle or MessageButton is shown as the text
										// "null".
										showAlert(
												String.valueOf(m.get("MessageTitle")),
												String.valueOf(m.get("Message")),
												String.valueOf(m.get("MessageButton")),
												String.valueOf(m.get("actionLink")),
												false,
												true,
												false
										);
									}

									// Check for recent campaign
									if (m.containsKey("campaign")) {
										// Load campaign status
										watchCampaign(deviceId, false);

										// watchCampaign decides separately, from the Realtime
										// Database node, whether this campaign is still active or
										// completed.
										card1.setVisibility(View.VISIBLE);
										vscroll1.setVisibility(View.VISIBLE);
										noCampaignLayout.setVisibility(View.GONE);

										timeText.setText(m.get("campTime").toString());
										impressionsText.setText(String.valueOf(Objects.requireNonNull(m.get("impressions"))) + " / " + Objects.requireNonNull(m.get("over")) + " clicks");
										if (impressionsText.getText().toString().contains(".")) {
											impressionsText.setText(impressionsText.getText().toString().replace(".0", blankText));
										}

										// Show loader as we fetch the image
										CircularProgressDrawable _circular = new CircularProgressDrawable(this);
										_circular.setStrokeWidth(5);
										_circular.setCenterRadius(30);
										_circular.start();

										// Load thumbnail
										Glide.with(getApplicationContext()).load(Uri.parse(m.get("c_thumbnail").toString())).placeholder(_circular).into(thumbnail1);
										vidTitleText.setText(m.get("c_title").toString());
										thumbnail1.setAlpha(1f);

										openLink1.setOnClickListener(_view -> openYoutubeVideo(m, _view));

										// Load second
										if (m.containsKey("isSecond")) {
											// The second card is read only when the user's
											// document carries an isSecond key.
											loadSecondCampaign();
										}
									} else {
										// Show no recent data
										noCampaignLayout.setVisibility(View.VISIBLE);
										card1.setVisibility(View.GONE);
										noCampaignText.setText("No recent data");
									}

									// bonusGranted is set only on the welcome branch, so a user
									// who just received the bonus is not offered the promoted
									// video until the activity is recreated.
									if (!bonusGranted) {
										loadFastCampaign();
									}

								} else {
									// No balance yet: grant the welcome bonus
									bonusGranted = true;
									// Welcome bonus of 950 written with merge; only after it
									// succeeds does the welcome dialog appear and the app set id
									// get registered.
									HashMap<String, Object> filler = new HashMap<>();
									filler.put(ViewStyler.balanceField, 950);
									firestore.collection(MessageDialogs.adminAccountName)
											.document(deviceId)
											.set(filler, SetOptions.merge())
											.addOnSuccessListener(unused -> {
												showMessageDialog(
														"WELCOME",
														greeting + "grow your channel with just a few clicks. You have been awarded 950 coins to run your first campaign.",
														"GOT IT",
														"DISMISS"
												);
												fetchAppSetId();
											});
								}
							} else {
								// Account deleted
								FirebaseAuth auth = FirebaseAuth.getInstance();
								auth.signOut();
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), MainActivity.class);
								startActivity(intent);
								finish();
							}

						} else {
							// Any failed read, including an offline one, shows this maintenance
							// message.
							showMessageDialog(
									"Server maintenance",
									"Our services are under maintenance. This may take up-to 60 minutes, kindly remain calm as we fix this. Thank you for understanding",
									"Got it!",
									"Dismiss"
							);
						}
					});
		} catch (Exception ignored) {

		}
	}

	/**
	 * Reads the document's "videoID" key, not the "VideoID" key used by the promoted stream.
	 */
	private void openYoutubeVideo(Map map, View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://youtu.be/" + Objects.requireNonNull(map.get("videoID"))));
		startActivity(intent);
	}

	@SuppressLint({"HardwareIds", "SetTextI18n"})
	public void loadSecondCampaign() {
		try {
			firestore.collection(MessageDialogs.adminAccountName)
					.document("0".concat(deviceId))
					.get()
					.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							DocumentSnapshot _doc = task.getResult();
							if (_doc.exists()) {
								Map<String, Object> m = _doc.getData();
								Objects.requireNonNull(m);
								if (m.containsKey("campaign")) {
									// Second campaign exists

									// Load campaign status
									watchCampaign("0".concat(deviceId), true);

									card2.setVisibility(View.VISIBLE);

									time2Text.setText(m.get("campTime").toString());
									impressions2Text.setText(String.valueOf(Objects.requireNonNull(m.get("impressions"))) + " / " + Objects.requireNonNull(m.get("over")) + " clicks");
									if (impressions2Text.getText().toString().contains(".")) {
										impressions2Text.setText(impressions2Text.getText().toString().replace(".0", blankText));
									}

									// Show loader as we fetch the image
									CircularProgressDrawable _circular = new CircularProgressDrawable(this);
									_circular.setStrokeWidth(5);
									_circular.setCenterRadius(30);
									_circular.start();

									// Load thumbnail
									Glide.with(getApplicationContext()).load(Uri.parse(m.get("c_thumbnail").toString())).placeholder(_circular).into(thumbnail2);
									vidTitle2Text.setText(m.get("c_title").toString());
									thumbnail2.setAlpha(1f);

									openLink2.setOnClickListener(_view -> openSecondYoutubeVideo(m, _view));
								}
							}
						}
					});
		} catch (Exception ignored) {

		}
	}

	private void openSecondYoutubeVideo(Map map, View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://youtu.be/" + Objects.requireNonNull(map.get("videoID"))));
		startActivity(intent);
	}

	/**
	 * Existence of CampTangaza/<campaignID> marks the campaign as active, otherwise as completed.
	 * An active second campaign sets hasActiveVideo; an active first one sets hasActiveLive and
	 * hasSecondCampaign, which together steer startCampaignFlow and the sendSecond extra.
	 */
	@SuppressLint({"SetTextI18n", "HardwareIds"})
	public void watchCampaign(String campaignID, Boolean isSecond) {
		databaseInstance.getReference().child("CampTangaza").child(campaignID).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onCancelled(@NonNull DatabaseError error) {

			}

			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					if (isSecond) {
						hasActiveVideo = true;

						deleteLayout2.setVisibility(View.VISIBLE);
						ViewStyler.styleRippleBackground(deleteLayout2, "#e53935", "#10000001", 12, 0, "#15000001");
						live2Text.setText("Active");
						live2Text.setTextColor(Color.parseColor("#00875a"));
						liveIcon2.setImageResource(R.drawable.ic_live);
						tintIcon(liveIcon2, "#00875a", "#00875a");
						// The delete sheet removes the node keyed "0" plus deviceId.
						deleteLayout2.setOnClickListener(_v -> showDeleteSheet(deleteLayout2, "0" + deviceId, true));
					} else {
						hasSecondCampaign = true;
						hasActiveLive = true;

						deleteLayout.setVisibility(View.VISIBLE);
						ViewStyler.styleRippleBackground(deleteLayout, "#e53935", "#10000001", 12, 0, "#15000001");
						liveText.setText("Active");
						liveText.setTextColor(Color.parseColor("#00875a"));
						liveIcon1.setImageResource(R.drawable.ic_live);
						tintIcon(liveIcon1, "#00875a", "#00875a");
						deleteLayout.setOnClickListener(_v -> showDeleteSheet(deleteLayout, deviceId, false));
					}
				} else {
					if (isSecond) {
						live2Text.setTextColor(Color.parseColor("#757575"));
						live2Text.setText("Completed");
						deleteLayout2.setVisibility(View.GONE);
						liveIcon2.setImageResource(R.drawable.ic_check);
						tintIcon(liveIcon2, "#757575", "#757575");
					} else {
						liveText.setTextColor(Color.parseColor("#757575"));
						liveText.setText("Completed");
						deleteLayout.setVisibility(View.GONE);
						liveIcon1.setImageResource(R.drawable.ic_check);
						tintIcon(liveIcon1, "#757575", "#757575");
					}
				}
			}
		});
	}

	/**
	 * Deleting removes the campaign node, hides the passed view and labels the card "Deleted"; the
	 * removal also fires onChildRemoved, which reloads the list.
	 */
	@SuppressLint("SetTextI18n")
	public void showDeleteSheet(View view, String campaignID, Boolean isSecond) {
		BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		View sheetView = getLayoutInflater().inflate(R.layout.delete_campaign, null);
		bottomSheetDialog.setContentView(sheetView);
		Objects.requireNonNull(bottomSheetDialog.getWindow()).findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
		bottomSheetDialog.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
		try {
			bottomSheetDialog.show();
		} catch (Exception ignored) {

		}
		ImageView dismiss = sheetView.findViewById(R.id.dismiss_del);
		Button delete = sheetView.findViewById(R.id.delete_del);

		LinearLayout del_bg = sheetView.findViewById(R.id.linear_del);

		ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 0, "#e53935", 2, dismiss);

		ViewStyler.styleCardBackground(20, 20, 0, 0, "#FFFFFF", 0, "#000000", 10, del_bg);

		ViewStyler.styleRippleBackground(delete, "#e53935", "#10000000", 9, 0, "#ffffff");

		dismiss.setOnClickListener(view1 -> {
			bottomSheetDialog.dismiss();
		});

		delete.setOnClickListener(view2 -> {
			bottomSheetDialog.dismiss();
			view.setVisibility(View.GONE);
			campaignsRef.child(campaignID).removeValue();
			Toast toast = Toast.makeText(getApplicationContext(), "Campaign deleted", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			if (isSecond) {
				hasActiveVideo = false;
				live2Text.setTextColor(Color.parseColor("#757575"));
				live2Text.setText("Deleted");
				liveIcon2.setImageResource(R.drawable.ic_check);
				tintIcon(liveIcon2, "#757575", "#757575");
			} else {
				hasActiveLive = false;
				liveText.setTextColor(Color.parseColor("#757575"));
				liveText.setText("Deleted");
				liveIcon1.setImageResource(R.drawable.ic_check);
				tintIcon(liveIcon1, "#757575", "#757575");
			}
		});

	}

	/**
	 * createIntent is a reused field, so each call overwrites the same four extras; the FAB serves
	 * as the shared element for the scene transition.
	 */
	public void openCreateCampaign(String fastOne, String viewsOnly) {
		createIntent.setClass(getApplicationContext(), CreateActivity.class);
		createIntent.putExtra("fastOne", fastOne);
		createIntent.putExtra("views_only", viewsOnly);
		createIntent.putExtra("sendSecond", hasSecondCampaign ? "1" : "0");
		createIntent.putExtra("PUSH", pushTag);
		fab.setTransitionName(blankText);
		ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(ChannelActivity.this, fab, blankText);
		startActivity(createIntent, options.toBundle());
	}

	/**
	 * Both flags set blocks creation; otherwise fastOne is "0" when the first campaign is active
	 * and "1" when not, and views_only maps to "1" or "0". For example views_only true with no
	 * active first campaign opens CreateActivity with ("1", "1").
	 */
	public void startCampaignFlow(boolean views_only) {
		if (hasActiveVideo && hasActiveLive) {
			// Show active campaign sheet
			showActiveCampaignDialog();
		} else {
			// Separate flows
			if (!balanceLoaded) {
				pendingFastCampaign = true;
				// Without a loaded balance the request is queued; the next successful
				// loadCampaigns replays it as a FAB click.
				ViewStyler.showPleaseWait(getApplicationContext());
			} else {
				if (views_only) {
					if (hasActiveLive) {
						openCreateCampaign("0", "1");
					} else {
						openCreateCampaign("1", "1");
					}
				} else {
					if (hasActiveLive) {
						openCreateCampaign("0", "0");
					} else {
						openCreateCampaign("1", "0");
					}
				}
			}
		}
	}

	@SuppressLint({"UseCompatLoadingForDrawables", "HardwareIds"})
	public void loadFastCampaign() {
		try {
			firestore.collection("fastCampaign")
					.document("stream")
					.get()
					.addOnCompleteListener(new CampaignCompleteListener(this));
		} catch (Exception ignored) {

		}
	}

	/**
	 * Three outcomes: contact opens ContactActivity and finishes this screen, store opens the
	 * listing in the Play Store app, anything else acknowledges the message and opens actionLink.
	 */
	private void onMessageAccepted(AlertDialog dialog, Boolean openContact, Intent intent, Boolean openStore, String actionLink, View view) {
		dialog.dismiss();

		if (openContact) {
			intent.setClass(getApplicationContext(), ContactActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (!openStore) {
				// Mark the message as handled and clear it
				prefs.edit().putString("watched", prefs.getString("watched", "").concat("rated")).apply();
				try {
					Map<String, Object> watch = new HashMap<>();
					watch.put("Message", FieldValue.delete());
					firestore.collection(MessageDialogs.adminAccountName)
							.document(deviceId)
							.set(watch, SetOptions.merge());

					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(actionLink));
					startActivity(intent);
				} catch (Exception ignored) {

				}
			} else {
				// Jump to playstore
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(playStoreUrl));
				intent.setPackage("com.android.vending");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	private static void dismissDialog(AlertDialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * The body is rendered as HTML, with FROM_HTML_MODE_LEGACY on API 24 and newer; a null title,
	 * body or button text throws before the dialog is shown.
	 */
	public void showAlert(String title, String body, String buttonText, String actionLink, Boolean openContact, Boolean allowDismiss, Boolean openStore) {
		AlertDialog dialog = new AlertDialog.Builder(ChannelActivity.this).create();
		View view = getLayoutInflater().inflate(R.layout.my_message, null);
		dialog.setView(view);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView dismiss = view.findViewById(R.id.my_dismiss);
		TextView accept = view.findViewById(R.id.my_accept);
		TextView title_text = view.findViewById(R.id.my_title);
		TextView body_text = view.findViewById(R.id.my_body);
		LinearLayout bodyHolderLinear = view.findViewById(R.id.my_linear);

		if (allowDismiss) {
			dismiss.setVisibility(View.VISIBLE);
		} else {
			dismiss.setVisibility(View.GONE);
		}

		Objects.requireNonNull(body);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			body_text.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
		} else {
			body_text.setText(Html.fromHtml(body));
		}

		title_text.setText(Objects.requireNonNull(title));
		accept.setText(Objects.requireNonNull(buttonText));

		ViewStyler.styleCardBackground(14, 14, 14, 14, "#FFFFFF", 0, "#000000", 10, bodyHolderLinear);

		ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 0, "#e53935", 2, dismiss);

		ViewStyler.styleRippleBackground(accept, "#000000", "#50000000", 12, 0, "#000000");

		title_text.setPadding(0, 30, 0, 6);

		// One empty intent is handed to the accept handler, which fills in either a class or an
		// action and data.
		Intent intent = new Intent();

		dismiss.setOnClickListener(view1 -> dismissDialog(dialog, view1));

		accept.setOnClickListener(view12 -> onMessageAccepted(dialog, openContact, intent, openStore, actionLink, view12));

		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (Exception ignored) {

		}
	}

	/**
	 * Registers the App Set ID from Google Play services under globalKey, with this device's id as
	 * UID, only when no document for it exists yet; a failed lookup skips the registration.
	 */
	public void fetchAppSetId() {
		AppSet.getClient(getApplicationContext()).getAppSetIdInfo().addOnSuccessListener(info -> {
			String appSetId = info.getId();

			// Register this app set id once
			firestore.collection(ViewStyler.globalKey)
					.document(appSetId)
					.get()
					.addOnCompleteListener(task1 -> {
						if (task1.isSuccessful() && !task1.getResult().exists()) {
							// Registration not exist
							Map<String, Object> _data = new HashMap<>();
							_data.put("globalID", appSetId);
							_data.put("UID", deviceId);

							firestore.collection(ViewStyler.globalKey)
									.document(appSetId)
									.set(_data, SetOptions.merge())
									.addOnSuccessListener(v -> {
										_data.clear();
									});
						}
					});
		});

	}

	/**
	 * Rows read some fields from the outer campaigns list and others from items; they are the same
	 * list only while campaigns has not been replaced since this adapter was built.
	 */
	public class CampaignAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> items;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public HashMap<String, Object> getItem(int _position) {
			return items.get(_position);
		}

		@Override
		public long getItemId(int _position) {
			return _position;
		}

		@SuppressLint({"InflateParams", "HardwareIds", "SetTextI18n"})
		@Override
		public View getView(int _position, View _view, ViewGroup _viewGroup) {
			// _view may be a recycled row still showing an earlier campaign, which is why the card
			// is hidden below before any checks.
			LayoutInflater _inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _v = _view;
			if (_v == null) {
				_v = _inflater.inflate(R.layout.sub, null);
			}

			// Find views
			CardView cardview1 = _v.findViewById(R.id.cardview1);
			ImageView imageview1 = _v.findViewById(R.id.imageview1);
			TextView title = _v.findViewById(R.id.title);
			TextView count_down = _v.findViewById(R.id.count_down);
			TextView last_coin = _v.findViewById(R.id.coins);
			TextView youtube_text_man = _v.findViewById(R.id.textview149);
			TextView watch_text_man1 = _v.findViewById(R.id.textview4);

			// Set fonts
			Typeface mid = Typeface.createFromAsset(ChannelActivity.super.getAssets(), "fonts/Poppins-Medium.ttf");
			title.setTypeface(mid);
			youtube_text_man.setTypeface(mid);
			watch_text_man1.setTypeface(mid);
			last_coin.setTypeface(mid);
			count_down.setTypeface(mid);

			// Modify views
			ViewStyler.styleRippleBackground(cardview1, "#ffffff", "#50000000", 8, 0, "#000000");

			// Get latest position
			selectedPosition = _position;
			// The card becomes visible only when every check passes, so non-views_only campaigns,
			// the user's own, already-watched videos and rows that throw render as empty rows.
			cardview1.setVisibility(View.GONE);

			// Check views_only
			try {
				if (campaigns.get(_position).containsKey("views_only")) {
					double impressions = Double.parseDouble(Objects.requireNonNull(campaigns.get(_position).get("impressions")).toString());
					// A campaign whose impressions reached its target is removed from the node
					// when drawn; impressions 100 against over 100 gives 100 >= 100 and deletes
					// it, while this pass may still show the row.
					if (impressions >= Double.parseDouble(Objects.requireNonNull(campaigns.get(_position).get("over")).toString())) {
						// Kill campaign
						campaignsRef.child(Objects.requireNonNull(campaigns.get(_position).get("campaign_id")).toString()).removeValue();
					}

					// Avoid watching ourselves
					if (!Objects.requireNonNull(items.get(_position).get("campaign_id")).toString().equals(deviceId) && !Objects.requireNonNull(items.get(_position).get("campaign_id")).toString().equals("0" + deviceId)) {
						// Skip videos that were already watched
						if (!prefs.getString("watched", "").contains(Objects.requireNonNull(items.get(_position).get("video_id")).toString())) {
							// Reached only for campaigns whose campaign_id is neither deviceId nor
							// "0" plus deviceId and whose video_id is not in the watched string.
							title.setText(Objects.requireNonNull(campaigns.get(_position).get("title")).toString());
							count_down.setText(Objects.requireNonNull(items.get(_position).get("duration")).toString().concat(" seconds"));
							last_coin.setText(Objects.requireNonNull(items.get(_position).get("offer")).toString());

							cardview1.setVisibility(View.VISIBLE);
							imageview1.setAlpha(1f);

							// Show loader as we fetch the image
							CircularProgressDrawable _circular = new CircularProgressDrawable(ChannelActivity.this);
							_circular.setStrokeWidth(5);
							_circular.setCenterRadius(30);
							_circular.start();

							// Load thumbnail
							Glide.with(getApplicationContext()).load(Uri.parse(Objects.requireNonNull(items.get(_position).get("thumbnail")).toString())).placeholder(_circular).into(imageview1);

							cardview1.setOnClickListener(view -> onCampaignClicked(_position, view));
						}
					}
				}
			} catch (Exception ignored) {

			}
			return _v;
		}

		public CampaignAdapter(ArrayList<HashMap<String, Object>> _items) {
			items = _items;
		}

		/**
		 * videoIntent is a reused field; "send" is "true" on the first tap of a video in this
		 * activity instance and "false" on later taps, and "bal" carries the truncated balance as
		 * text.
		 */
		private void onCampaignClicked(int itemPosition, View v) {
			videoIntent.setClass(getApplicationContext(), VideoActivity.class);
			videoIntent.putExtra("campaign_id", Objects.requireNonNull(items.get(itemPosition).get("campaign_id")).toString());
			videoIntent.putExtra("bal", String.valueOf((long) balance));
			if (watchedVideoIds.contains(Objects.requireNonNull(items.get(itemPosition).get("video_id")).toString())) {
				videoIntent.putExtra("send", "false");
			} else {
				watchedVideoIds = watchedVideoIds + Objects.requireNonNull(items.get(itemPosition).get("video_id"));
				videoIntent.putExtra("send", "true");
			}
			startActivity(videoIntent);
		}
	}

	/**
	 * Two states, not pressed and pressed; callers pass the same colour for both, so the tint
	 * never changes on press.
	 */
	public void tintIcon(ImageView v, String col1, String col2) {
		v.setImageTintList(new ColorStateList(new int[][]{
				new int[]{-android.R.attr.state_pressed},
				new int[]{android.R.attr.state_pressed}
		}, new int[]{
				Color.parseColor(col1),
				Color.parseColor(col2)
		}));
	}

	/**
	 * Applies only on API 22 and newer, because the check is strictly greater than LOLLIPOP.
	 */
	public void setStatusAndNavColors(String status, String nav) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.parseColor("#" + status.replace("#", blankText)));
			w.setNavigationBarColor(Color.parseColor("#" + nav.replace("#", blankText)));
		}
	}

	/**
	 * Shown when both campaign slots are active; its button routes to FastActivity instead of
	 * CreateActivity.
	 */
	public void showActiveCampaignDialog() {
		AlertDialog dialog = new AlertDialog.Builder(ChannelActivity.this).create();
		View view = getLayoutInflater().inflate(R.layout.active_campaign, null);
		dialog.setView(view);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.FadeAnimation;

		// Find views
		ImageView dismiss = view.findViewById(R.id.active_dismiss);
		LinearLayout bg = view.findViewById(R.id.linear1);
		Button start_fast = view.findViewById(R.id.active_fast);

		ViewStyler.styleCardBackground(15, 15, 15, 15, "#FFFFFF", 0, "#000000", 10, bg);

		ViewStyler.styleRippleBackground(start_fast, "#000000", "#bdbdbd", 9, 0, "#000000");

		ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 0, "#e53935", 2, dismiss);

		// Assign listeners
		dismiss.setOnClickListener(_v_ -> dialog.dismiss());

		start_fast.setOnClickListener(view12 -> onActiveFastClicked(dialog, view12));

		try {
			dialog.show();
		} catch (Exception ignored) {

		}

		dialog.setCancelable(false);
	}

	private void onActiveFastClicked(AlertDialog dialog, View view) {
		fastCampaignLayout.performClick();
		dialog.dismiss();
	}

	/**
	 * Rotation 45 marks the open state and 0 the closed one, animated over 100 ms, and
	 * onFabClicked relies on that rotation.
	 */
	public void setFabExpanded(boolean expanded) {
		fab.clearAnimation();
		if (expanded) {
			fab.animate().setDuration(100).rotation(45);
			viewsOnlyLayout.setVisibility(View.VISIBLE);
			subsLayout.setVisibility(View.VISIBLE);
		} else {
			fab.animate().setDuration(100).rotation(0);
			viewsOnlyLayout.setVisibility(View.GONE);
			subsLayout.setVisibility(View.GONE);
		}
	}

	private boolean onFabLongClicked(View view) {
		fastCampaignLayout.performClick();
		return true;
	}

	private void onFabClicked(View view) {
		// Expands only when rotation is exactly 0, so a tap during the opening animation, at say
		// 20 degrees, collapses instead.
		setFabExpanded((fab.getRotation() == 0));
	}

	private void onViewsFabClicked(View view) {
		// The options are collapsed after the flow starts, so they are closed when the user
		// returns.
		startCampaignFlow(true);
		setFabExpanded(false);
	}

	private void onSubscribeFabClicked(View view) {
		startCampaignFlow(false);
		setFabExpanded(false);
	}

	private void openAppData(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AppDataActivity.class);
		startActivity(intent);
	}

	private void onCoinsClicked(View view) {
		coinLayout.performClick();
	}

	private void openProPage(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://app.example/pro_version"));
		startActivity(intent);
	}

	private void openDonate(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.paypal.com/donate?hosted_button_id=YOUR_BUTTON_ID&source=url"));
		startActivity(intent);
	}

	private void openFaq(View view) {
		Intent intent = new Intent();
		intent.putExtra("PUSH", pushTag);
		intent.setClass(getApplicationContext(), FaqActivity.class);
		startActivity(intent);
	}

	private void openContact(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ContactActivity.class);
		intent.putExtra("PUSH", pushTag);
		startActivity(intent);
	}

	private void openProVersion(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://app.example/pro_version"));
		startActivity(intent);
	}

	private void openWebsite(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://app.example?id=".concat(deviceId)));
		startActivity(intent);
	}

	private void openPolicy(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PolicyActivity.class);
		startActivity(intent);
	}

	private void openFastCampaign(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), FastActivity.class);
		intent.putExtra("PUSH", pushTag);
		startActivity(intent);
	}

	private void openBuyTokensPage3(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), BuyTokensActivity.class);
		intent.putExtra("page", "3");
		startActivity(intent);
	}

	private void openBuyTokensPage1(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), BuyTokensActivity.class);
		intent.putExtra("page", "1");
		startActivity(intent);
	}

	private void openBuyTokensPage2(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), BuyTokensActivity.class);
		intent.putExtra("page", "2");
		startActivity(intent);
	}

	// Welcome bonus already granted in this session
	private boolean bonusGranted = false;

	private void onBalanceClicked(View view) {
		coinLayout.performClick();
	}

	/**
	 * Reused for every campaign tap; extras from the previous tap are overwritten because the same
	 * keys are set each time.
	 */
	private final Intent videoIntent = new Intent();
	private final Intent createIntent = new Intent();
}
