/*
 * Lets the user pick a subscriber count (10 to 900) and a duration in seconds (50 to 300), prices
 * the pair in coins, and hands it to OrdinaryActivity when the Firestore balance covers it.
 * onCreate binds views and then setupScreen styles them. onStart calls loadBalance, whose callback
 * fills balance and the flags that onStartClicked reads. Arrow buttons move the live values one
 * step at a time. Tapping or long-pressing a value opens a slider dialog whose listener writes the
 * live field and whose enter button commits it, and every commit recomputes total_cost with the
 * same formula.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public  class CreateActivity extends AppCompatActivity {


	private LinearLayout linear1;
	private LinearLayout fast;
	private Button button1;
	private ImageView a_up;
	private TextView text_a;
	private ImageView a_down;
	private ImageView b_up;
	TextView text_b;
	private TextView textview8;
	private ImageView b_down;
	private TextView coins;
	/**
	 * Committed duration, sent onward as "sec"; the _copy fields are set to the committed values
	 * just before each price calculation and feed the formula.
	 */
	int seconds_amount = 50;
	int seconds_amount_copy = 50;
	/**
	 * Committed subscriber count, sent as "subs"; it starts at the same minimum of 10 as
	 * subscribers.
	 */
	int subscribers_amount = 10;
	int subscribers_amount_copy = 10;
	/**
	 * Default price: round(10*1000/8 + 50*50/8 - 1) = round(1250 + 312.5 - 1) = round(1561.5) =
	 * 1562, which matches what the handlers compute for the defaults.
	 */
	int total_cost = 1562;
	FirebaseFirestore firebase_firestore;
	/**
	 * Live duration, written by the arrows and by DurationSeekListener; package-private access
	 * lets that listener set it directly.
	 */
	int durationSeconds = 50;
	/**
	 * Live subscriber count, written by the arrows and by AmountSeekListener.
	 */
	int subscribers = 10;
	/**
	 * Set by onBalanceLoaded to true when the user document lacks a "second" key; together with
	 * option_second it makes onStartClicked write "second" back.
	 */
	private boolean seconds_deducted = false;
	/**
	 * Gate for both slider dialogs: true only on API 26 and above, where SeekBar.setMin exists;
	 * below that, tapping a value does nothing.
	 */
	private boolean dialogAllowed = false;
	/**
	 * Stays 0 until the Firestore read completes, so pressing start before then shows the
	 * insufficient-balance dialog for any positive cost.
	 */
	private double balance = 0;
	/**
	 * Starts true and changes only when onBalanceLoaded sees a "second" key; false sends the start
	 * button to BuyTokensActivity page 4.
	 */
	private boolean premium_purchased = true;
	private boolean option_second = false;
	/**
	 * One Intent instance shared by both destinations in onStartClicked, so extras put on an
	 * earlier press remain on it.
	 */
	private final Intent intent = new Intent();
	
	/**
	 * Binds every view field and attaches listeners; it must run after setContentView and before
	 * setupScreen, which styles these same fields.
	 */
	@SuppressLint({"HardwareIds", "SetTextI18n"}) private void initViews() {
		Toolbar toolbar = findViewById(R.id._toolbar);
		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toolbar.setNavigationOnClickListener(v -> onNavigateUpClicked(v));
		linear1 = findViewById(R.id.linear1);
		fast = findViewById(R.id.fast);
		button1 = findViewById(R.id.button1);
		a_up = findViewById(R.id.a_up);
		text_a = findViewById(R.id.text_a);
		a_down = findViewById(R.id.a_down);
		b_up = findViewById(R.id.b_up);
		text_b = findViewById(R.id.text_b);
		textview8 = findViewById(R.id.textview8);
		b_down = findViewById(R.id.b_down);
		coins = findViewById(R.id.coins);
		try {
			dialogAllowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		} catch (Exception ignored) {
		}
		fast.setOnClickListener(v -> openFastActivity(v));
		button1.setOnClickListener(v -> onStartClicked(v));
		// a_down raises the subscriber count and a_up lowers it; b_down and b_up do the same for
		// duration.
		a_down.setOnClickListener(v -> onSubscribersIncrementClicked(v));
		a_up.setOnClickListener(v -> onSubscribersDecrementClicked(v));
		b_down.setOnClickListener(v -> onDurationIncrementClicked(v));
		b_up.setOnClickListener(v -> onDurationDecrementClicked(v));
		text_a.setOnClickListener(v -> showSubscriberDialog(v));
		text_b.setOnClickListener(v -> showDurationDialog(v));
		// Long presses on any arrow open the matching slider dialog by clicking that value's
		// label.
		a_up.setOnLongClickListener(v -> onSubscribersDownLongClick(v));
		a_down.setOnLongClickListener(v -> onSubscribersUpLongClick(v));
		b_up.setOnLongClickListener(v -> onDurationDownLongClick(v));
		b_down.setOnLongClickListener(v -> onDurationUpLongClick(v));
	}	

	/**
	 * Sets the title, the prompt text, the styling and the initial arrow states, and relies on
	 * initViews having bound every field.
	 */
	private void setupScreen() {
		setTitle("Create campaign");
		// A missing extra gives null, and Objects.equals then yields false, so only the exact
		// string "1" turns the option on.
		option_second = Objects.equals(getIntent().getStringExtra("sendSecond"), "1");
		if (Objects.equals(getIntent().getStringExtra("views_only"), "1")) {
			textview8.setText("Select Amount\nof views");
		}
		else {
			textview8.setText("Select subscribers\nand views");
		}
		ViewStyler.styleRippleBackground(
			a_up,
			"#ffffff",
			"#50e53935",
			90,
			1,
			"#60e53935"
		);
		ViewStyler.styleRippleBackground(
			b_up,
			"#ffffff",
			"#50e53935",
			90,
			1,
			"#60e53935"
		);
		ViewStyler.styleRippleBackground(
			a_down,
			"#ffffff",
			"#50e53935",
			90,
			1,
			"#60e53935"
		);
		ViewStyler.styleRippleBackground(
			b_down,
			"#ffffff",
			"#50e53935",
			90,
			1,
			"#60e53935"
		);
		// Both lowering arrows start dimmed and disabled because the values begin at their
		// minimums of 10 and 50.
		a_up.setAlpha((float)0.3d);
		a_up.setEnabled(false);
		b_up.setAlpha((float)0.3d);
		b_up.setEnabled(false);
		ViewStyler.styleCardBackground(
			7,
			7,
			7,
			7,
			"#ffffff",
			0d,
			"#ffffff",
			3,
			linear1
		);
		ViewStyler.styleCardBackground(
			10,
			10,
			10,
			10,
			"#000001",
			0d,
			"#ffffff",
			3,
			button1
		);
		setStatusBarColors("#D32F2F", "#F5F5F5");
		linear1.setTransitionName("");
		// Back, including the toolbar arrow routed through onNavigateUpClicked, only finishes this
		// activity.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				CreateActivity.this.finish();
			}
		});
	}

	private static void dismissDialog(AlertDialog alertDialog, View vd) {
		alertDialog.dismiss();
	}

	/**
	 * Used by the insufficient-balance dialog's "Get coins" button, and sends the same page "1"
	 * extra as the "Add coins" menu item.
	 */
	private void openBuyTokensFromDialog(AlertDialog alertDialog, View vdn) {
		alertDialog.dismiss();
		Intent newIntent = new Intent();
		newIntent.setClass(this.getApplicationContext(), BuyTokensActivity.class);
		newIntent.putExtra("page", "1");
		startActivity(newIntent);
	}

	private void onNavigateUpClicked(View v) {
		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Forwards the incoming "PUSH" extra unchanged (null if absent) and leaves this screen on the
	 * back stack.
	 */
	private void openFastActivity(View v) {
		Intent fastIntent = new Intent();
		fastIntent.setClass(getApplicationContext(), FastActivity.class);
		fastIntent.putExtra("PUSH", getIntent().getStringExtra("PUSH"));
		startActivity(fastIntent);
	}

	/**
	 * Returning true consumes the long press so no ordinary click follows; the label's click then
	 * opens the dialog only if dialogAllowed is set.
	 */
	private boolean onSubscribersUpLongClick(View v) {
		text_a.performClick();
		return true;
	}

	private boolean onSubscribersDownLongClick(View v) {
		text_a.performClick();
		return true;
	}

	private boolean onDurationDownLongClick(View v) {
		text_b.performClick();
		return true;
	}

	private boolean onDurationUpLongClick(View v) {
		text_b.performClick();
		return true;
	}

	/**
	 * Three outcomes: a balance below total_cost shows the shortfall dialog; otherwise
	 * premium_purchased chooses between launching OrdinaryActivity with the chosen values and
	 * opening BuyTokensActivity page 4. The test is strictly less-than, so a balance of 1562
	 * against a cost of 1562 passes.
	 */
	private void onStartClicked(View v) {
		if (balance < total_cost) {
			showInsufficientBalanceDialog();
		}
		else if (premium_purchased) {
			// The merge write adds only the "second" field to the user's document, keyed by the
			// device's ANDROID_ID, and navigation does not wait for it to finish.
			if (seconds_deducted && option_second) {
				HashMap<String, Object> userUpdate = new HashMap<>();
				userUpdate.put("second", true);
				firebase_firestore.collection(MessageDialogs.adminAccountName)
						.document(
							Settings.Secure.getString(getContentResolver(), "android_id")
						)
						.set(userUpdate, SetOptions.merge());
			}
			intent.setClass(getApplicationContext(), OrdinaryActivity.class);
			// Values travel as strings, and the long cast truncates balance, so 1200.9 is sent as
			// "1200".
			intent.putExtra("subs", String.valueOf((long)subscribers_amount));
			intent.putExtra("sec", String.valueOf((long)seconds_amount));
			intent.putExtra("deduct", String.valueOf((long)total_cost));
			// views_only and fastOne are copied from this activity's own intent and are null when
			// absent.
			intent.putExtra("views_only", getIntent().getStringExtra("views_only"));
			intent.putExtra("fastOne", getIntent().getStringExtra("fastOne"));
			intent.putExtra("bal", String.valueOf((long)balance));
			startActivity(intent);
			// Finishing removes this screen from the back stack, and zero transition animations
			// make the switch instant.
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			intent.setClass(getApplicationContext(), BuyTokensActivity.class);
			intent.putExtra("page", "4");
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * The limit is checked before decrementing: 11 goes to 10 with the button still enabled, and
	 * the next press at 10 only disables it.
	 */
	private void onSubscribersDecrementClicked(View v) {
		if (subscribers < 11) {
			a_up.setAlpha((float)0.3d);
			a_up.setEnabled(false);
		}
		else {
			subscribers--;
			text_a.setText(String.valueOf((long)subscribers));
			// Reads back the label just set, which yields the same number as subscribers.
			subscribers_amount = (int)Double.parseDouble(text_a.getText().toString());
			subscribers_amount_copy = subscribers_amount;
			seconds_amount_copy = seconds_amount;
			// Example: 11 subscribers and 50 seconds give round(1375 + 312.5 - 1) = round(1686.5)
			// = 1687.
			total_cost = (int)Math.round(subscribers_amount * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0); 
			coins.setText(String.valueOf((long)total_cost));
			if (!a_down.isEnabled()) {
				a_down.setAlpha((float)1d);
				a_down.setEnabled(true);
			}
		}
	}

	/**
	 * Mirrors the decrement: 899 goes to 900, and a press at 900 disables a_down instead of going
	 * higher.
	 */
	private void onSubscribersIncrementClicked(View v) {
		if (subscribers > 899) {
			a_down.setAlpha((float)0.3d);
			a_down.setEnabled(false);
		}
		else {
			subscribers++;
			text_a.setText(String.valueOf((long)subscribers));
			subscribers_amount = subscribers;
			subscribers_amount_copy = subscribers_amount;
			seconds_amount_copy = seconds_amount;
			total_cost = (int)Math.round(subscribers_amount * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0);
			coins.setText(String.valueOf((long)total_cost));
			if (!a_up.isEnabled()) {
				a_up.setAlpha((float)1d);
				a_up.setEnabled(true);
			}
		}
	}

	/**
	 * Same pattern for duration with a floor of 50; the subscriber term comes from
	 * subscribers_amount_copy.
	 */
	private void onDurationDecrementClicked(View v) {
		if (durationSeconds < 51) {
			b_up.setAlpha((float)0.3d);
			b_up.setEnabled(false);
		}
		else {
			durationSeconds--;
			text_b.setText(String.valueOf((long)durationSeconds));
			seconds_amount = (int)Double.parseDouble(text_b.getText().toString());
			seconds_amount_copy = seconds_amount;
			// Example: 10 subscribers and 51 seconds give round(1250 + 318.75 - 1) =
			// round(1567.75) = 1568.
			total_cost = (int)Math.round(subscribers_amount_copy * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0); 
			coins.setText(String.valueOf((long)total_cost));
			if (!b_down.isEnabled()) {
				b_down.setAlpha((float)1d);
				b_down.setEnabled(true);
			}
		}
	}

	/**
	 * Ceiling of 300: 299 goes to 300, and a press at 300 disables b_down.
	 */
	private void onDurationIncrementClicked(View v) {
		if (durationSeconds > 299) {
			b_down.setAlpha((float)0.3d);
			b_down.setEnabled(false);
		}
		else {
			durationSeconds++;
			text_b.setText(String.valueOf((long)durationSeconds));
			seconds_amount = durationSeconds;
			seconds_amount_copy = seconds_amount;
			total_cost = (int)Math.round(subscribers_amount_copy * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0);
			coins.setText(String.valueOf((long)total_cost));
			if (!b_up.isEnabled()) {
				b_up.setAlpha((float)1d);
				b_up.setEnabled(true);
			}
		}
	}

	/**
	 * The slider starts at the live duration, DurationSeekListener handles its moves, and the
	 * enter button commits through onDurationConfirmed.
	 */
	private void showDurationDialog(View v) {
		if (dialogAllowed) {
			final AlertDialog alertDialog = new AlertDialog.Builder(CreateActivity.this).create();
			final View inflatedView = getLayoutInflater().inflate(R.layout.cus, null);
			alertDialog.setView(inflatedView);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(alertDialog.getWindow())
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
			final TextView enter = inflatedView.findViewById(R.id.enter);
			final TextView value = inflatedView.findViewById(R.id.value);
			final TextView title_cus = inflatedView.findViewById(R.id.title_cus);
			final SeekBar seekbar1 = inflatedView.findViewById(R.id.seekbar1);
			final LinearLayout linear_cus = inflatedView.findViewById(R.id.linear_cus);
			seekbar1.setMax(300);
			// Progress is set before the listener is attached, so this initial value does not
			// reach DurationSeekListener.
			seekbar1.setProgress(durationSeconds);
			title_cus.setText("Select Duration");
			value.setText(String.valueOf((long)durationSeconds));
			ViewStyler.styleRippleBackground(
				enter,
				"#ffffff",
				"#ffcdd2",
				7,
				0d,
				"#000000"
			);
			ViewStyler.styleRippleBackground(
				linear_cus,
				"#ffffff",
				"#ffffff",
				8,
				0d,
				"#000000"
			);
			seekbar1.setOnSeekBarChangeListener(new DurationSeekListener(this, value));
			enter.setOnClickListener(v1 -> onDurationConfirmed(alertDialog, v1));
			alertDialog.show();
			// Not cancelable, so the only way out is the enter button, which always commits the
			// slider's value.
			alertDialog.setCancelable(false);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The floor of 50 is applied after showing the dialog; the progress already
					// holds durationSeconds, which the arrows never take below 50.
					seekbar1.setMin(50);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Commits durationSeconds and reprices, then resets the arrows: at 300 only the lowering arrow
	 * stays active, and otherwise both are enabled.
	 */
	private void onDurationConfirmed(AlertDialog alertDialog, View v) {
		alertDialog.dismiss();
		seconds_amount = durationSeconds;
		seconds_amount_copy = seconds_amount;
		total_cost = (int)Math.round(subscribers_amount_copy * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0); 
		coins.setText(String.valueOf((long)total_cost));
		if (durationSeconds > 299) {
			b_down.setAlpha((float)0.3d);
			b_up.setAlpha((float)1d);
			b_down.setEnabled(false);
			b_up.setEnabled(true);
		}
		else {
			b_down.setAlpha((float)1d);
			b_up.setAlpha((float)1d);
			b_down.setEnabled(true);
			b_up.setEnabled(true);
		}
	}

	/**
	 * Same dialog layout as the duration picker, with a 10 to 900 range and AmountSeekListener
	 * writing subscribers.
	 */
	private void showSubscriberDialog(View v) {
		if (dialogAllowed) {
			final AlertDialog alertDialog = new AlertDialog.Builder(CreateActivity.this).create();
			final View inflatedView = getLayoutInflater().inflate(R.layout.cus, null);
			alertDialog.setView(inflatedView);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Objects.requireNonNull(alertDialog.getWindow())
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.FadeAnimation;
			final TextView enter = inflatedView.findViewById(R.id.enter);
			final TextView value = inflatedView.findViewById(R.id.value);
			final TextView title_cus = inflatedView.findViewById(R.id.title_cus);
			final SeekBar seekbar1 = inflatedView.findViewById(R.id.seekbar1);
			final LinearLayout linear_cus = inflatedView.findViewById(R.id.linear_cus);
			seekbar1.setMax(900);
			seekbar1.setProgress(subscribers);
			title_cus.setText("Select Amount");
			value.setText(String.valueOf((long)subscribers));
			ViewStyler.styleRippleBackground(
				enter,
				"#ffffff",
				"#ffcdd2",
				7,
				0d,
				"#000000"
			);
			ViewStyler.styleRippleBackground(
				linear_cus,
				"#ffffff",
				"#ffffff",
				8,
				0d,
				"#000000"
			);
			seekbar1.setOnSeekBarChangeListener(new AmountSeekListener(this, value));
			enter.setOnClickListener(v1 -> onSubscribersConfirmed(alertDialog, v1));
			alertDialog.show();
			alertDialog.setCancelable(false);
			// Reassigns dialogAllowed by API level, which matches the value initViews already set.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					seekbar1.setMin(10);
					dialogAllowed = true;
				}
				else {
					dialogAllowed = false;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Commits the slider result; AmountSeekListener never touches text_a, so the label is
	 * refreshed here.
	 */
	private void onSubscribersConfirmed(AlertDialog alertDialog, View v) {
		alertDialog.dismiss();
		subscribers_amount = subscribers;
		subscribers_amount_copy = subscribers_amount;
		seconds_amount_copy = seconds_amount;
		total_cost = (int)Math.round(subscribers_amount_copy * 1000.0 / 8.0 + seconds_amount_copy * 50.0 / 8.0 - 1.0); 
		coins.setText(String.valueOf((long)total_cost));
		text_a.setText(String.valueOf((long)subscribers));
		// At 900 the raising arrow is disabled; a_up is re-enabled in both branches and undimmed
		// after them.
		if (subscribers > 899) {
			a_down.setEnabled(false);
			a_up.setEnabled(true);
			a_down.setAlpha((float)0.3d);
		}
		else {
			a_up.setEnabled(true);
			a_down.setEnabled(true);
			a_down.setAlpha((float)1d);
		}
		a_up.setAlpha((float)1d);
	}

	
	/**
	 * Two-button dialog used for the offline case. The negative button only dismisses it, while
	 * the positive one calls loadBalance again first, so each failed retry can open a new copy.
	 */
	public void showMessageDialog(
			String alertTitle,
			String alertMessage,
			String positiveButtonText,
			String negativeButtonText) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final View inflatedView = getLayoutInflater().inflate(R.layout.modern_diaog, null);
		alertDialog.setView(inflatedView);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(alertDialog.getWindow())
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final LinearLayout mdParent = inflatedView.findViewById(R.id.mdParent);
		final TextView mdHeading = inflatedView.findViewById(R.id.mdHeading);
		final TextView mdBody = inflatedView.findViewById(R.id.mdBody);
		final TextView mdNegative = inflatedView.findViewById(R.id.mdNegative);
		final TextView mdPositive = inflatedView.findViewById(R.id.mdPositive);
		mdHeading.setText(alertTitle);
		mdBody.setText(alertMessage);
		mdPositive.setText(positiveButtonText);
		mdNegative.setText(negativeButtonText);
		ViewStyler.styleRippleBackground(
			mdPositive,
			"#ffffff",
			"#103F51B5",
			9,
			0d,
			"#ffffff"
		);
		ViewStyler.styleRippleBackground(
			mdNegative,
			"#ffffff",
			"#103F51B5",
			9,
			0d,
			"#ffffff"
		);
		ViewStyler.styleCardBackground(
			9,
			9,
			9,
			9,
			"#ffffff",
			0d,
			"#ffffff",
			3,
			mdParent
		);
		// Listeners are attached after show; because the dialog is not cancelable, these two
		// buttons are the only way to close it.
		alertDialog.show();
		alertDialog.setCancelable(false);
		mdNegative.setOnClickListener(d -> onMessageNegativeClicked(alertDialog, d));
		mdPositive.setOnClickListener(p -> onMessagePositiveClicked(alertDialog, p));
	}

	private void onMessageNegativeClicked(AlertDialog alertDialog, View d) {
		alertDialog.dismiss();
	}

	private void onMessagePositiveClicked(AlertDialog alertDialog, View p) {
		loadBalance();
		alertDialog.dismiss();
	}

	/**
	 * Reads the user document keyed by ANDROID_ID from the collection named by
	 * MessageDialogs.adminAccountName, and the result arrives later in onBalanceLoaded. An
	 * exception while starting the read is swallowed and leaves balance unchanged.
	 */
	public void loadBalance() {
		try {
			firebase_firestore
					.collection(MessageDialogs.adminAccountName)
					.document(
							Settings.Secure.getString(getContentResolver(), "android_id")
					)
					.get().addOnCompleteListener(task -> onBalanceLoaded(task));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only a successful read of an existing document that has a balance field and no "status" key
	 * reaches the return. An existing document that fails either test just finishes this screen, a
	 * missing document also signs out and opens MainActivity, and a failed task shows the offline
	 * dialog.
	 */
	private void onBalanceLoaded(Task<DocumentSnapshot> completedTask) {
		if (completedTask.isSuccessful()) {
			DocumentSnapshot documentSnapshot = completedTask.getResult();
			if (documentSnapshot.exists()) {
				Map<String, Object> current_values = documentSnapshot.getData();
				if (!Objects.requireNonNull(current_values).containsKey("status")) {
					if (current_values.containsKey(ViewStyler.balanceField)) {
						// The value is turned into text and then parsed, so a stored number or
						// numeric string both work; anything non-numeric throws
						// NumberFormatException.
						balance = Double.parseDouble(
							Objects.requireNonNull(current_values.get(ViewStyler.balanceField)).toString()
						);
						// A "second" key clears seconds_deducted and sets premium_purchased from
						// the presence of "premium"; without that key, premium_purchased keeps its
						// previous value.
						if (current_values.containsKey("second")) {
							premium_purchased = current_values.containsKey("premium");
							seconds_deducted = false;
						}
						else {
							seconds_deducted = true;
						}
						return;
					}
				}
			}
			else {
				FirebaseAuth.getInstance().signOut();
				Intent mainIntent = new Intent();
				mainIntent.setClass(
						getApplicationContext(), com.belvaFen.Weist.MainActivity.class);
				startActivity(mainIntent);
			}
			finish();
		} else {
			showMessageDialog(
					"Device is offline",
					"Seems you're not connected to the internet. Turn on mobile data or WI-FI and retry.",
					"Retry now",
					"Dismiss");
		}
	}

	/**
	 * Reuses the offline dialog layout with insufficient-balance texts, and its "Get coins" button
	 * leads to BuyTokensActivity.
	 */
	@SuppressLint("SetTextI18n")
	public void showInsufficientBalanceDialog(){
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final View inflatedView = getLayoutInflater().inflate(R.layout.offline_dia, null);
		alertDialog.setView(inflatedView);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(alertDialog.getWindow())
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();
		alertDialog.setCancelable(false);
		final TextView dismiss_offline = inflatedView.findViewById(R.id.dismiss_offline);
		final TextView connect_offline = inflatedView.findViewById(R.id.connect_offline);
		final TextView title_offline = inflatedView.findViewById(R.id.title_offline);
		final TextView text_offline = inflatedView.findViewById(R.id.text_offline);
		final LinearLayout linear_offline = inflatedView.findViewById(R.id.linear_offline);
		title_offline.setText("Insufficient balance");
		// The shortfall is truncated: a cost of 1562 and a balance of 1000.5 show 561 more coins
		// and a balance of 1000.
		text_offline.setText(
				"You need "
						+ ((long) (total_cost - balance))
						+ " more coins to run the selected campaign. Your current balance is "
						+ ((long) balance));
		connect_offline.setText("Get coins");
		dismiss_offline.setOnClickListener(vd ->
			dismissDialog(alertDialog, vd)
		);
		connect_offline.setOnClickListener(vdn ->
				openBuyTokensFromDialog(alertDialog, vdn)
		);
		ViewStyler.styleRippleBackground(
			connect_offline,
			"#ffffff",
			"#ffcdd2",
			7,
			0.0d,
			"#000000"
		);
		ViewStyler.styleRippleBackground(
			dismiss_offline,
			"#ffffff",
			"#10000000",
			7,
			0d,
			"#000000"
		);
		ViewStyler.styleRippleBackground(
			linear_offline,
			"#ffffff",
			"#ffffff",
			8,
			0d,
			"#000000"
		);
	}

	/**
	 * Accepts colors with or without a leading '#', since any '#' is stripped and one is added
	 * back. It acts only above API level LOLLIPOP, and Color.parseColor throws on a malformed
	 * value.
	 */
	public void setStatusBarColors(
			String status_bar_color_hex_str,
			String navbar_color_hex_str) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Translucent status must be cleared and system bar backgrounds enabled for the colors
			// set below to show.
			window.clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(
					Color.parseColor("#" + status_bar_color_hex_str.replace("#", "")));
			window.setNavigationBarColor(
					Color.parseColor("#" + navbar_color_hex_str.replace("#", "")));
		}
	}

	/**
	 * Views must exist before setupScreen styles them, and firebase_firestore must be assigned
	 * before onStart triggers loadBalance.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.create);
		initViews();
		firebase_firestore = FirebaseFirestore.getInstance();
		setupScreen();
	}

	/**
	 * Items have no IDs, so onOptionsItemSelected matches these exact titles; renaming one here
	 * needs the same change there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Premium campaign").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Add coins").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Contact us").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("App info").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	/**
	 * Every branch except "Premium campaign" finishes this screen after starting its target; that
	 * branch reuses fast's click handler and keeps this screen open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (Objects.requireNonNull(item.getTitle()).toString()) {
			case "Add coins":
				Intent newIntent = new Intent();
				newIntent.setClass(this.getApplicationContext(), BuyTokensActivity.class);
				newIntent.putExtra("page", "1");
				startActivity(newIntent);
				finish();
				return true;
			case "Contact us":
				Intent newIntentL = new Intent();
				newIntentL.setClass(this.getApplicationContext(), ContactActivity.class);
				startActivity(newIntentL);
				finish();
				return true;
			case "App info":
				Intent newIntentK = new Intent();
				newIntentK.setClass(this.getApplicationContext(), AppDataActivity.class);
				startActivity(newIntentK);
				finish();
				return true;
			case "Premium campaign":
				fast.performClick();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after onCreate and on every return to this screen, so balance and the flags are read
	 * again each time it becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		loadBalance();
	}

}
