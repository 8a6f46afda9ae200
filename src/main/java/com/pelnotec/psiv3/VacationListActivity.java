/*
 * Fetches the signed-in user's vacation entries and lists them. onCreate builds three parallel
 * lists bound to the adapter, creates the request queue and requests the list for the email stored
 * in "prefs". The response listener appends one title, one content and one avatar per JSON object
 * and hands the lists back to the adapter. A failed request shows a toast, and onDestroy stops the
 * queue.
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's vacation entries from the web API, one row each.
 */
public class VacationListActivity extends AppCompatActivity {
    /**
     * These are parallel lists: index i in each belongs to the same entry, and the adapter was
     * built over these same list objects.
     */
    ArrayList<String> titles, contents, avatars;
    CustomList adapter;
    // Stops with this screen.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacation_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Vacation");

        titles = new ArrayList<>();
        contents = new ArrayList<>();
        avatars = new ArrayList<>();
        adapter = new CustomList(this, titles, contents, avatars);
        ListView list = findViewById(R.id.list_vacation);
        list.setAdapter(adapter);

        requestQueue = Volley.newRequestQueue(this);
        String userEmail = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("userEmail", "");
        // Uri.encode escapes characters such as @ or + in the email, so the email stays a single
        // query value.
        LoadVacationList(getString(R.string.api_url) + "Vacation/GetList?email=" + Uri.encode(userEmail));
    }

    private void LoadVacationList(String url) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray list) {
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                JSONObject object = list.getJSONObject(i);
                                // Title and content are read before any list grows, and the avatar
                                // is read inside its own add call, so a missing key throws before
                                // anything is added and the three lists stay aligned.
                                String title = object.getString("title");
                                String content = object.getString("content");
                                avatars.add(object.getString("avatar"));
                                titles.add(title);
                                contents.add(content);
                            } catch (JSONException e) {
                                // A malformed entry is skipped, and the loop goes on with the next
                                // one.
                                e.printStackTrace();
                            }
                        }
                        adapter.updateData(titles, contents, avatars);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Trouble connecting to server, please try again.", Toast.LENGTH_LONG).show();
                    }
                });
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }
}
