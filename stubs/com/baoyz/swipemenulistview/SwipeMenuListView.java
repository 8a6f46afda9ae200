/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview, not served): a ListView whose rows
 * open a menu on a swipe. A swipe in the set direction builds the row's menu with the creator, for
 * the row's adapter view type, and shows its items at the row's end; tapping an item calls
 * onMenuItemClick(position, menu, index) and closes the menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A menu opens only once the finger lifts after a swipe of more than a quarter of the list's
 * width, and nothing slides meanwhile, whereas the library drags and animates the row.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private BaseAdapter rows;
    private SwipeMenu openMenu;
    private int openPosition = INVALID_POSITION, downPosition;
    private float downX;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    /** Wraps each row of the adapter so that the open row can show its menu beside it. */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        rows = new BaseAdapter() {
            public int getCount() { return adapter.getCount(); }
            public Object getItem(int position) { return adapter.getItem(position); }
            public long getItemId(int position) { return adapter.getItemId(position); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public int getItemViewType(int position) { return adapter.getItemViewType(position); }

            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = convertView != null ? (LinearLayout) convertView : new LinearLayout(getContext());
                View content = adapter.getView(position, row.getChildCount() > 0 ? row.getChildAt(0) : null, row);
                row.removeAllViews();
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (position == openPosition) addMenu(row, position);
                return row;
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rows.notifyDataSetChanged();
            }
        });
        super.setAdapter(rows);
    }

    private void addMenu(LinearLayout row, final int position) {
        final SwipeMenu menu = openMenu;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            final int index = i;
            SwipeMenuItem item = menu.getMenuItems().get(i);
            ImageView view = item.createView();
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    // The listener's boolean result is ignored and the menu always closes first;
                    // the library closes it only when the listener returns false.
                    if (onMenuItemClickListener != null) onMenuItemClickListener.onMenuItemClick(position, menu, index);
                }
            });
            // Items always follow the content, whatever the direction; the library puts the menu
            // on the left for DIRECTION_RIGHT.
            row.addView(view, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void closeMenu() {
        openPosition = INVALID_POSITION;
        rows.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (openPosition != INVALID_POSITION) closeMenu();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION
                && (downX - ev.getX()) * direction > getWidth() / 4f) {
            SwipeMenu menu = new SwipeMenu(rows.getItemViewType(downPosition));
            if (menuCreator != null) menuCreator.create(menu);
            if (!menu.getMenuItems().isEmpty()) {
                openMenu = menu;
                openPosition = downPosition;
                rows.notifyDataSetChanged();
            }
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(ev);
    }
}
