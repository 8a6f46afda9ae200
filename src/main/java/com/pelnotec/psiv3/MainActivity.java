package com.pelnotec.psiv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    TextView version_name, api_test, ssl_test;
    boolean success, intro;
    EditText email, password;
    String userEmail, userPass, link;
    CheckBox rememberLogin;
    boolean remember;
    // One queue serves every login attempt and stops with this screen.
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        version_name = findViewById(R.id.txt_version);
        email = findViewById(R.id.txt_email);
        password = findViewById(R.id.txt_password);
        api_test = findViewById(R.id.api_test);
        ssl_test = findViewById(R.id.ssl_test);
        success = false;
        rememberLogin = findViewById(R.id.remember);
        requestQueue = Volley.newRequestQueue(this);

        //get version from app for display
        version_name.setText(getString(R.string.version_name));
    }
    public void verifyUser(View view) {
        int errorCode = validateInput();
        if (errorCode != 0) {
            TextView errorElement = findViewById(errorCode);
            errorElement.setError("Invalid");
        } else {
            userLogin(this);
        }
    }

    public void openMenuActivity(){
        Intent intent = new Intent(MainActivity.this, MenuActivity.class);
        startActivity(intent);
    }

    public void openIntroActivity() {
        Intent intent = new Intent(MainActivity.this, IntroActivity.class);
        startActivity(intent);
    }

    /*
     * Validate user input for email address and password and return the id of the control for
     * which input did not validate
     */
    private int validateInput() {
        userPass = password.getText().toString().trim();
        userEmail = email.getText().toString().trim();

        if (!isValidEmail(userEmail)) {
            return email.getId();
        } else if (TextUtils.isEmpty(userPass)) {
            return password.getId();
        }
        return  0;
    }

    // Check for a valid email address
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /*
     * Use Volley to log in user providing the user an email address and password, storing the
     * link and success indicator returned by the server.
     * Bring user to the intro activity if using the app for the first time otherwise display
     * the menu activity.
     */
    private void userLogin(Context context) {
        final String URL = getString(R.string.api_url) + "Account/Login";

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        userEmail = email.getText().toString().trim();
        String pass = password.getText().toString().trim();
        UserInfo user = new UserInfo();
        user.setUsername(userEmail);
        user.setPassword(pass);
        Gson gson = new Gson();
        // My webAPI takes a DataType of the UserInfo Class.
        final String mRequestBody = gson.toJson(user);

        JsonObjectRequest reportRequest =
                new JsonObjectRequest(com.android.volley.Request.Method.POST,
                        URL,
                        null,
                        new  Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                try {
                                    String message = response.getString("message");
                                    link = response.getString("link");
                                    success = response.getBoolean("success");
                                    updatePrefs();
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    if (success) {
                                        if (intro) {
                                            openIntroActivity();
                                        }
                                        else {
                                            openMenuActivity();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                findViewById(R.id.progressBar).setVisibility(View.GONE);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                findViewById(R.id.progressBar).setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                                Toast.makeText(getApplicationContext(), "Trouble connecting to server, please try again.", Toast.LENGTH_LONG).show();
                            }
                        })
                {
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody()
                    {
                        try
                        {
                            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                        }
                        catch (UnsupportedEncodingException uee)
                        {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    mRequestBody, "utf-8");
                            return null;
                        }
                    }
                };
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    // Disable the back button of the mobile device
    @Override
    public void onBackPressed() {
        // Override so it does not do anything do not call super
    }

    @Override
    protected void onStop() {
        super.onStop();
        // store user's pref
        updatePrefs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadPrefs();
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    private void updatePrefs() {
        remember = rememberLogin.isChecked();
        // check to see if user wants us to remember their email address and password
        userEmail = email.getText().toString();
        if (remember) {
            userPass = password.getText().toString();
        } else {
            userPass = "";
        }
        // Open up shared preferences and save the users choice for repeat logins.
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userEmail", userEmail);
        editor.putString("userPass", userPass);
        editor.putBoolean("remember", remember);
        editor.putString("link", link);
        editor.apply();
    }

    /*
        Use the shared preferences persisted values to fill in any stored values for email address
        and password to make for quicker login for users who have left them in.
     */
    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        userEmail = settings.getString("userEmail", "");
        userPass = settings.getString("userPass", "");
        remember = settings.getBoolean("remember", false);
        intro = settings.getBoolean("intro", true);
        link = settings.getString("link", "");
        email.setText(userEmail);
        password.setText(userPass);
        rememberLogin.setChecked(remember);
    }
}
