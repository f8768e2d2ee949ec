/*
 * Creates a video promotion campaign from a YouTube link the user enters, using balance, cost,
 * view count, duration and flags passed in as string intent extras. onCreate gets the Firebase
 * handles before initViews and setupCampaign use them. Submitting extracts the video id and asks
 * the YouTube oEmbed endpoint for the title and thumbnail. It then writes the campaign to
 * Firestore, then to the Realtime Database, then the reduced balance to the device's Firestore
 * document, and each step starts only after the previous one succeeds. Separately, onStart looks
 * up an App Set id record in Firestore to flag devices seen before.
 */
package com.belvaFen.Weist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import android.annotation.SuppressLint;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrdinaryActivity extends AppCompatActivity {
	
	/**
	 * Preferences named "watched"; only read to see whether the stored string contains "rated",
	 * which decides whether the rating prompt is attached.
	 */
	private SharedPreferences watchedPrefs;
	FirebaseFirestore firestore;

	/**
	 * Parsed oEmbed response; the title, author_url and thumbnail_url keys are read from it, and a
	 * missing one throws and ends in the error toast.
	 */
	private HashMap<String, Object> campaignData = new HashMap<>();

	private TextView submitButton;
	private TextView infoText;
	private EditText linkInput;
	private RequestHelper oEmbedClient;
	private RequestHelper.Callback oEmbedCallback;
	/**
	 * Holds "yes" or "no", never the raw extra; it is stored with the campaign and shortens the
	 * info text to views only.
	 */
	private String viewsOnly;
	/**
	 * Reused: first holds the HTML info text, then the success dialog text once the last write
	 * succeeds.
	 */
	private String message;
	private Calendar startTime = Calendar.getInstance();
	private String videoId;
	/**
	 * Shared document key for the Firestore and Realtime Database campaign records, so both stores
	 * hold the campaign under the same id.
	 */
	private String campaignId;
	private String rateUrl = "https://play.google.com/store/apps/details?id=com.example.app";
	private String email;
	/**
	 * Cost subtracted from balance in the final write; parsed from the deduct extra in
	 * setupCampaign.
	 */
	private double deduct = 0;
	private double balance = 0;
	/**
	 * Stays 0 unless the duration tiers in setupCampaign set it; written with the campaign record.
	 */
	private double offer = 0;
	/**
	 * Gates the rating prompt added to the balance write.
	 */
	private boolean fastOne = false;
	private FirebaseAuth auth;
	private DatabaseReference realtimeDatabase;
	
	@SuppressLint("HardwareIds")
	private void initViews() {
		Toolbar toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
		
		infoText = findViewById(R.id.textview9);
		submitButton = findViewById(R.id.textview1);
		linkInput = findViewById(R.id.edittext1);
		oEmbedClient = new RequestHelper(this);
		
		watchedPrefs = getSharedPreferences("watched", Activity.MODE_PRIVATE);

		// Reads the email through the auth field, so onCreate must assign auth before initViews.
		// With no signed-in user, email stays null and is written that way.
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
		    email = auth.getCurrentUser().getEmail();
		}
		
		MessageDialogs messageDialogs =  new MessageDialogs(this);
		Intent intent = getIntent();
		// The bal extra is required: a missing one throws NullPointerException and a non-numeric
		// one NumberFormatException, both during onCreate.
		balance = Double.parseDouble(Objects.requireNonNull(intent.getStringExtra("bal")));	    
		
		viewsOnly = Objects.equals(intent.getStringExtra("views_only"), "1") ? "yes" : "no";
		// Example: with android_id "abc", an extra of "1" gives campaignId "abc" and fastOne
		// false. Any other value or no extra gives "0abc" and fastOne true.
		if (Objects.equals(intent.getStringExtra("fastOne"), "1")) {
		    campaignId = Settings.Secure.getString(getContentResolver(), "android_id");
		    fastOne = false;
		} else {
		    campaignId = "0" + Settings.Secure.getString(getContentResolver(), "android_id");
		    fastOne = true;
		}

		submitButton.setOnClickListener(v -> onFetchClicked(messageDialogs, v));
		// Lets the keyboard's Done action submit the link the same way as tapping the button.
		linkInput.setOnEditorActionListener((v, i, k) -> onEditorAction(v, i, k));
		
		// Receives the oEmbed reply; every path through it ends by dismissing the progress dialog
		// that onFetchClicked opened.
		oEmbedCallback = new RequestHelper.Callback() {
			@SuppressLint({"SimpleDateFormat", "HardwareIds", "SetTextI18n"})
			@Override
			public void onSuccess(String tag, String response, HashMap<String, Object> headers) {
				try {
				    // Gson maps JSON into a HashMap; the values are only read back as strings
				    // here.
				    campaignData =
				        new Gson().fromJson(
				            response, new TypeToken<HashMap<String, Object>>() {}.getType());

				    Map<String, Object> values = new HashMap<>();
				    startTime = Calendar.getInstance();
				    SimpleDateFormat format = new SimpleDateFormat("dd MMM");

				    values.put("impressions", 0);
				    values.put("campaign", "true");
				    values.put("videoID", videoId);
				    // The subs and sec extras are re-parsed on each submit, so they must be
				    // numeric or the outer catch reports an error.
				    values.put("over", Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("subs"))));
				    values.put("duration", Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))));
				    values.put("active", "true");
				    values.put("campTime", format.format(startTime.getTime()));
				    values.put("c_title", Objects.requireNonNull(campaignData.get("title")).toString());
				    values.put("c_thumbnail", Objects.requireNonNull(campaignData.get("thumbnail_url")).toString());
				    
				    // First stage: merge keeps any fields already on the campaign document and
				    // resets impressions to 0.
				    firestore.collection(MessageDialogs.adminAccountName)
				        .document(campaignId)
				        .set(values, SetOptions.merge())
				        .addOnSuccessListener(
				            _result -> {
				                // Second stage runs only after the Firestore write succeeds, so
				                // the Realtime Database never gets a campaign missing from
				                // Firestore.
				                Map<String, Object> camp = new HashMap<>();
				                camp.put("video_id", videoId);
				                camp.put("impressions", 0);
				                camp.put("Email", email);
				                camp.put("balance", balance);
				                camp.put("campaign_id", campaignId);
				                camp.put("title", Objects.requireNonNull(campaignData.get("title")).toString());
				                camp.put("channel_url", Objects.requireNonNull(campaignData.get("author_url")).toString());
				                camp.put("thumbnail", Objects.requireNonNull(campaignData.get("thumbnail_url")).toString());
				                camp.put("over", Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("subs"))));
				                camp.put("duration", Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))));
				                camp.put("offer", offer);
								camp.put("views_only", viewsOnly);
								
				                realtimeDatabase
				                    .child("CampTangaza")
									.child(campaignId)
				                    .updateChildren(camp)
				                    .addOnSuccessListener(
				                        _result_r -> {
				                            Map<String, Object> offers = new HashMap<>();
				                            // Computed from the balance passed in the intent; for
				                            // example bal 1000 and deduct 250 writes 750.
				                            offers.put(ViewStyler.balanceField, (balance - deduct));
				                            // The empty default means a missing preference counts
				                            // as not rated, so the prompt fields are added.
				                            if (fastOne && !watchedPrefs.getString("watched", "").contains("rated")) {
				                                offers.put("Message","How is your experience with us? Let us know. Motivate us with 5 stars on Google play today");
				                                offers.put("MessageButton", "RATE NOW");
				                                offers.put("MessageTitle", "RATE US TODAY!");
				                                offers.put("actionLink", rateUrl);
				                                offers.put("isSecond", true);
				                            }
				                            // Written to the document keyed by the unprefixed
				                            // android_id. This is a different document from
				                            // campaignId when the "0" prefix was added.
				                            firestore
				                                .collection(MessageDialogs.adminAccountName)
				                                .document(Settings.Secure.getString(getContentResolver(), "android_id"))
				                                .set(offers, SetOptions.merge())
				                                .addOnSuccessListener(
				                                    _suc -> {
				                                        // Puts the campaign title into the bold placeholder
				                                        // of the success message.
				                                        message = "Your campaign \"<b>_title </b>\"is live. Track the real - time performance of your campaign at Home - Analytics."
				                                                .replace("_title", Objects.requireNonNull(campaignData.get("title")).toString());
				                                        AlertDialog.Builder builder = new AlertDialog.Builder(OrdinaryActivity.this);
				                                        View dialogView = getLayoutInflater().inflate(R.layout.active_campaign, null);
				                                        builder.setView(dialogView);
				                                        final AlertDialog dialog2 = builder.create();
				                                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
				                                        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				                                        dialog2.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
				                                        dialog2.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
				                                        ImageView dismiss = dialogView.findViewById(R.id.active_dismiss);
				                                        Button fast = dialogView.findViewById(R.id.active_fast);
				                                        TextView next = dialogView.findViewById(R.id.textview4);
				                                        TextView t_title = dialogView.findViewById(R.id.textview2);
				                                        t_title.setText("CAMPAIGN STARTED");
				                                        dismiss.setVisibility(View.GONE);
				                                        fast.setText("DISMISS");
				                                        t_title.setPadding(8, 40, 8, 8);
				                                        LinearLayout ml = dialogView.findViewById(R.id.linear1);
				                                        
				                                        // Html.fromHtml with a flag exists only from API 24;
				                                        // older devices use the one-argument form.
				                                        next.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
				                                        ViewStyler.styleCardBackground(15, 15, 15, 15, "#FFFFFF", 0, "#000000", 10, ml);
				                                        ViewStyler.styleRippleBackground(fast, "#000000", "#bdbdbd", 9, 0, "#000000");
				                                        ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 0, "#e53935", 2, dismiss);
				                                        // The DISMISS button closes both the dialog and the
				                                        // activity. The hidden image button would only close
				                                        // the dialog.
				                                        fast.setOnClickListener(
				                                            _view -> {
				                                                dialog2.dismiss();
				                                                finish();
				                                            });
				                                        dismiss.setOnClickListener(
				                                            _view -> dialog2.dismiss());
				                                        // Any exception from show is ignored, so the map is
				                                        // still cleared and the progress dialog still
				                                        // dismissed below.
				                                        try {
				                                            dialog2.show();
				                                        } catch (Exception e) {
				                                        }
				                                        // Set after show; back presses and outside taps then
				                                        // cannot close the dialog, which leaves DISMISS as
				                                        // the way out.
				                                        dialog2.setCancelable(false);
				                                        camp.clear();
				                                        messageDialogs.dismissDialog();
				                                    })
				                                .addOnFailureListener(_failure -> {
				                                    messageDialogs.dismissDialog();
				                                    ViewStyler.showToast(getApplicationContext(), "An Error occurred");
				                                });
				                        })
									.addOnFailureListener(_failure -> {
													messageDialogs.dismissDialog();
													ViewStyler.showToast(getApplicationContext(), "An Error occurred");
												});
									
				            })
				        .addOnFailureListener(_failure -> {
				            messageDialogs.dismissDialog();
				            ViewStyler.showToast(getApplicationContext(), "An Error occurred");
				        });
				} catch (Exception e) {
				    ViewStyler.showToast(getApplicationContext(), "An Error occurred");
				    messageDialogs.dismissDialog();
				}
			}

			@Override
			public void onError(String tag, String message) {
				try {
					ViewStyler.showToast(getApplicationContext(), "Connection unreachable");
					messageDialogs.dismissDialog();
				} catch (Exception d) {
					d.printStackTrace();
				}
			}
		};
	}
	
	  /**
	   * Must run after initViews, because it reads viewsOnly and styles views that initViews looks
	   * up.
	   */
	  private void setupCampaign() {

		setTitle("Create campaign");
		
		// Like bal, a missing or non-numeric deduct extra throws during onCreate.
		deduct = Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("deduct")));
		String secs = Objects.requireNonNull(getIntent().getStringExtra("sec")).concat(" seconds");
		message = Objects.requireNonNull(getIntent().getStringExtra("subs")).concat(" views and subscribers");
		
		if (Objects.equals(viewsOnly, "yes")) {
		    message = Objects.requireNonNull(getIntent().getStringExtra("subs")).concat(" views");
		}
		
		// Example: subs "500" and sec "60" produce "You will receive 500 views and subscribers"
		// and "must be 60 seconds long or more".
		message = "You will receive <b> "
		          .concat("_subamount</b> from this campaign<br />\n")
		          .concat("&nbsp;&nbsp;&nbsp;<b> *</b> Your video must be <b>_duration</b> long or more<br />\n")
		          .concat(
		              "&nbsp;&nbsp;&nbsp; <b> *</b> Do not post an <b>age restricted</b> video for it will be deleted automatically from ClipRise campaign lists.")
		          .replace("_subamount", message);
		
		message = message.replace("_duration", secs);
		
		infoText.setText(Html.fromHtml(message));
		ViewStyler.styleRippleBackground(submitButton, "#e53935", "#D32F2F", 10, 0, "#43A047");
		submitButton.setElevation(10);
		ViewStyler.styleRippleBackground(linkInput, "#ffffff", "#ffffff", 6, 1, "#30000000");
		
	    // Offer tier by required video duration in seconds; below 50 the offer stays unchanged
	    if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 299) {
	        // Boundaries are exclusive: 300 gives 750, 299 gives 625, 120 gives 290, 60 gives 115
	        // and exactly 50 gives 95.
	        offer = 750;
	    } else {
	        if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 249) {
	            offer = 625;
	        } else {
	            if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 199) {
	                offer = 590;
	            } else {
	                if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 149) {
	                    offer = 340;
	                } else {
	                    if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 119) {
	                        offer = 290;
	                    } else {
	                        if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 89) {
	                            offer = 200;
	                        } else {
	                            if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 59) {
	                                offer = 115;
	                            } else {
	                                if (Double.parseDouble(Objects.requireNonNull(getIntent().getStringExtra("sec"))) > 49) {
	                                    offer = 95;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
		final PackageManager packageManager = this.getPackageManager();
	    try {
	        // Replaces the default store link with one built from this app's own package name;
	        // that lookup failing is rethrown unchecked and stops onCreate.
	        rateUrl =
	            "https://play.google.com/store/apps/details?id="
	                + packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).packageName;
				
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException(e);
	    }
	
	    // The back callback disables the input before finishing, so no further edits or Done
	    // actions arrive while closing.
	    this
	        .getOnBackPressedDispatcher()
	        .addCallback(
	            this,
	            new OnBackPressedCallback(true) {
	                @Override
	                public void handleOnBackPressed() {
	                	linkInput.setEnabled(false);
	                    finish();
	                }
	            });
	}
	
	
	/**
	 * Routes the toolbar arrow through the dispatcher, so the callback registered in setupCampaign
	 * handles it.
	 */
	private void onBackClicked(View v) {
		this.getOnBackPressedDispatcher().onBackPressed();
	}
	
	/**
	 * A link must contain "http" and match the pattern. The id is extracted twice, once to check
	 * and once to store in videoId for the callback.
	 */
	private void onFetchClicked(MessageDialogs messageDialogs, View v) {
		String link = linkInput.getText().toString().trim();
		if (!link.contains("http") || extractVideoId(link) == null) {
		    linkInput.setError("Enter a valid link");
		} else {
		    videoId = extractVideoId(link);
		    // The video id is inserted into the oEmbed query unencoded; the pattern limits it to
		    // word characters and hyphens.
		    oEmbedClient.requestData(
		        "GET",
		        "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" + videoId + "&format=json",
		        "A",
		        oEmbedCallback);
		    // Shown after the request starts; onSuccess and onError dismiss it on every path.
		    messageDialogs.showProgress();
		}
	}
	
	/**
	 * Returns true only for Done, consuming that action; other actions fall through to default
	 * handling.
	 */
	private boolean onEditorAction(TextView v, int id, KeyEvent k) {
		if (id == EditorInfo.IME_ACTION_DONE) {
			submitButton.performClick();
			return true;
		}
		return false;
	}

	/**
	 * Success-listener target: drops the written map's entries once Firestore confirms the write.
	 * The Void argument matches the listener's result type.
	 */
	private static void clearRecordMap(Map _reference, Void _unused) {
	    _reference.clear();
	}


	private static void clearCreateMap(Map _reference, Void _unused) {
	    _reference.clear();
	}


	/**
	 * Three cases. If the App Set id has a record with the status key, the device document is
	 * marked duplicate and the screen closes. If no record exists, one is created linking the id
	 * to this device. A failed lookup or a record without the key does nothing.
	 */
	private void onGlobalIdResult(String globalId, Task<DocumentSnapshot> task) {
	    if (task.isSuccessful()) {
	        DocumentSnapshot doc1 = task.getResult();
	        if (doc1.exists()) {
	            Map<String, Object> globalData = Objects.requireNonNull(doc1.getData());
	            if (globalData.containsKey(MessageDialogs.statusKey)) {
	                Map<String, Object> record = new HashMap<>();
	                record.put(MessageDialogs.statusKey, MessageDialogs.duplicateAccountMessage);
	                firestore.collection(MessageDialogs.adminAccountName)
	                    .document(Settings.Secure.getString(getContentResolver(), "android_id"))
	                    .set(record, SetOptions.merge())
	                    .addOnSuccessListener(v -> clearRecordMap(record, v));
	                // Finishes at once without waiting for the duplicate-mark write to complete.
	                finish();
	            }
	        } else {
	            Map<String, Object> docData = new HashMap<>();
	            docData.put("globalID", globalId);
	            docData.put("createCamp", true);
	            docData.put("UID", Settings.Secure.getString(getContentResolver(), "android_id"));
	            firestore.collection(ViewStyler.globalKey)
	                .document(globalId)
	                .set(docData, SetOptions.merge())
	                .addOnSuccessListener(v -> clearCreateMap(docData, v));
	        }
	    }
	}


	/**
	 * The App Set id is the Firestore document key, so all apps sharing it on a device map to one
	 * record.
	 */
	private void onAppSetIdInfo(AppSetIdInfo appSetIdInfo) {
	    String myId = appSetIdInfo.getId();
	    firestore.collection(ViewStyler.globalKey)
	        .document(myId)
	        .get()
	        .addOnCompleteListener(completedTask -> onGlobalIdResult(myId, completedTask));
	}

	// Extracts the 11-character video id from a YouTube link, or null if none is found
	public String extractVideoId(String videoUrl) {
		Pattern compile = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
		Matcher matcher = compile.matcher(videoUrl);
		return matcher.find() ? matcher.group(1) : null;
	}
	
	/**
	 * Called from onStart, so the duplicate-device check repeats each time the screen becomes
	 * visible; failures are ignored because only a success listener is attached.
	 */
	public void fetchAppSetId() {
	    AppSet.getClient(this.getApplicationContext())
	        .getAppSetIdInfo()
	        .addOnSuccessListener(info -> onAppSetIdInfo(info));
	}

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
	    super.onCreate(_savedInstanceState);
	    setContentView(R.layout.ordinary);
	    // Firebase handles must be set before initViews, which reads auth, and before any callback
	    // uses firestore or realtimeDatabase.
	    auth = FirebaseAuth.getInstance();
	    firestore = FirebaseFirestore.getInstance();
	    realtimeDatabase = FirebaseDatabase.getInstance().getReference();
	    initViews();
	    setupCampaign();
	}


	@Override
	public void onStart() {
	    super.onStart();
	    fetchAppSetId();
	}
	
}
