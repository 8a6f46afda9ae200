/*
 * Shows a form's FormItems in a ListView through GridListAdapter, with Submit and Save buttons.
 * Both buttons hand the tab name and the current list back to the host activity's Update, Submit
 * with openSum true and Save with false. The host must implement OnSubmitListener, because
 * onAttach captures it as the callback along with the context that the adapter later uses.
 * UpdateList can swap in a new list either before or after the view exists.
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FormFragment extends Fragment {
    private GridListAdapter adapter;

    private ArrayList<FormItem> itemList;

    private Button submitButton;
    private Button saveButton;
    private ListView list;
    private ProgressBar progressBar;

    OnSubmitListener mCallback;

    /**
     * Implemented by the host activity, which decides what to do with the submitted list.
     */
    public  interface OnSubmitListener {
        public void Update(String tabName, ArrayList<FormItem> itemCollection, boolean openSum);
    }

    private String tabName;
    private Context context;

    // The system re-creates a fragment through this constructor, for example after a rotation; the
    // host activity then replaces it with a filled one.
    public FormFragment() {
        this("", new ArrayList<FormItem>());
    }

    public FormFragment(String tabName, ArrayList<FormItem> formItemList) {
        this.tabName = tabName;
        this.itemList = formItemList;
    }

    /**
     * Before onViewCreated the list is only stored, and onViewCreated then builds the adapter from
     * it. Afterwards a new adapter replaces the old one.
     */
    public void UpdateList(ArrayList<FormItem> updatedList){
        itemList = updatedList;
        if (list != null) {
            adapter = new GridListAdapter(this.context, itemList);
            list.setAdapter(adapter);
        }
        Log.d("bingo", "fragment updated; list size: " + itemList.size());
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
        // If the host does not implement the interface, mCallback stays null.
        try {
            mCallback = (OnSubmitListener) context;
        } catch (ClassCastException e) {
            // The host activity doesn't implement the interface
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_form, container, false);
    }
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup any handles to view objects here
        submitButton = view.findViewById(R.id.submit_button);
        saveButton = view.findViewById(R.id.save_button);
        progressBar = view.findViewById(R.id.progressBar);

        list = view.findViewById(R.id.list_form);
        list.setDivider(null);

        // onAttach runs before onViewCreated, so context is already set when the adapter is built
        // here.
        adapter = new GridListAdapter(this.context, itemList);
        list.setAdapter(adapter);

        onClickEvent(view);

        // With an empty list the progress bar stays visible, which covers the case where TRAVEL
        // items are still loading.
        if (itemList.size() > 0) progressBar.setVisibility(View.GONE);

        // Only TRAVEL swaps Save for Submit; other tabs keep whatever visibility the layout gives.
        if ("TRAVEL".equals(tabName)){
            submitButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }

        Log.d("bingo", "fragment created; list size: " + itemList.size());
    }

    private void onClickEvent(View view){
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the list reference that the adapter was built from, not a copy.
                mCallback.Update(tabName, itemList, true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.Update(tabName, itemList, false);
            }
        });

    }
}
