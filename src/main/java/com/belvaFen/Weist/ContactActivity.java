/*
 * Runs a contact screen built around a feedback box whose text is written to Firebase Realtime
 * Database under Feedback/App/<ANDROID_ID>. Tappable rows dial support, open an email draft, open
 * a messaging link or start FaqActivity, and an overflow menu opens three other screens. onCreate
 * obtains the root DatabaseReference before initViews wires the submit button, so sendFeedback can
 * rely on it. A submit disables the input and shows progress through a shared MessageDialogs.
 * FeedbackSuccessListener or FeedbackFailureListener later restore the input and close the
 * progress. Success also sets feedbackSent, which refuses further sends for the life of this
 * activity instance. A long press on submit with a matching code typed in opens
 * AdminCampaignActivity.
 */
package com.belvaFen.Weist;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Objects;

public class ContactActivity extends AppCompatActivity {
	
	private LinearLayout linearTop;
	private LinearLayout faqsLayout;
	private LinearLayout messageUsLayout;
	private LinearLayout sendMailLayout;
	private LinearLayout callSupportLayout;
	/**
	 * Package-private so both feedback listeners can clear and re-enable it.
	 */
	EditText feedbackInput;
	private TextView titleText;
	private Button submitButton;
	private CheckBox checkBox;
	private DatabaseReference databaseRef;
	
	/**
	 * Kept only in memory, so a recreated activity starts at false and accepts feedback again.
	 */
	boolean feedbackSent = false;
	
	private void initViews() {
		checkBox = findViewById(R.id.checkbox1);
		linearTop = findViewById(R.id.linearTop);
		Toolbar toolbar = findViewById(R.id._toolbar);
		callSupportLayout = findViewById(R.id.call_support);
		messageUsLayout = findViewById(R.id.message_us);
		sendMailLayout = findViewById(R.id.send_mail);
		faqsLayout = findViewById(R.id.faqs);
		titleText = findViewById(R.id.textview2);
		setSupportActionBar(toolbar);
		// Throws if no support action bar exists after setSupportActionBar. The unchecked call on
		// the next line relies on this check.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toolbar.setNavigationOnClickListener(view -> goBack(view));

		feedbackInput = findViewById(R.id.edittext1);
		submitButton = findViewById(R.id.button1);
		// A single MessageDialogs instance is passed to every submit and to both listeners, so
		// they dismiss the same progress dialog that showProgress opened.
		final MessageDialogs dialogs = new MessageDialogs(this);
		submitButton.setOnClickListener(view -> sendFeedback(dialogs, view));
		submitButton.setOnLongClickListener(view -> checkSecretCode(view));
	}

	private void setupStyles() {
		setTitle("Contact us");

		ViewStyler.styleCardBackground(9, 9, 9, 9, "#ffffff", 1, "#bdbdbd", 0, feedbackInput);
		ViewStyler.styleCardBackground(8, 8, 8, 8, "#ffffff", 0, "#bdbdbd", 4, linearTop);
		ViewStyler.styleRippleBackground(faqsLayout, "#ffffff", "#20000000", 10, 1, "#80bdbdbd");
		ViewStyler.styleRippleBackground(sendMailLayout, "#ffffff", "#20000000", 10, 1, "#80bdbdbd");
		ViewStyler.styleRippleBackground(messageUsLayout, "#ffffff", "#20000000", 10, 1, "#80bdbdbd");
		ViewStyler.styleRippleBackground(callSupportLayout, "#ffffff", "#20000000", 10, 1, "#80bdbdbd");
		ViewStyler.styleCardBackground(10, 10, 10, 10, "#e53935", 0, "#bdbdbd", 8, submitButton);
		Typeface headFont = Typeface.createFromAsset(getAssets(), "fonts/Poppins-Bold.ttf");
		Typeface bodyFont = Typeface.createFromAsset(getAssets(), "fonts/Poppins-Medium.ttf");
		titleText.setTypeface(headFont);
		submitButton.setTypeface(bodyFont);
		feedbackInput.setTypeface(bodyFont);
		checkBox.setTypeface(bodyFont);
		
		callSupportLayout.setOnClickListener(view -> dialSupport(view));
		sendMailLayout.setOnClickListener(view -> emailSupport(view));
		messageUsLayout.setOnClickListener(view -> openWhatsApp(view));
		faqsLayout.setOnClickListener(view -> openFaqs(view));

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});
	}

	private void goBack(View view) {
		getOnBackPressedDispatcher().onBackPressed();
	}

	private void sendFeedback(MessageDialogs dialogs, View view) {
		// Input made only of whitespace counts as empty, but the text stored below is untrimmed.
		if (feedbackInput.getText().toString().trim().equals("")) {
			ViewStyler.showToast(getApplicationContext(), "Enter valid feedback");
		} else {
			// After a successful send, further submits only clear the field and write nothing.
			if (feedbackSent) {
				ViewStyler.showToast(getApplicationContext(), "We've already received your feedback");
				feedbackInput.setText("");
			} else {
				feedbackInput.setEnabled(false);
				dialogs.showProgress();
				HashMap<String, Object> map = new HashMap<>();
				map.put("Message", feedbackInput.getText().toString());
				// updateChildren merges just the "Message" key at Feedback/App/<ANDROID_ID>. A
				// later send from the same device, for example after the activity is recreated,
				// overwrites the earlier message instead of adding a new one.
				databaseRef.child("Feedback/App")
							.child(Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID)).updateChildren(map).addOnSuccessListener(new FeedbackSuccessListener(this, dialogs)).addOnFailureListener(new FeedbackFailureListener(this, dialogs));
			}
		}
	}

	// A long press with the secret code typed in opens the hidden screen
	private boolean checkSecretCode(View _view) {
		// The typed text must match MessageDialogs.adminFlag exactly, with no trimming. Any other
		// text does nothing here.
		if (feedbackInput.getText().toString().equals(MessageDialogs.adminFlag)) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AdminCampaignActivity.class);
			startActivity(intent);
		}

		// Returning false leaves the long press unconsumed, so on release the view can still
		// deliver the normal click to sendFeedback.
		return false;
	}

	private void dialSupport(View view) {
		// ACTION_DIAL only opens the dialer with the number filled in. No call is placed and no
		// call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(MessageDialogs.supportPhoneUrl));
		startActivity(intent);
	}
	
	private void emailSupport(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("mailto:support@contact.example"));
		// The subject travels as an extra; whether it appears depends on the mail app that handles
		// the mailto link.
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback service");
		startActivity(intent);
	}
	
	private void openWhatsApp(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://wa.me/message/EXAMPLE"));
		startActivity(intent);
	}
	
	private void openFaqs(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), FaqActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		// Fetched before initViews attaches the submit listener, so databaseRef is non-null when
		// any click arrives.
		databaseRef = FirebaseDatabase.getInstance().getReference();
		initViews();
		setupStyles();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added without ids, and onOptionsItemSelected matches them by title text.
		// Renaming a title here means changing the matching case below.
		MenuItem premiumCampaign = menu.add("Premium campaign");
		premiumCampaign.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem addCoins = menu.add("Add coins");
		addCoins.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem appInfo = menu.add("App info");
		appInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Dispatches on the item's title text. Any other title falls through to the superclass
		// handling.
		switch (Objects.requireNonNull(item.getTitle()).toString()) {
			case "Premium campaign": intent = new Intent();
				intent.setClass(getApplicationContext(), FastActivity.class);
				// Forwards the "PUSH" extra this activity was started with. It is null if that
				// extra was absent.
				intent.putExtra("PUSH", getIntent().getStringExtra("PUSH"));
				break;
			case "Add coins": intent = new Intent();
				intent.setClass(getApplicationContext(), BuyTokensActivity.class);
				// Passes the page as the string "1", not as an integer.
				intent.putExtra("page", "1");
				break;
			case "App info": intent = new Intent();
				intent.setClass(getApplicationContext(), AppDataActivity.class);
				break;
			default: return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

}
