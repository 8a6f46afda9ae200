/*
 * Shows a summary of a pending request and posts it to the web API. onCreate reads the request
 * details, the flow flags and the saved item list of each needed form from the "prefs" store, then
 * shows the details and one row per item and creates the request queue. submitForms turns all of
 * that into JSON and posts it; on success the returned id is saved as subId and the menu opens
 * with an action chosen from the flags. onDestroy stops the queue.
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Lists the answers of the forms being submitted and submits them with the request details. The
 * travel flow submits TRAVEL; the PSI request submits PSI, plus ALONE and EEJSP while required.
 */
public class SumActivity extends AppCompatActivity {
    /**
     * Only loadPrefs fills these; items gathers the items of every form the flags select, in form
     * order.
     */
    String userEmail, client, address, reason, ccEmail;
    boolean isTRAVEL, requiredALONE;
    ArrayList<FormItem> items = new ArrayList<>();
    // One queue serves every submit attempt and stops with this screen.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sum);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Summary");

        // loadPrefs has to run before the details text and the list are built, because both read
        // the fields it sets.
        loadPrefs();
        requestQueue = Volley.newRequestQueue(this);

        TextView details = findViewById(R.id.sum_details);
        details.setText("Client: " + client + "\nAddress: " + address + "\nReason: " + reason + "\nCC: " + ccEmail);

        ArrayList<String> titles = new ArrayList<>(), contents = new ArrayList<>(), avatars = new ArrayList<>();
        for (FormItem item : items) {
            // Each row shows the item's category, its label and its answer; an unanswered item,
            // for which Answer returns null, shows an empty string, so the three lists stay the
            // same length.
            String answer = new Answer(item).getAnswer();
            titles.add(item.getCategory());
            contents.add(item.getLabel());
            avatars.add(answer == null ? "" : answer);
        }
        ListView list = findViewById(R.id.list_sum);
        list.setAdapter(new CustomList(this, titles, contents, avatars));
    }

    public void submitForms(View view) {
        final String URL = getString(R.string.api_url) + "Submission/Submit";

        Submission submit = new Submission();
        submit.setEmail(userEmail);
        submit.setClient(client);
        submit.setAddress(address);
        submit.setReason(reason);
        submit.setCcEmail(ccEmail);
        submit.setItems(items);
        // The body is turned into a string once, here, and getBody reuses it on every send, so
        // later changes to items would not reach it.
        final String mRequestBody = new Gson().toJson(submit);

        StringRequest reportRequest =
                new StringRequest(com.android.volley.Request.Method.POST,
                        URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The reply is the new submission's id.
                                getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                                        .putInt("subId", Integer.valueOf(response.trim())).commit();
                                // A submission without working alone needs no check-ins, so the
                                // menu completes it at once.
                                Intent intent = new Intent(SumActivity.this, MenuActivity.class);
                                // Example: a PSI request with isTRAVEL false and requiredALONE
                                // false gets COMPELLED_ACTION, while a travel submission always
                                // gets START_ACTION.
                                intent.setAction(isTRAVEL || requiredALONE
                                        ? MenuActivity.START_ACTION : MenuActivity.COMPELLED_ACTION);
                                startActivity(intent);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("bingo", error.toString());
                                Toast.makeText(getApplicationContext(), "Trouble connecting to server, please try again.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        // Encoded as UTF-8 to match the charset that getBodyContentType declares.
                        return mRequestBody.getBytes(StandardCharsets.UTF_8);
                    }
                };
        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(reportRequest);
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads that Volley.newRequestQueue started in onCreate.
        requestQueue.stop();
        super.onDestroy();
    }

    private void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        userEmail = settings.getString("userEmail", "");
        client = settings.getString("client", "");
        address = settings.getString("address", "");
        reason = settings.getString("reason", "");
        ccEmail = settings.getString("ccEmail", "");
        isTRAVEL = settings.getBoolean("isTRAVEL", false);
        // requiredALONE and requiredEEJSP default to true when they were never stored, so a fresh
        // PSI request includes ALONE and EEJSP.
        requiredALONE = settings.getBoolean("requiredALONE", true);

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<FormItem>>(){}.getType();
        ArrayList<String> forms = new ArrayList<>();
        // Example: isTRAVEL false, requiredALONE true and requiredEEJSP false give PSI then ALONE;
        // isTRAVEL true gives only TRAVEL, whatever the other flags say.
        if (isTRAVEL) {
            forms.add("TRAVEL");
        } else {
            forms.add("PSI");
            if (requiredALONE) forms.add("ALONE");
            if (settings.getBoolean("requiredEEJSP", true)) forms.add("EEJSP");
        }
        for (String form : forms) {
            // Each form's items are stored as a JSON array under the form's own name; when parsing
            // yields null, that form adds no items.
            ArrayList<FormItem> formItems = gson.fromJson(settings.getString(form, ""), type);
            if (formItems != null) items.addAll(formItems);
        }
    }
}
