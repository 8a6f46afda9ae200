/*
 * Builds a menu of form sections (PSI, ALONE, EEJSP) and checks their answers before the summary
 * screen opens. onCreate reads the "prefs" shared preferences. It then either rebuilds the rows
 * from the stored question lists or fetches the lists with Volley GET requests. Each response
 * appends parsed FormItem objects to its list and calls CheckProgress, which builds the row titles
 * once the ALONE, PSI and EEJSP responses are all in, and then persists everything through
 * UpdatePrefs. The lists, the required flags and the titles list backing the adapter are shared by
 * the swipe handler, the validation in openSumActivity and the persistence code. Volley delivers
 * its callbacks on the main thread, so all of them run on the UI thread.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormMenuActivity extends AppCompatActivity {

    /**
     * The is* flags come from preferences and mark lists that are not fetched. requiredALONE and
     * requiredEEJSP decide whether openSumActivity validates those lists and whether their rows
     * read "Not Required".
     */
    boolean isTRAVEL = false, isALONE = false, isPSI = false, isEEJSP = false, requiredALONE = true, requiredEEJSP = true;
    /**
     * Each loaded* flag is set when its list's response has been parsed, or at once when the list
     * is skipped. done makes CheckProgress build the rows at most once. saved chooses between
     * stored and fetched lists.
     */
    boolean loadedTRAVEL = false, loadedALONE = false, loadedPSI = false, loadedEEJSP = false, done = false, saved = false;

    /**
     * titles is the adapter's backing list, in the fixed row order PSI, ALONE, EEJSP, with only
     * non-empty sections added.
     */
    FormList adapter;
    ArrayList<FormItem> travel, alone, psi, eejsp;
    ArrayList<String> titles, contents, avatars;

    private SwipeMenuListView list;
    // One queue serves all of this screen's requests and stops with it.
    private RequestQueue queue;

    ProgressBar progressBar;
    Button submitButton;
    Button saveButton;

    /**
     * title holds the last tapped row and is sent to FormEachActivity. userEmail and link are read
     * from preferences.
     */
    String title, userEmail, link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_menu);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Form Menu");

        progressBar = findViewById(R.id.progressBar);
        submitButton = findViewById(R.id.submit_button);
        saveButton = findViewById(R.id.save_button);

        submitButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        list = findViewById(R.id.list_form);

        // config
        titles = new ArrayList<String>();
        contents = new ArrayList<String>();
        avatars = new ArrayList<String>();
        adapter = new FormList(this, titles);
        list.setAdapter(adapter);

        //setup list and menu swiper
        list.setMenuCreator(SetupCreator());
        // The swipe menu's view type comes from the adapter. Type 0 carries the remove button and
        // type 2 the add button. Each case acts only on the ALONE row, so a swipe on any other row
        // changes no flag, although the preferences are still rewritten.
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch (menu.getViewType()) {
                    case 0:
                        if (titles.get(position).equals("ALONE")) {
                            requiredALONE = false;
                            adapter.updateRequired(position, requiredALONE);
                        }
                        break;
                    case 2:
                        if (titles.get(position).equals("ALONE: Not Required")) {
                            requiredALONE = true;
                            adapter.updateRequired(position, requiredALONE);
                        }
                        break;
                }

                UpdatePrefs(saved);

                // Returning false lets the list close the swipe menu after the click.
                return false;
            }
        });
        list.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                title = titles.get(position);

                // Rows marked "Not Required" do not open. The check compares the exact title text
                // held in titles.
                if (title.equals("ALONE: Not Required") || title.equals("EEJSP: Not Required")) return;
                openFormEachActivity();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSumActivity();
            }
        });

        // loadPrefs must run before checkSaved, because checkSaved reads the lists it restores.
        // The queue must exist before any Load* call adds a request to it.
        loadPrefs();
        checkSaved();
        queue = Volley.newRequestQueue(this);

        {
            // Submit is shown before any response arrives. Pressing it early validates whatever is
            // loaded, and null or empty lists add no messages.
            submitButton.setVisibility(View.VISIBLE);

            // A saved state skips the network entirely. The UpdatePrefs call then stores any
            // requiredEEJSP change made by checkEEJSP inside getSavedItems.
            if (saved) {
                getSavedItems();
                UpdatePrefs(saved);
            } else { // Load new if not saved
                // A list whose is* flag is set is not fetched and counts as loaded at once. It
                // keeps whatever loadPrefs read for it.
                if (!isTRAVEL) {
                    // The list is replaced with an empty one before the request, so the response
                    // appends to a fresh list rather than to stored items.
                    travel = new ArrayList<FormItem>();
                    LoadTRAVELList(this);
                } else {
                    loadedTRAVEL = true;
                }

                if (!isALONE) {
                    alone = new ArrayList<FormItem>();
                    LoadALONEList(this);
                } else {
                    loadedALONE = true;
                }

                if (!isPSI) {
                    psi = new ArrayList<FormItem>();
                    LoadPSIList(this);
                } else {
                    loadedPSI = true;
                }

                if (!isEEJSP) {
                    eejsp = new ArrayList<FormItem>();
                    LoadEEJSPList(this);
                } else {
                    loadedEEJSP = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    private SwipeMenuCreator SetupCreator() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The adapter's view type selects the menu. Type 0 is pink with a remove icon,
                // type 2 is azure with an add icon, and type 1 gets an empty menu, so those rows
                // offer nothing to swipe to.
                switch (menu.getViewType()) {
                    case 0:
                        createMenu0(menu);
                        break;
                    case 1:
                        createMenu1(menu);
                        break;
                    case 2:
                        createMenu2(menu);
                        break;
                }
            }

            private void createMenu0(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(
                        getApplicationContext());

                item.setBackground(R.color.quantum_pink);
                // 180 is passed straight to SwipeMenuItem.setWidth. The same width is used in
                // createMenu2.
                item.setWidth(180);
                item.setIcon(R.drawable.ic_remove);

                menu.addMenuItem(item);
            }

            private void createMenu1(SwipeMenu menu) {
            }

            private void createMenu2(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(
                        getApplicationContext());

                item.setBackground(R.color.colorAzure);
                item.setWidth(180);
                item.setIcon(R.drawable.ic_add);

                menu.addMenuItem(item);
            }
        };
        Log.d("bingo", "creator get");
        return creator;
    }

    public void openFormEachActivity() {
        // The row title is the only extra, and it tells FormEachActivity which section to show.
        Intent intent = new Intent(this, FormEachActivity.class);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void openSumActivity() {
        // PSI is always validated, while ALONE and EEJSP are validated only while required. For
        // example, if PSI is complete but ALONE has no usable phone item, the dialog shows "ALONE:
        // phone number is required".
        String errorMsg = checkRequired(psi, "PSI");
        if (requiredALONE) errorMsg += checkRequired(alone, "ALONE");
        if (requiredEEJSP) errorMsg += checkRequired(eejsp, "EEJSP");

        if (!errorMsg.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.create();
            builder.setIcon(R.drawable.psi_warning);
            builder.setTitle("Please check again: ");
            builder.setMessage(errorMsg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // The heads-up tip is checked only after every required answer passes. When a tip
            // exists, SumActivity opens only after the user presses "Noted".
            String eejspGloves = checkDropdown(eejsp);
            if (eejspGloves != "") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.create();
                builder.setIcon(R.drawable.psi_warning);
                builder.setTitle("Heads-up: ");
                builder.setMessage(eejspGloves);
                builder.setPositiveButton("Noted", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(FormMenuActivity.this, SumActivity.class);
                        startActivity(intent);
                    }
                });
                builder.show();
            } else {
                UpdatePrefs(saved);
                Intent intent = new Intent(this, SumActivity.class);
                startActivity(intent);
            }
        }
    }

    private String validPhone(ArrayList<FormItem> items) {
        String phoneNumber = "";
        for (int i = 0; i < items.size(); i++) {
            // Items with a null hint are skipped, even when their id is 4.
            if (items.get(i).getHint() == null) continue;
            // phone number
            if (items.get(i).getId() == 4) {
                // If several items have id 4, the last one wins.
                phoneNumber = items.get(i).getText();
            }
        }
        // With no matching item the number stays empty, so validCellPhone reports it as required.
        return validCellPhone(phoneNumber);
    }

    public String validCellPhone(String number) {
        Log.d("bingo", "validCellPhone: " + number);
        // Whitespace alone counts as empty here, because isNullOrEmpty trims.
        if (isNullOrEmpty(number)) {
            return "ALONE: phone number is required" + "\n\n";
        }
        // The length checks use the untrimmed text. For example, "12345" (5 characters) is too
        // short, and a 6 to 20 character value then has to match Patterns.PHONE.
        if (number.length() < 6) {
            return "ALONE: phone number is too short" + "\n\n";
        }
        if (number.length() > 20) {
            return "ALONE: phone number length is over limit" + "\n\n";
        }
        if (!Patterns.PHONE.matcher(number).matches()) {
            return "ALONE: phone number pattern is invalid" + "\n\n";
        }
        return "";
    }

    private boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Collects one message per failing required item, each followed by a blank line. The message
     * prefix is the item's own category, not the type argument.
     */
    private String checkRequired(ArrayList<FormItem> formItems, String type) {
        String errorMsg = "";

        // valid form items?
        if (formItems == null || formItems.size() <= 0) return "";

        // check all form data
        for (int i = 0; i < formItems.size(); i++) {
            FormItem item = formItems.get(i);

            // check required question
            if (item.isRequired()) {
                Answer ans = new Answer(item);

                // An answer of "NO" counts the same as no answer. A required item labelled Name in
                // category ALONE gives "ALONE: [Name] is required."
                if (ans.getAnswer() == null || ans.getAnswer().equals("NO")) {
                    errorMsg += item.getCategory() + ": [" + item.getLabel() + "] is required." + "\n\n";
                }
            }
        }

        // The phone check is appended even when every required ALONE item passes.
        if (type.equals("ALONE")) {
            errorMsg += validPhone(formItems);
        }

        return errorMsg;
    }

    /**
     * Sets requiredEEJSP, and marks the last row, from the PSI answer with id 26. It returns
     * "EEJSP is NOT required." when that answer is missing or "NO".
     */
    private String checkEEJSP(ArrayList<FormItem> formItems) {

        // Without EEJSP questions there is no EEJSP row, so the method stops before touching the
        // last row.
        if (eejsp.size() == 0) return "";
        // valid form items?
        if (formItems == null || formItems.size() <= 0) return "";

        String errorMsg = "";

        // the answer to item 26 decides whether EEJSP is required
        for (int i = 0; i < formItems.size(); i++) {
            FormItem item = formItems.get(i);
            // If no item has id 26, requiredEEJSP keeps its current value. If several have it, the
            // last one decides.
            if (item.getId() == 26) {
                Answer ans = new Answer(item);
                if (ans.getAnswer() == null || ans.getAnswer().equals("NO")) {
                    errorMsg += "EEJSP is NOT required." + "\n\n";
                    requiredEEJSP = false;
                    // The EEJSP row is the last one, following the order used in CheckProgress.
                    adapter.updateRequired(titles.size() - 1, false);
                } else {
                    requiredEEJSP = true;
                    adapter.updateRequired(titles.size() - 1, true);
                }
            }
        }

        return errorMsg;
    }

    /**
     * Builds a tip from the first item of type 3 that has an answer. An empty string means no such
     * item was found.
     */
    private String checkDropdown(ArrayList<FormItem> formItems) {
        if (formItems == null || formItems.size() <= 0) return "";

        String tip = "";
        int mode = 0;

        for (int i = 0; i < formItems.size(); i++) {
            FormItem item = formItems.get(i);
            if (item.getType() == 3) {
                Answer ans = new Answer(item);
                // Unanswered dropdowns are skipped, so the search continues to the next type-3
                // item.
                if (ans.getAnswer() == null) continue;
                // The cases match the answer text exactly, including the leading space.
                switch (ans.getAnswer()) {
                    case " 240 single phase 125kVA or less":
                        mode = 0;
                        break;
                    case " 120/208, 30kVA or less":
                        mode = 1;
                        break;
                    case " Maximum Voltage less or equal to 30V":
                        mode = 2;
                        break;
                    case " None of the Above":
                        mode = 3;
                        break;
                    default:
                        mode = -1;
                        break;
                }

                // Modes 0 and 1 share one tip and mode 3 has its own. Mode 2 and any unrecognised
                // answer (mode -1) both fall through to the final tip.
                if (mode == 0 || mode == 1) {
                    tip += "Class 0 rubber insulating glove and leather protectors required.\n"
                            + "Arc flash protection NOT required.\n"
                            + "Insulated tools required\n"
                            + "DMM is CSA CAT III, 600 rated.\n";

                } else if (mode == 3) {
                    tip += "Class 0 rubber insulating glove and leather protectors required.\n"
                            + "Arc flash minimum protection Level 1 ATPV 8 cal/cm2 required.\n"
                            + "WORKING DISTANCE 18\u201d" + " to Torso.\n"
                            + "Insulated tools required.\n"
                            + "DMM is CSA CAT III, 600 rated.\n";
                } else {
                    tip += "Class 0 rubber insulating gloves and leather protectors NOT required.\n"
                            + "Arc flash protection NOT required.\n"
                            + "Insulated tools NOT required.\n"
                            + "DMM in Min CAT III, 600V." + "\n";
                }
                // The loop ends after the first answered dropdown, so later type-3 items never add
                // tips.
                break;
            }
        }


        return tip;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_menu:
                Intent intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                return true;
            case R.id.intro:
                intent = new Intent(this, IntroActivity.class);
                startActivity(intent);
                return true;
            case R.id.link_help:
                // link comes from preferences and defaults to an empty string when none is stored.
                Uri uri = Uri.parse(link);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            case R.id.log_out:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadTRAVELList(final Context context) {
        // TRAVEL is the only list fetched without the user's email.
        String url = getString(R.string.api_url) + "Question/GetTRAVEL";
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Each element is parsed on its own, so a JSONException skips just that
                        // element and the rest are still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                FormItem formItem = new Gson().fromJson(obj.toString(), FormItem.class);
                                formItem = formatInfo(formItem);
                                travel.add(formItem);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The flag is set even for an empty response. On an error response the
                        // flag stays unset and CheckProgress never completes for this list; an
                        // ALONE, PSI or EEJSP error hides the progress bar.
                        loadedTRAVEL = true;
                        if (!done) CheckProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // A retry count below zero leaves Volley no retry attempts, so the first failure goes
        // straight to the error listener. The same policy is used for all four requests.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void LoadALONEList(final Context context) {
        // Uri.encode escapes characters such as '@' so that the email survives as a single query
        // value.
        String url = getString(R.string.api_url) + "Question/GetALONE?email=" + Uri.encode(userEmail);
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                FormItem formItem = new Gson().fromJson(obj.toString(), FormItem.class);
                                formItem = formatInfo(formItem);
                                alone.add(formItem);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        loadedALONE = true;
                        if (!done) CheckProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                // The progress bar is hidden, but loadedALONE stays unset, so the rows are never
                // built from this launch.
                progressBar.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void LoadPSIList(final Context context) {
        String url = getString(R.string.api_url) + "Question/GetPSI?email=" + Uri.encode(userEmail);
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                FormItem formItem = new Gson().fromJson(obj.toString(), FormItem.class);
                                formItem = formatInfo(formItem);
                                psi.add(formItem);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        loadedPSI = true;
                        // done stops a later response from adding the titles a second time.
                        if (!done) CheckProgress();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void LoadEEJSPList(final Context context) {
        String url = getString(R.string.api_url) + "Question/GetEEJSP?email=" + Uri.encode(userEmail);
        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                FormItem formItem = new Gson().fromJson(obj.toString(), FormItem.class);
                                formItem = formatInfo(formItem);
                                eejsp.add(formItem);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        loadedEEJSP = true;
                        if (!done) CheckProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private FormItem formatInfo(FormItem formItem) {
        // format info
        String info = formItem.getInfo();

        // modify text
        if (info != null) {
            info = info.replace("\\n", System.getProperty("line.separator"));
            info = info.replace("\\u2713", "\u2713");
        }
        formItem.setInfo(info);

        return formItem;
    }

    /**
     * The saved argument is stored under "saved". All four lists are written as JSON, and Gson
     * writes a null list as "null", which reads back as null.
     */
    private void UpdatePrefs(boolean saved) {
        // This is the same "prefs" file that loadPrefs reads, so the next onCreate sees exactly
        // what is written here.
        SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // config
        editor.putBoolean("saved", saved);
        editor.putBoolean("requiredALONE", requiredALONE);
        editor.putBoolean("requiredEEJSP", requiredEEJSP);

        Gson gson = new Gson();
        editor.putString("ALONE", gson.toJson(alone));
        editor.putString("TRAVEL", gson.toJson(travel));
        editor.putString("PSI", gson.toJson(psi));
        editor.putString("EEJSP", gson.toJson(eejsp));
        // commit writes synchronously on the calling thread, which is the UI thread for every
        // caller here.
        editor.commit();
    }

    private void loadPrefs() {
        SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);

        // The is* keys are only read in this class. Without stored values they default to false,
        // which means every list is fetched.
        isTRAVEL = pref.getBoolean("isTRAVEL", false);
        isALONE = pref.getBoolean("isALONE", false);
        isPSI = pref.getBoolean("isPSI", false);
        isEEJSP = pref.getBoolean("isEEJSP", false);
        requiredALONE = pref.getBoolean("requiredALONE", true);
        requiredEEJSP = pref.getBoolean("requiredEEJSP", true);
        saved = pref.getBoolean("saved", false);

        // userEmail is put into the ALONE, PSI and EEJSP request URLs.
        userEmail = pref.getString("userEmail", "");
        link = pref.getString("link", "");

        Gson gson = new Gson();
        // The TypeToken keeps the FormItem element type, which a plain ArrayList.class would lose
        // at runtime.
        Type type = new TypeToken<ArrayList<FormItem>>() {
        }.getType();
        alone = gson.fromJson(pref.getString("ALONE", ""), type);
        travel = gson.fromJson(pref.getString("TRAVEL", ""), type);
        psi = gson.fromJson(pref.getString("PSI", ""), type);
        eejsp = gson.fromJson(pref.getString("EEJSP", ""), type);
    }

    private void CheckProgress() {
        // check progress
        if (loadedALONE && loadedPSI && loadedEEJSP) {
            // done is set first so that any response arriving later skips CheckProgress.
            done = true;
            // no EEJSP questions: drop the related PSI items
            if (psi.size() > 0 && eejsp.size() == 0) {
                RemoveItemById(23);
                RemoveItemById(26);
            }

            progressBar.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            // The fixed order puts EEJSP last, and checkEEJSP relies on that when it updates
            // titles.size() - 1.
            if (psi.size() > 0) titles.add("PSI");
            if (alone.size() > 0) titles.add(
                    requiredALONE ? "ALONE" : "ALONE: Not Required");
            if (eejsp.size() > 0) titles.add(
                    requiredEEJSP ? "EEJSP" : "EEJSP: Not Required");
            adapter.notifyDataSetChanged();

            // Runs after the rows are added so that the EEJSP row exists when it is updated.
            checkEEJSP(psi);
            // This persists the newly fetched lists and the requiredEEJSP value set just above.
            UpdatePrefs(saved);
        }
    }

    private void RemoveItemById(int itemId) {
        // Removing through the iterator avoids a ConcurrentModificationException and drops every
        // item with the id, not only the first.
        Iterator<FormItem> itemList = psi.iterator();
        while (itemList.hasNext()) {
            FormItem item = itemList.next();
            if (item.getId() == itemId) itemList.remove();
        }
    }

    /**
     * When all three lists are null, saved keeps the value loadPrefs read. Otherwise any non-empty
     * list marks the state as saved. For example, an empty ALONE list alongside 3 PSI items gives
     * saved = true.
     */
    private void checkSaved() {
        if (alone == null && psi == null && eejsp == null)
            return;

        if (alone.size() > 0 || psi.size() > 0 || eejsp.size() > 0)
            saved = true;
    }

    private void getSavedItems() {
        progressBar.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // The rows are built in the same order as in CheckProgress, so the EEJSP row is again last
        // for checkEEJSP.
        if (psi.size() > 0) titles.add("PSI");
        if (alone.size() > 0) titles.add(
                requiredALONE ? "ALONE" : "ALONE: Not Required");
        if (eejsp.size() > 0) titles.add(
                requiredEEJSP ? "EEJSP" : "EEJSP: Not Required");
        adapter.notifyDataSetChanged();

        // checkEEJSP runs after the rows exist, so it can mark the EEJSP row from the stored PSI
        // answers.
        checkEEJSP(psi);
    }
}
