/*
 * Stand-in for SwipeMenuListView's SwipeMenuItem (com.baoyz.swipemenulistview, not served): one
 * button of a swipe menu, an icon on a background, both resource ids, with a width in pixels.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.widget.ImageView;

public class SwipeMenuItem {
    private final Context context;
    private int background, icon, width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    ImageView createView() {
        ImageView view = new ImageView(context);
        view.setBackgroundResource(background);
        view.setImageResource(icon);
        return view;
    }

    int getWidth() {
        return width;
    }
}
