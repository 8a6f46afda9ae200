/*
 * Shows one form, chosen by the "title" extra, by hosting a FormFragment with the matching list of
 * FormItems. The ALONE, PSI and EEJSP lists come from JSON stored in the "prefs" shared
 * preferences, while TRAVEL is fetched fresh from the server with Volley and attached when the
 * response arrives. The fragment calls back through Update, which stores the list, writes it back
 * to preferences and then opens either the form menu or, after validation, the summary screen.
 * Validation only examines the travel list: required answers, the phone number (item id 11) and
 * the travel time (item id 12).
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEachActivity extends AppCompatActivity implements FormFragment.OnSubmitListener {
    String title;
    FrameLayout frameLayout;
    ProgressBar progressBar;
    /**
     * One transaction begun in onCreate and committed exactly once, either in the switch or in the
     * network callback, because a committed transaction cannot be committed again.
     */
    FragmentTransaction ft;
    // Stops with this screen.
    private RequestQueue requestQueue;

    /**
     * Each list holds the items of one form. A list is null when its preference key has never been
     * written, because Gson turns the "" default into null.
     */
    private ArrayList<FormItem> workalone;
    private ArrayList<FormItem> travel;
    private ArrayList<FormItem> eejsp;
    private ArrayList<FormItem> psi;

    // prefs
    String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_each);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        progressBar = findViewById(R.id.progressBar);
        frameLayout = findViewById(R.id.form_items);

        // This must run before the switch, because the ALONE, PSI and EEJSP cases hand the
        // fragment the lists that loadPrefs reads.
        loadPrefs();
        // The queue is created before the switch so that the TRAVEL case can add its request to
        // it.
        requestQueue = Volley.newRequestQueue(this);
        ft = getSupportFragmentManager().beginTransaction();

        // A title other than the four listed leaves the frame empty and the progress bar showing.
        switch (title) {
            case "TRAVEL":
                // The stored travel list is discarded so that the server response fills the list
                // from empty and nothing is duplicated.
                travel = new ArrayList<>();
                LoadTRAVELList(FormEachActivity.this);
                break;
            case "ALONE":
                ft.replace(R.id.form_items, new FormFragment("ALONE", workalone));
                ft.commit();
                progressBar.setVisibility(View.GONE);
                break;
            case "PSI":
                ft.replace(R.id.form_items, new FormFragment("PSI", psi));
                ft.commit();
                progressBar.setVisibility(View.GONE);
                break;
            case "EEJSP":
                ft.replace(R.id.form_items, new FormFragment("EEJSP", eejsp));
                ft.commit();
                progressBar.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * The list is stored under the fragment's tabName, but updatePrefs chooses the preference key
     * by this activity's title, so the two normally match.
     */
    @Override
    public void Update(String tabName, ArrayList<FormItem> itemCollection, boolean openSum){
        frameLayout.requestFocus();
        switch (tabName) {
            case "TRAVEL":
                travel = itemCollection;
                workalone = itemCollection;
                break;
            case "ALONE":
                workalone = itemCollection;
                break;
            case "PSI":
                psi = itemCollection;
                break;
            case "EEJSP":
                eejsp = itemCollection;
                break;
        }

        // Preferences are written before navigating, so the screen that opens next reads the saved
        // list.
        updatePrefs();
        if (openSum) openSumActivity();
        else openFormMenuActivity();
    }

    public void openFormMenuActivity(){
        Intent formMenuIntent = new Intent(this, FormMenuActivity.class);
        startActivity(formMenuIntent);
    }

    public void openSumActivity(){
        // Only the travel list is checked, whichever form is open. A null or empty travel list
        // yields "" and the summary opens directly.
        String checkInfo = checkRequired(travel);

        // Any message blocks the summary and appears in a dialog whose OK button only dismisses
        // it, leaving the form open.
        if (!checkInfo.isEmpty()){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.create();
            alertDialogBuilder.setIcon(R.drawable.psi_warning);
            alertDialogBuilder.setTitle("Please check again:");
            alertDialogBuilder
                    .setMessage(checkInfo)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            alertDialogBuilder.show();
        } else {
            Intent sumIntent = new Intent(this, SumActivity.class);
            startActivity(sumIntent);
        }
    }

    /**
     * Uses the text of the last item with id 11 and a non-null hint. A null list yields an empty
     * string, the same result as no error.
     */
    private String validPhone(ArrayList<FormItem> travelList){
        String phone = "";

        try{
            for (int i = 0; i < travelList.size(); i++){
                if (travelList.get(i).getHint() != null &&
                        travelList.get(i).getId() == 11)
                    phone = travelList.get(i).getText();
            }

            return validCellPhone(phone);
        } catch (NullPointerException e){
            return "";
        }
    }

    /**
     * Messages accumulate, each ending in a blank line. An empty or missing number collects the
     * required and too-short messages plus any pattern error; "12345" gets too short.
     */
    public String validCellPhone(String number) {
        Log.d("bingo", "validCellPhone: " + number);
        String errorInfo = "";

        if (number == null) number = "";
        if (number.equals("")) errorInfo += "TRAVEL: phone number is required" + "\n\n";
        if (number.length() < 6) errorInfo += "TRAVEL: phone number is too short" + "\n\n";
        if (number.length() > 20) errorInfo += "TRAVEL: phone number length is over limit" + "\n\n";
        if (!android.util.Patterns.PHONE.matcher(number).matches()) errorInfo += "TRAVEL: phone number pattern is invalid" + "\n\n";

        return errorInfo;
    }

    /**
     * Parses the text of the last item with id 12 and a non-null hint. No such item leaves "",
     * which throws NumberFormatException, and a null list throws NullPointerException; both give
     * 0. For example "30" gives 30 and "abc" gives 0.
     */
    private int GetInterval(ArrayList<FormItem> travelList){
        int interval = 0;

        try {
            String intervalString = "";
            for (int i = 0; i < travelList.size(); i++){
                if (travelList.get(i).getHint() != null &&
                        travelList.get(i).getId() == 12)
                    intervalString = travelList.get(i).getText();
            }

            interval = Integer.parseInt(intervalString);
        } catch (NumberFormatException nfe) {
            Log.d("bingo", "NumberFormatException");
        } catch (NullPointerException npe) {
            Log.d("bingo", "NullPointerException");
        }

        return interval;
    }

    /**
     * Builds one message for each required item whose Answer is null or "NO", prefixed with the
     * item's own category, then appends the phone and interval errors. A required item labelled
     * Vehicle in category TRAVEL answered "NO" adds "TRAVEL: [Vehicle] is required." followed by a
     * blank line. A null or empty list returns "".
     */
    private String checkRequired(ArrayList<FormItem> travelList){
        String errorInfo = "";

        if (travelList != null && travelList.size() > 0)
        {
            String category = "";
            for (int i = 0; i < travelList.size(); i++){
                FormItem item = travelList.get(i);
                category = item.getCategory();

                if (item.isRequired()){
                    Answer answer = new Answer(item);
                    if (answer.getAnswer() == null || answer.getAnswer().equals("NO"))
                        errorInfo = errorInfo + category + ": [" + item.getLabel() + "] is required.\n\n";
                }
            }

            errorInfo = errorInfo + validPhone(travelList);

            // A result of 0 covers a missing value, an unparsable value and a literal zero alike.
            if (GetInterval(travelList) == 0)
                errorInfo = errorInfo + "Travel time is not valid" + "\n\n";
        }

        return errorInfo;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.top_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.intro:
                Intent in = new Intent(this, IntroActivity.class);
                startActivity(in);
                return true;
            case R.id.nav_menu:
                Intent navIntent = new Intent(this, MenuActivity.class);
                startActivity(navIntent);
                return true;
            case R.id.link_help:
                // link comes from preferences read in loadPrefs.
                Uri uri = Uri.parse(link);
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(helpIntent);
                return true;
            case R.id.log_out:
                Intent logoutIntent = new Intent(this, MainActivity.class);
                startActivity(logoutIntent);
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a GET to the api_url string plus "Question/GetTRAVEL" and expects a JSON array of
     * objects. Each object is mapped by Gson to a FormItem, passed through formatInfo and appended
     * to travel. Volley delivers both callbacks on the main thread, which is why they may touch
     * the views directly.
     */
    private void LoadTRAVELList(Context context){
        String REQUEST_URL = getString(R.string.api_url) + "Question/GetTRAVEL";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, REQUEST_URL, null,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray list) {

                        for (int i=0; i<list.length(); i++)
                        {
                            try {
                                JSONObject object = list.getJSONObject(i);
                                FormItem fi = new Gson().fromJson(object.toString(), FormItem.class);
                                fi = formatInfo(fi);
                                travel.add(fi);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Committed from the callback, so nothing is attached until the response
                        // arrives, which may be after the activity has saved its state. On error a
                        // toast is shown and the progress bar is hidden.
                        ft.replace(R.id.form_items, new FormFragment("TRAVEL", travel));
                        ft.commitAllowingStateLoss();
                        progressBar.setVisibility(View.GONE);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // Add the request to the RequestQueue.
        requestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Changes the item in place and returns the same object. The literal two characters backslash
     * and n become the platform line separator, so "A\nB" as text shows on two lines, and the
     * numeric entity becomes the U+2713 character.
     */
    private FormItem formatInfo(FormItem formItem){
        String info = formItem.getInfo();
        if (info != null) {
            info = info.replace("\\n", System.getProperty("line.separator"));
            info = info.replace("&#10003;", "\u2713");
            formItem.setInfo(info);
        }

        return formItem;
    }

    /**
     * A TypeToken is needed because the generic list type is erased at runtime, and without it
     * Gson could not build FormItem elements.
     */
    private void loadPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        link = sharedPreferences.getString("link", "");

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<FormItem>>(){}.getType();

        workalone = gson.fromJson(sharedPreferences.getString("ALONE", ""), type);
        travel = gson.fromJson(sharedPreferences.getString("TRAVEL", ""), type);
        psi = gson.fromJson(sharedPreferences.getString("PSI", ""), type);
        eejsp = gson.fromJson(sharedPreferences.getString("EEJSP", ""), type);
    }

    /**
     * The key and the "is" flag are chosen by this activity's title, so a title outside the four
     * listed commits an empty edit.
     */
    private void updatePrefs(){
        SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();

        switch (title) {
            case "TRAVEL":
                editor.putString("TRAVEL", gson.toJson(travel));
                editor.putBoolean("isTRAVEL", true);
                break;
            case "ALONE":
                editor.putString("ALONE", gson.toJson(workalone));
                editor.putBoolean("isALONE", true);
                break;
            case "PSI":
                editor.putString("PSI", gson.toJson(psi));
                editor.putBoolean("isPSI", true);
                break;
            case "EEJSP":
                editor.putString("EEJSP", gson.toJson(eejsp));
                editor.putBoolean("isEEJSP", true);
                break;
        }

        // commit writes synchronously, so the save is finished before openSumActivity or
        // openFormMenuActivity starts the next screen.
        editor.commit();
    }
}
