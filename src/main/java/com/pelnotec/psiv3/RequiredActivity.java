package com.pelnotec.psiv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The request form: client, address, reason and an optional cc email, stored in "prefs" under
 * those names before the form menu opens.
 */
public class RequiredActivity extends AppCompatActivity {
    EditText client, address, reason, ccEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_required);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Request");

        client = findViewById(R.id.txt_client);
        address = findViewById(R.id.txt_address);
        reason = findViewById(R.id.txt_reason);
        ccEmail = findViewById(R.id.txt_cc_email);
    }

    public void openFormMenuActivity(View view) {
        int errorCode = validateInput();
        if (errorCode != 0) {
            TextView errorElement = findViewById(errorCode);
            errorElement.setError("Invalid");
        } else {
            updatePrefs();
            startActivity(new Intent(RequiredActivity.this, FormMenuActivity.class));
        }
    }

    /*
     * Return the id of the first control whose input did not validate: client and address must be
     * filled, and a cc email must be valid when given.
     */
    private int validateInput() {
        String cc = ccEmail.getText().toString().trim();

        if (TextUtils.isEmpty(client.getText().toString().trim())) {
            return client.getId();
        } else if (TextUtils.isEmpty(address.getText().toString().trim())) {
            return address.getId();
        } else if (!cc.isEmpty() && !MainActivity.isValidEmail(cc)) {
            return ccEmail.getId();
        }
        return 0;
    }

    private void updatePrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("client", client.getText().toString().trim());
        editor.putString("address", address.getText().toString().trim());
        editor.putString("reason", reason.getText().toString().trim());
        editor.putString("ccEmail", ccEmail.getText().toString().trim());
        editor.commit();
    }
}
