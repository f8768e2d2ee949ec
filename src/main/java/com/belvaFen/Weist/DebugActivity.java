/*
 * Displays a crash report by putting the "error" string extra of the launching intent into the
 * debug layout's error_text view; the screen has no other state or interaction.
 */
package com.belvaFen.Weist;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the crash report that merchCooperation hands over in the "error" extra.
 */
public class DebugActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);
        TextView errorText = findViewById(R.id.error_text);
        errorText.setText(getIntent().getStringExtra("error"));
    }
}
