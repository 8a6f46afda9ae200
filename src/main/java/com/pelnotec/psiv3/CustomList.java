/*
 * Feeds a ListView from three parallel string lists: titles, contents and avatars. Row i shows
 * element i of each list. updateData swaps all three lists at once and asks the view to redraw.
 * Because the superclass keeps the contents list given to the constructor, getCount is overridden
 * so that only the current lists are used.
 */
package com.pelnotec.psiv3;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<String> {
    private ArrayList<String> titleList;

    private ArrayList<String> contentList;

    private ArrayList<String> avatarList;

    private Activity context;

    public CustomList(Activity context,
                      ArrayList<String> titles,
                      ArrayList<String> contents,
                      ArrayList<String> avatars) {
        // The row count comes from contents alone (see getCount). Titles and avatars must hold at
        // least as many entries, or getView throws IndexOutOfBoundsException.
        super(context, R.layout.list_menu_item, contents);
        this.context = context;
        this.contentList = contents;
        this.titleList = titles;
        this.avatarList = avatars;
    }

    // Counts the lists that updateData last gave, not the one given to the constructor.
    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row, so the view argument is not used and rows keep no state
        // between calls.
        View listViewItem = inflater.inflate(R.layout.list_menu_item, null, true);

        TextView textViewTitle = listViewItem.findViewById(R.id.list_title);
        TextView textViewContent = listViewItem.findViewById(R.id.list_content);
        TextView textViewAvatar = listViewItem.findViewById(R.id.avatar_text);

        textViewTitle.setText(titleList.get(position));
        textViewContent.setText(contentList.get(position));
        textViewAvatar.setText(avatarList.get(position));

        return listViewItem;
    }

    /**
     * The three lists are stored by reference, not copied, and titles and avatars must be at least
     * as long as contents.
     */
    public void updateData(
            ArrayList<String> titles,
            ArrayList<String> contents,
            ArrayList<String> avatars) {
        this.contentList = contents;
        this.titleList = titles;
        this.avatarList = avatars;

        // notifyDataSetChanged makes the ListView call getCount and getView again against the new
        // lists.
        notifyDataSetChanged();
    }
}
