/*
 * Shows an app information screen with the icon, name and version string, plus rows that open the
 * store listing, a share page, FAQ and rules pages, and a logout button. onCreate inflates the
 * layout and calls initViews to bind views and wire click handlers, initializes Firebase, then
 * calls setupView. setupView styles the views, fills versionCode, versionName and storeLink from
 * this package's PackageInfo, and registers back handling. onPostCreate then writes the version
 * text from those fields, so setupView must already have run. Logout goes through a non-cancelable
 * confirmation dialog whose positive button signs out of Firebase and restarts MainActivity in a
 * fresh task.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

public class AppDataActivity extends AppCompatActivity {

	private LinearLayout toolbar;
	private LinearLayout line3;
	private LinearLayout line2;
	private LinearLayout line1;
	private LinearLayout holderMain;
	private TextView updateText;
	private ImageView imageview2;
	private ImageView logout;
	private TextView name;
	private ImageView u_pic;
	private TextView version;
	/**
	 * These three fields are null until setupView fills them; openStore and onPostCreate read them
	 * afterwards.
	 */
	private String versionCode;
	private String versionName;
	private String storeLink;

	@SuppressLint("HardwareIds")
	private void initViews() {
		toolbar = findViewById(R.id.toolbar);
		line3 = findViewById(R.id.line3);
		line2 = findViewById(R.id.line2);
		line1 = findViewById(R.id.line1);
		holderMain = findViewById(R.id.holder_main);
		updateText = findViewById(R.id.update);
		imageview2 = findViewById(R.id.imageview2);
		logout = findViewById(R.id.logout);
		name = findViewById(R.id.name);
		u_pic = findViewById(R.id.u_pic);
		version = findViewById(R.id.version);

		// Each lambda forwards the clicked view to a private handler, and the handlers ignore it.
		// The links are read at click time, so storeLink only needs to be set before the user
		// taps.
		updateText.setOnClickListener(view -> openStore(view));
		line1.setOnClickListener(view -> shareApp(view));
		line2.setOnClickListener(view -> openFaqs(view));
		line3.setOnClickListener(view -> openRules(view));
		imageview2.setOnClickListener(view -> goBack(view));
		logout.setOnClickListener(view -> confirmLogout(view));
	}

	private void setupView() {
		setStatusBarColors("#d32f2f", "#ffffff");
		ViewStyler.styleCardBackground(0, 0, 50, 50, "#e53935", 0, "#ffffff", 0, toolbar);
		ViewStyler.styleCardBackground(360, 360, 360, 360, "#ffffff", 0, "#ffffff", 0, u_pic);

		ViewStyler.styleRippleBackground(holderMain, "#ffffff", "#ffffff", 9, 0, "#ffffff");
		ViewStyler.styleRippleBackground(imageview2, "#e53935", "#20000000", 360, 0, "#ffffff");
		ViewStyler.styleRippleBackground(logout, "#e53935", "#20000000", 360, 0, "#ffffff");
		ViewStyler.styleRippleBackground(updateText, "#e53935", "#20000000", 7, 0, "#ffffff");
		ViewStyler.styleRippleBackground(line1, "#ffffff", "#20000000", 2, 0, "#ffffff");
		ViewStyler.styleRippleBackground(line2, "#ffffff", "#20000000", 2, 0, "#ffffff");
		ViewStyler.styleRippleBackground(line3, "#ffffff", "#20000000", 2, 0, "#ffffff");
		holderMain.setElevation(5);
		updateText.setElevation(8);
		u_pic.setElevation(8);
		// Looks up this app's own package, so the lookup is expected to succeed. A
		// NameNotFoundException is rethrown unchecked, which crashes onCreate rather than leaving
		// the version fields null.
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = String.valueOf(info.versionCode);
			// String.valueOf turns a null versionName into the text "null" instead of throwing.
			// For example, versionCode 12 becomes "12".
			versionName = String.valueOf(info.versionName);
			// The store link ends in id= plus the installed package name, so it follows the
			// installed package rather than a fixed name.
			storeLink = "https://play.google.com/store/apps/details?id=".concat(info.packageName);
		}
		catch (PackageManager.NameNotFoundException e) { throw new RuntimeException(e); }
		// This enabled callback makes Back simply finish the activity. goBack sends the toolbar
		// arrow through the same dispatcher, so both paths end in finish().
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});
	}

	private void openStore(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(storeLink));
		startActivity(intent);
	}

	private void shareApp(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The page URL carries this device's Settings.Secure.ANDROID_ID as the id query parameter.
		intent.setData(Uri.parse("https://site.example?id="
				.concat(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))));
		startActivity(intent);
	}

	private void openFaqs(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://site.example/faqs"));
		startActivity(intent);
	}

	private void openRules(View view) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://site.example/rules"));
		startActivity(intent);
	}

	private void goBack(View view) {
		getOnBackPressedDispatcher().onBackPressed();
	}

	private void confirmLogout(View view) {
		// Reuses the generic dialog with logout wording. Whatever title or message is passed, its
		// positive button always runs logoutAndGoToMain.
		showOfflineDialog("Logout?", "You won't loose your coins when you logout, you will only need to login again.", "Logout");
	}

	/**
	 * This is the cancel button's only action: it closes the dialog and has no other side effect.
	 */
	private static void dismissDialog(AlertDialog _dialog, View view) {
		_dialog.dismiss();
	}

	private void logoutAndGoToMain(AlertDialog _dialog, View _view) {
		// Signs out before MainActivity starts. NEW_TASK with CLEAR_TASK replaces the whole back
		// stack, so Back from MainActivity cannot return to this screen.
		FirebaseAuth.getInstance().signOut();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		_dialog.dismiss();
	}

	public void setStatusBarColors(String statusBarHex, String navBarHex)
	{
		// Runs only on API levels above LOLLIPOP. On older levels the bars keep the theme's
		// colors.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Translucent status must be cleared and bar backgrounds enabled, or setStatusBarColor
			// has no visible effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Stripping and re-adding "#" accepts input with or without it: both "d32f2f" and
			// "#d32f2f" become "#d32f2f". Color.parseColor throws IllegalArgumentException on any
			// other malformed value.
			window.setStatusBarColor(Color.parseColor("#" + statusBarHex.replace("#", "")));
			window.setNavigationBarColor(Color.parseColor("#" + navBarHex.replace("#", "")));
		}
	}

	public void showOfflineDialog(String title, String message, String positiveBtnText) {
		// The dialog is shown before it is made non-cancelable and before its texts are set. Those
		// changes still apply because they act on the live inflated views.
		AlertDialog myDialog = new AlertDialog.Builder(this).create();
		View view = getLayoutInflater().inflate(R.layout.offline_dia, null);

		myDialog.setView(view);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requireNonNull throws if the dialog has no window. The transparent window background
		// lets the layout's own styled container show instead of the default dialog frame.
		Objects.requireNonNull(myDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		try {
			// Any exception from show is swallowed, and the method still goes on to wire the
			// views.
			myDialog.show();
		}
		catch(Exception ignored){}

		myDialog.setCancelable(false);
		final TextView cancel = view.findViewById(R.id.dismiss_offline);
		final TextView connect = view.findViewById(R.id.connect_offline);
		final TextView titleText = view.findViewById(R.id.title_offline);
		final TextView messageText = view.findViewById(R.id.text_offline);
		final LinearLayout linear = view.findViewById(R.id.linear_offline);

		titleText.setText(title);
		messageText.setText(message);
		connect.setText(positiveBtnText);
		cancel.setOnClickListener(view1 -> AppDataActivity.dismissDialog(myDialog, view1));
		connect.setOnClickListener(view12 -> logoutAndGoToMain(myDialog, view12));

		ViewStyler.styleRippleBackground(connect, "#ffffff", "#ffcdd2", 7, 0, "#000000");
		ViewStyler.styleRippleBackground(cancel, "#ffffff", "#10000000", 7, 0, "#000000");
		ViewStyler.styleRippleBackground(linear, "#ffffff", "#ffffff", 8, 0, "#000000");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_data);
		initViews();
		// Ensures a default Firebase app exists before the logout handler calls
		// FirebaseAuth.getInstance().
		FirebaseApp.initializeApp(this);
		setupView();
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate, so versionCode and versionName are already set here.
		u_pic.setImageResource(R.drawable.icon);
		name.setText(R.string.app_name);
		// For example, versionCode "12" and versionName "1.4" give "12.1.4.verY.23".
		version.setText(versionCode.concat(".").concat(versionName).concat(".verY.23"));
	}

}
