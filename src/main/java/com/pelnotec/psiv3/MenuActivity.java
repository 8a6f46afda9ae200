/*
 * Drives a check-in screen whose state comes from a server-side submission that the user must
 * check in to at intervals. Each launch, restart or delivered intent is routed by its action into
 * one of three JSON POST requests: a status query, a check-in or a check-out. Each successful
 * check-in or check-out response is followed by a new status query. The status reply sets the
 * shared fields status, lastCheckIn and subId, which SetupStatus turns into a due time, screen
 * text, a repeating wake-up alarm aimed at AlarmReceiver, and values written to the "prefs" shared
 * preferences. The login email and help link are read from that same file before any request is
 * built.
 */
package com.pelnotec.psiv3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class MenuActivity extends AppCompatActivity {
    /**
     * Used as the interval whenever none is stored (mInterval is 0), and as the start value of
     * mTimeLeftInMillis.
     */
    public static final long CHECK_TIME_IN_MILLIS = 1000 * 60 * 150; // 2.5 hours in millis
    /**
     * Both are read from the shared preferences in loadPrefs, under keys that the login screen
     * writes; userEmail goes into the status and check-out request bodies, and link backs the help
     * menu item.
     */
    String userEmail, link;
    private String mLastCheck;
    LinearLayout psi_active, psi_inactive;
    /**
     * mEndTime is the wall-clock millisecond at which the next check-in is due; mInterval of 0
     * means no interval has been stored yet, and SetupStatus then replaces it with
     * CHECK_TIME_IN_MILLIS.
     */
    private long mEndTime,
            mInterval = 0;
    /**
     * Wall-clock milliseconds of the last check-in, set only from the second field of a status
     * reply and never read from preferences.
     */
    long lastCheckIn = 0;
    private long mTimeLeftInMillis = CHECK_TIME_IN_MILLIS;
    /**
     * Submission id sent with every request; it is set from the status reply and forced back to 0
     * when no check-in is active.
     */
    int subId;
    private TextView mTimerStatus, mLastCheckIn;
    /**
     * Any value other than "Active" or "Missed", including this starting one, gives the inactive
     * layout and cancels the alarm.
     */
    String status = "unknown";
    // One queue serves all of this screen's requests and stops with it.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Toolbar will now take on default actionbar characteristics
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's action bar is set on the line above, so getSupportActionBar has one to
        // return here.
        getSupportActionBar().setTitle("Menu");

        // Preferences are loaded before the intent is processed so that the first request carries
        // the stored subId and email.
        loadPrefs();
        // The queue must exist before ProcessIntentAction, since every branch of it adds a
        // request.
        requestQueue = Volley.newRequestQueue(this);

        Log.d("bingo", "subId: " + subId);

        psi_active = findViewById(R.id.psi_active);
        psi_inactive = findViewById(R.id.psi_inactive);
        mTimerStatus = findViewById(R.id.psi_status);
        mLastCheckIn = findViewById(R.id.psi_last);
        // A launch with no action or an unknown action sends a status query here, and onStart
        // sends another, so a fresh start issues two.
        ProcessIntentAction(getIntent());

        // Clears the request-form keys in the shared "prefs" file; the keys this screen uses
        // (endTime, interval, lastCheck, subId) are not among them.
        resetPrefs();

    }

    // This method will create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }

    // This method called when an item in your options menu has been selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case starts a new activity without finishing this one, so log out does not clear
        // the stored login values or the alarm.
        switch(item.getItemId()) {
            case R.id.log_out:
                startActivity(new Intent(MenuActivity.this, MainActivity.class));
                return true;
            case R.id.intro:
                startActivity(new Intent(MenuActivity.this, IntroActivity.class));
                return true;
            case R.id.nav_menu:
                startActivity(new Intent(MenuActivity.this, MenuActivity.class));
                return true;
            case R.id.link_help:
                // The link comes from the preferences and is handed to whatever app handles
                // ACTION_VIEW for that URI.
                Uri uri = Uri.parse(link);
                startActivity(new Intent (Intent.ACTION_VIEW, uri));
                return true;
            default:
                // let the system handle unknown items
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The "title" extra tells FormEachActivity which form to show, here the travel one.
     */
    public void openTravelFrag(View view) {
        Intent intent = new Intent(MenuActivity.this, FormEachActivity.class);
        intent.putExtra("title","TRAVEL");
        startActivity(intent);
    }

    public void openRequiredActivity(View view) {
        Intent intent = new Intent(MenuActivity.this, RequiredActivity.class);
        startActivity(intent);
    }
    public void openVacationActivity(View view)
    {
        Intent intent = new Intent(MenuActivity.this, VacationListActivity.class);
        startActivity(intent);
    }
    /**
     * Asks for confirmation first; only YES sends the check-out request, and NO just dismisses the
     * dialog.
     */
    public void timerStop(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setIcon(R.drawable.psi_complete);
        builder.setTitle("Are you sure?");
        builder.setMessage("Check-out from PSI?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CompleteSubmission();
            }
        });
        builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Sends a check-in at once with no confirmation; the screen changes only after the follow-up
     * status query returns.
     */
    public void timerReset(View view)
    {
        CheckInSubmission();
    }
    /**
     * Intent actions that ProcessIntentAction switches on; ALARM_ACTION has no case there, so an
     * intent carrying it falls to the default branch and only refreshes the status.
     */
    public static final String ALARM_ACTION = "com.example.psilocationdemo.ALARM_ACTION";
    public static final String STOP_ACTION = "com.example.psilocationdemo.STOP_ACTION";
    public static final String START_ACTION = "com.example.psilocationdemo.START_ACTION";
    public static final String COMPELLED_ACTION = "com.example.psilocationdemo.COMPELLED_ACTION";
    public static final String CHECKIN_ACTION = "com.example.psilocationdemo.CHECKIN_ACTION";
    /**
     * startAlarm and cancelAlarm both use this request code with an Intent for AlarmReceiver, so
     * the PendingIntent built in cancelAlarm matches the one registered and cancel removes it.
     */
    public static final int ALARM_REQUEST_CODE = 1023;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;

    /**
     * Schedules a broadcast to AlarmReceiver at startMillis on the wall clock, repeating every
     * mInterval, waking the device if needed; the system may shift the inexact triggers.
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent.
     */
    private void startAlarm(long startMillis) {
        //Create a new PendingIntent and add it to the AlarmManager
        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startMillis, mInterval, pendingIntent);

    }

    /**
     * Builds its own PendingIntent instead of using the stored field, so it can cancel an alarm
     * left over from an earlier instance of this activity.
     */
    private void cancelAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void updateStatus() {
        // Whole minutes are not wrapped at 60: for 9,000,000 ms this gives 9000 s, 150 minutes and
        // 0 seconds, shown as "150:00".
        int minutes = (int) (mTimeLeftInMillis / 1000) / 60;
        int seconds = (int) (mTimeLeftInMillis / 1000) % 60;
        String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        mTimerStatus.setText("Next Check-In in: " + timeLeftFormatted);
    }

    /**
     * Turns the latest status reply into screen text and a due time, then refreshes the layout and
     * alarm and saves the values.
     */
    private void SetupStatus() {
        if (status.equals("Active") ||
                status.equals("Missed")) {
            if (mInterval == 0) {
                mInterval = CHECK_TIME_IN_MILLIS;
            }
            // With the default interval, a last check-in at 1,000,000 ms gives a due time of
            // 10,000,000 ms.
            mEndTime = lastCheckIn + mInterval;

            Log.d("bingo", "mEndTime: " + mEndTime);
            Log.d("bingo", "status: " + status);
            String end_time = DateFormat.getDateTimeInstance().format(new Date(mEndTime));

            mTimerStatus.setText("Next Check-In at: " + end_time);
            String last_check = DateFormat.getDateTimeInstance().format(new Date(lastCheckIn));
            mLastCheckIn.setText("Last check-in time: " + last_check);
            // The due-time line is written first and then replaced for a missed check-in, so the
            // last check-in line is shown in both cases.
            if (status.equals("Missed")) {
                mTimerStatus.setText("You've missed your check-in at: " + end_time);
            }
        }

        // updateLayout runs before updatePrefs so a subId reset to 0 for an inactive submission is
        // the value that gets stored.
        updateLayout();
        updatePrefs();
    }

    /**
     * Shows the active or inactive panel and keeps the alarm in step with the status on each call.
     */
    private void updateLayout() {
        if (status.equals("Active") ||
           status.equals("Missed")
        ) {
            Log.d("bingo", "running: " + status);
            psi_active.setVisibility(View.VISIBLE);
            psi_inactive.setVisibility(View.GONE);
            // Cancelling before scheduling leaves a single alarm for the newest due time; if
            // mEndTime has already passed, the first trigger is in the past.
            cancelAlarm();
            startAlarm(mEndTime);
            Log.d("bingo", "reset/start alarm mEndTime: " + mEndTime);
        } else {
            Log.d("bingo", "not running: " + status);
            psi_active.setVisibility(View.GONE);
            psi_inactive.setVisibility(View.VISIBLE);
            mTimerStatus.setText("You currently don't have a Working Alone check-in PSI active.");
            mLastCheckIn.setText("");
            // Zeroing subId means the next request asks about no particular submission.
            subId = 0;
            cancelAlarm();
            Log.d("bingo", "cancel alarm subId: " + subId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an intent delivered to this running instance; ProcessIntentAction is given the
        // new intent directly, not getIntent().
        ProcessIntentAction(intent);
        super.onNewIntent(intent);
    }

    /**
     * Routes an intent's action to a request; a null action and any action without its own case
     * both send a status query.
     */
    private void ProcessIntentAction(Intent intent) {
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case START_ACTION:
                    CheckStatus();
                    break;
                case COMPELLED_ACTION:
                    // Both requests are queued without waiting for each other, and the check-out
                    // response queues one more status query when it arrives.
                    CompleteSubmission();
                    CheckStatus();
                    break;
                case CHECKIN_ACTION:
                    // No status query is sent here directly, because the check-in response sends
                    // one.
                    CheckInSubmission();
                    break;
                case STOP_ACTION:
                    // Ask for confirmation before checking out
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.create();
                    builder.setIcon(R.drawable.psi_complete);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("Check-Out from PSI?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CompleteSubmission();
                        }
                    });
                    builder.setNeutralButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                    break;
                default:
                    CheckStatus();
                    break;
            }
        }
        else {
            CheckStatus();
        }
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
        // Reloads the stored values each time the screen becomes visible, then asks the server for
        // the current status.
        loadPrefs();
        CheckStatus();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue ends its dispatcher threads; responses to requests still pending are
        // not delivered after this.
        requestQueue.stop();
        super.onDestroy();
    }
    /**
     * Posts the subId, email and current time, and on a reply updates status fields and calls
     * SetupStatus.
     */
    private void CheckStatus() {
        final String URL = getString(R.string.api_url) + "Submission/CheckStatus";

        // Add data to Submission model/ViewModel
        Submission submit = new Submission();
        submit.setId(subId);
        submit.setEmail(userEmail);
        submit.setCheckedDateTime(new Date());
        Gson gson = new Gson();
        // My webAPI takes a DataType of the Submission Class.
        final String mRequestBody = gson.toJson(submit);

        StringRequest reportRequest =
                new StringRequest(com.android.volley.Request.Method.POST,
                        URL,
                        new  Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                Log.d("bingo", "post submission CheckStatus: " + response);

                                // Response format: status,lastCheckIn,subId
                                String[] returnValues = response.split(",");
                                // Only a reply with exactly three comma-separated parts updates
                                // the fields; for example "Active,5000,42" gives status Active,
                                // lastCheckIn 5000 and subId 42. Any other shape keeps the old
                                // values, yet SetupStatus still runs on them.
                                if (returnValues.length == 3) {
                                    status = returnValues[0];
                                    // A part that is not a whole number makes valueOf throw a
                                    // NumberFormatException.
                                    lastCheckIn = Long.valueOf(returnValues[1]);
                                    subId = Integer.valueOf(returnValues[2]);
                                }

                                SetupStatus();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed status query is only logged; the screen keeps showing
                                // the last known state.
                                Log.e("bingo", error.toString());
                            }
                        }
                )
                {
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json; charset=utf-8";
                    }
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The body is the Gson JSON of the Submission in UTF-8, matching the
                            // charset declared in getBodyContentType.
                            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    mRequestBody, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        return super.parseNetworkResponse(response);
                    }
                };
        // With a maximum retry count of -1, the first failed attempt has no retries left, so the
        // error goes straight to the error listener.
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    /**
     * Posts the subId and current time as a check-in; the email is not sent.
     */
    private void CheckInSubmission() {
        final String URL = getString(R.string.api_url) + "Submission/CheckIn";

        // Add data to Submission model/ViewModel
        Submission submit = new Submission();
        submit.setId(subId);
        submit.setCheckedDateTime(new Date());
        Gson gson = new Gson();
        // My webAPI takes a DataType of the Submission Class.
        final String mRequestBody = gson.toJson(submit);

        StringRequest reportRequest =
                new StringRequest(com.android.volley.Request.Method.POST,
                        URL,
                        new  Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                Log.d("bingo", "post submission: " + response);
                                Log.d("bingo", "submission id: " + subId);
                                // The reply body is only logged; the new due time and status come
                                // from this follow-up status query.
                                CheckStatus();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("bingo", error.toString());
                                // Unlike a failed status query, a failed check-in tells the user
                                // so they can try again.
                                Toast.makeText(getApplicationContext(), "Trouble connecting to server, please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                )
                {
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json; charset=utf-8";
                    }
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    mRequestBody, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        return super.parseNetworkResponse(response);
                    }
                };
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    /**
     * Posts the email, subId and current time as the completion time to check the submission out.
     */
    private void CompleteSubmission() {
        final String URL = getString(R.string.api_url) + "Submission/Complete";

        // Add data to Submission model/ViewModel
        Submission submit = new Submission();
        submit.setEmail(userEmail);
        submit.setId(subId);
        submit.setCompletedDateTime(new Date());
        Gson gson = new Gson();
        // My webAPI takes a DataType of the Submission Class.
        final String mRequestBody = gson.toJson(submit);

        StringRequest reportRequest =
                new StringRequest(com.android.volley.Request.Method.POST,
                        URL,
                        new  Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                Log.d("bingo", "post submission complete: " + response);
                                // The follow-up query should report a status other than Active or
                                // Missed, which gives the inactive layout, clears subId and
                                // cancels the alarm.
                                CheckStatus();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("bingo", error.toString());
                                Toast.makeText(getApplicationContext(), "Trouble connecting to server, please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                )
                {
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json; charset=utf-8";
                    }
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                    mRequestBody, "utf-8");
                            return null;
                        }
                    }

                    // Only the status code of the response is used
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // The body is ignored: a 200 reply becomes the string "200", and a null
                        // response becomes an empty string.
                        String parsed = response != null ? String.valueOf(response.statusCode) : "";
                        return Response.success(parsed,
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                };
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    private void updatePrefs() {
        // The last check-in line is saved as the text shown on screen, so it is whatever the
        // layout last wrote, including the empty text of the inactive state.
        mLastCheck = mLastCheckIn.getText().toString();
        // Open up shared preferences and save status and info
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("endTime", mEndTime);
        editor.putLong("interval", mInterval);
        editor.putString("lastCheck", mLastCheck);
        editor.putInt("subId", subId);
        // apply writes to disk in the background; the in-memory values are visible to later reads
        // right away.
        editor.apply();
    }
    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // userEmail and link are read here but never written by this screen, so they keep whatever
        // the login screen stored, or empty strings.
        userEmail = settings.getString("userEmail", "");
        link = settings.getString("link", "");
        mLastCheck = settings.getString("lastCheck", "");
        mEndTime = settings.getLong("endTime", 0);
        mInterval = settings.getLong("interval", 0);
        // A missing value gives 0, the same as an inactive submission.
        subId = settings.getInt("subId", 0);
    }
    /* Reset the values stored by the request form to their defaults so that a new request
       does not reuse the last choices.
     */
    private void resetPrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Defaults from the request form
        editor.putBoolean("required", true);
        editor.putBoolean("isTRAVEL", false);
        editor.putBoolean("isALONE", false);
        editor.putBoolean("isPSI", false);
        editor.putBoolean("isEEJSP", false);
        editor.putBoolean("requiredALONE", true);
        editor.putBoolean("requiredEEJSP", true);
        editor.putBoolean("saved", false);
        editor.putString("reason", "");
        editor.putString("ccEmail", "");
        editor.putString("ALONE", "");
        editor.putString("TRAVEL", "");
        editor.putString("PSI", "");
        editor.putString("EEJSP", "");

        editor.putString("address", "");
        editor.putString("client", "");
        editor.putFloat("latitude", 0);
        editor.putFloat("longitude", 0);
        // commit writes synchronously and its boolean result is ignored, so the cleared values are
        // on disk before onCreate goes on.
        editor.commit();
    }

    // Disable the back button of the mobile device
    @Override
    public void onBackPressed() {
        // Override so it does not do anything do not call super
    }
}
