/*
 * Stand-in for SwipeMenuListView's SwipeMenu (com.baoyz.swipemenulistview, not served): the items
 * of one swiped row's menu and that row's adapter view type.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;

public class SwipeMenu {
    private final ArrayList<SwipeMenuItem> items = new ArrayList<>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    ArrayList<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
