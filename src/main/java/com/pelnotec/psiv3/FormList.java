/*
 * Adapter that turns a list of strings into menu rows, each showing the string as its title plus a
 * description and a colored avatar mark picked by that exact string. The strings "PSI", "EEJSP",
 * "ALONE" and their ": Not Required" forms get fixed texts, and any other string is shown as a
 * removable row with itself as the avatar text. updateRequired and removeData edit the list in
 * place and then call notifyDataSetChanged so the attached list redraws.
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FormList extends BaseAdapter {

	private ArrayList<String> mArrayList = new ArrayList<String>();
	private Context context;
	private LayoutInflater mLayoutInflater;
	/**
	 * Shared by every getView call; it only holds the row currently being filled.
	 */
	private ViewHolder holder;
	public FormList(Context c, ArrayList<String> arr) {
		context = c;
		// The caller's list object is kept, not copied, so updateRequired and removeData also
		// change it.
		mArrayList = arr;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the backing list without calling notifyDataSetChanged, so the caller must notify for
	 * the rows to refresh.
	 */
	public void setData(ArrayList<String> arr) {
		mArrayList = arr;
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public long getItemId(int pos) {
		// The id is the position, so after removeData the items that follow get new ids.
		return pos;
	}

	@Override
	public String getItem(int pos) {
		return mArrayList.get(pos);
	}

    /**
     * Must stay above the largest value getItemViewType returns, which is 2, or row recycling can
     * fail.
     */
    @Override
    public int getViewTypeCount(){
        return 3;
    }

    @Override
    public int getItemViewType(int position){
        // "PSI", "EEJSP" and "EEJSP: Not Required" share type 1, so their row views may be
        // recycled for one another.
        if(mArrayList.get(position).equals("PSI"))
            return 1;
        if(mArrayList.get(position).equals("ALONE"))
            return 0;
        if(mArrayList.get(position).equals("EEJSP"))
            return 1;
        if(mArrayList.get(position).equals("ALONE: Not Required"))
            return 2;
        if(mArrayList.get(position).equals("EEJSP: Not Required"))
            return 1;
        return 0;
    }

	private class ViewHolder {
        private TextView txtTitle, txtContent, txtAvatar;
        private ImageView avatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its views looked up once, then stored as the tag so
			// recycled rows skip findViewById.
			if (convertView == null) {
                holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_menu_item, null);

                holder.txtTitle = convertView.findViewById(R.id.list_title);
                holder.txtContent = convertView.findViewById(R.id.list_content);
                holder.txtAvatar = convertView.findViewById(R.id.avatar_text);
                convertView.setTag(holder);
			} else
                holder = (ViewHolder) convertView.getTag();

            holder.txtTitle.setText(mArrayList.get(position));

            switch(mArrayList.get(position)){
                case "PSI":
                    holder.txtContent.setText("Pre-Job Safety Instruction");
                    holder.txtAvatar.setText("+");
                    holder.txtAvatar.setTextColor(Color.parseColor("#00bf5a"));
                    break;
                case "EEJSP":
                    holder.txtContent.setText("Energized Electrical Job Safety Plan\nDepends on PSI checklist");
                    holder.txtAvatar.setText("+");
                    holder.txtAvatar.setTextColor(Color.parseColor("#00bf5a"));
                    break;
                case "EEJSP: Not Required":
                    holder.txtContent.setText("Energized Electrical Job Safety Plan\nDepends on PSI checklist");
                    holder.txtAvatar.setText("—");
                    holder.txtAvatar.setTextColor(Color.parseColor("#ff4081"));
                    break;
                case "ALONE":
                    holder.txtContent.setText("Working Alone Information\nSwipe left to set not required");
                    holder.txtAvatar.setText("+");
                    holder.txtAvatar.setTextColor(Color.parseColor("#00bf5a"));
                    break;
                case "ALONE: Not Required":
                    holder.txtContent.setText("Working alone information\nSwipe left to set required");
                    holder.txtAvatar.setText("—");
                    holder.txtAvatar.setTextColor(Color.parseColor("#ff4081"));
                    break;
                default:
                    holder.txtContent.setText("Swipe Left to remove");
                    holder.txtAvatar.setText(mArrayList.get(position));
                    holder.txtAvatar.setTextColor(Color.parseColor("#2f86a2"));
            }
			return convertView;
	}

    public void updateRequired(int index, boolean IsRequired){
        String att = mArrayList.get(index);
        if(IsRequired){
            // The text before the first colon is the base name, e.g. "ALONE: Not Required" splits
            // into "ALONE" and " Not Required", so the row becomes "ALONE".
            String[] val = att.split(":",2);
            mArrayList.set(index, val[0]);
        }
        else {
            // Also cuts any old suffix first, so calling this on "ALONE: Not Required" rebuilds
            // the same string instead of adding the suffix twice.
            String[] val = att.split(":", 2);
            mArrayList.set(index, val[0] + ": Not Required");
        }
        notifyDataSetChanged();
    }


    public void removeData(int index){
		// Later items shift down one position; an index outside the list makes ArrayList throw
		// IndexOutOfBoundsException.
		mArrayList.remove(index);
		notifyDataSetChanged();
	}

}
