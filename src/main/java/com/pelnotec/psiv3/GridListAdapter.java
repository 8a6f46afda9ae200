/*
 * Binds a list of FormItem records to form rows, choosing a checkbox, text or spinner layout from
 * each item's type. User edits are written straight back into those same FormItem objects, so the
 * list passed to the constructor holds the current answers. getView builds each row and attaches
 * listeners that capture the row's list position. Checkbox clicks go through checkCheckBox, which
 * also tracks checked positions in a sparse set and refreshes the list. setTextInput keeps a
 * separate map from position to text.
 */
package com.pelnotec.psiv3;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class GridListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<FormItem> arrayList;
    /**
     * Positions whose checkbox is currently checked; checkCheckBox fills and clears it, and
     * removeSelection resets it.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Raw SparseArray mapping a position to the text given through setTextInput.
     */
    private SparseArray mTextItems;
    private LayoutInflater inflater;

    public GridListAdapter(Context context, ArrayList<FormItem> arraylist) {
        this.context = context;
        this.arrayList = arraylist;
        this.inflater = LayoutInflater.from(context);
        mSelectedItemsIds = new SparseBooleanArray();
        mTextItems = new SparseArray();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if it moves in the list.
        return position;
    }
    /**
     * Inflates a fresh row on every call rather than reusing convertView, choosing the layout from
     * the item type (1 checkbox, 2 text, 3 spinner), then wires listeners that capture this
     * position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FormItem formItem = arrayList.get(position);
        formItem.getId();
        final ViewHolder holder = new ViewHolder();
        switch (formItem.getType()) {
            case 1: //checkbox
                // Text level 1 selects form_checklist; any other level uses form_checklist2.
                if(formItem.getTextLevel()==1) {
                    view = inflater.inflate(R.layout.form_checklist,
                            parent, false);
                }
                else {
                    view = inflater.inflate(R.layout.form_checklist2,
                            parent, false);
                }
                holder.checkInfo = view.findViewById(R.id.info);
                holder.checkBox = view.findViewById(R.id.checkbox);
                holder.checkBox.setText(formItem.getLabel());
                holder.checkInfo.setText(formItem.getInfo());
                // The info line shows only when the item is checked and has non-empty info; for
                // example, an unchecked item with info "x" keeps it hidden.
                if(formItem.isCheck() && formItem.getInfo() != null && !formItem.getInfo().equals("")) {
                    holder.checkInfo.setVisibility(View.VISIBLE);
                }
                else holder.checkInfo.setVisibility(View.GONE);
                holder.checkBox.setChecked(arrayList.get(position).isCheck());
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles from the stored flag, not from the widget's state; checkCheckBox
                        // refreshes the list, so getView redraws this row with the info line shown
                        // or hidden.
                        checkCheckBox(position, !arrayList.get(position).isCheck());
                        // Casts the checkbox's parent to LinearLayout, so the layout must use one.
                        // If an EditText held focus, losing it runs that field's listener, which
                        // saves its text.
                        LinearLayout parentLayout = (LinearLayout)v.getParent();
                        parentLayout.requestFocus();
                    }
                });
                break;
            case 2: //text
                view = inflater.inflate(R.layout.form_text,
                        parent, false);
                holder.textLabel = view.findViewById(R.id.label);
                holder.textbox = view.findViewById(R.id.textbox);
                // When info is present, the row becomes read-only text: the info is shown at size
                // 20 and the input box is hidden. Otherwise the label and hint are shown.
                if(formItem.getInfo() != null && !formItem.getInfo().equals("")) {
                    holder.textLabel.setText(formItem.getInfo());
                    holder.textLabel.setTextSize(20);
                    holder.textbox.setVisibility(View.GONE);
                }
                else{
                    holder.textLabel.setText(formItem.getLabel());
                    holder.textbox.setHint(formItem.getHint());
                }
                holder.textbox.setText(formItem.getText());
                // The view id carries the position so the focus listener can find its item; for
                // example, row 4's box gets id 4.
                holder.textbox.setId(position);
                holder.textbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
              @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // the EditText's id holds its list position
                        int position=v.getId();
                        EditText edittext = (EditText) v;
                        // Text is saved only when focus leaves the field, not on each keystroke.
                        if(!hasFocus) {
                            arrayList.get(position).setText(edittext.getText().toString());
                            Log.d("bingo","EditText !hasFocus left"+" position: "+position+", caption: "+edittext.getText().toString());
                        }
                        else{
                            Log.d("bingo","EditText hasFocus"+" on position: "+position+", caption: "+edittext.getText().toString());
                        }
                    }
                });
                break;
            case 3: //spinner
                view = inflater.inflate(R.layout.form_spinner,
                        parent, false);
                holder.spinnerLabel = view.findViewById(R.id.label);
                holder.spinner = view.findViewById(R.id.spinner);
                // Options come as one semicolon-separated string; for example, "Yes;No;N/A" gives
                // three entries in that order.
                String[] optionsArray = formItem.getOptions().split(";");
                holder.spinnerLabel.setText(formItem.getLabel());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, optionsArray);
                holder.spinner.setAdapter(adapter);
                // Preselects the stored option by matching its text among the entries.
                holder.spinner.setSelection(adapter.getPosition(formItem.getOption()));
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
                        // Stores the chosen entry's text, not its index, on the item at this row's
                        // position.
                        String selectedOption= holder.spinner.getSelectedItem().toString();
                        FormItem formItem = arrayList.get(position);
                        formItem.setOption(selectedOption);
                        Log.d("bingo","selectedOption: "+selectedOption);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
        }
        view.setTag(holder);
        return view;
    }
    /**
     * Holds the widgets for one row; only the fields for that row's type are set.
     */
    private class ViewHolder {
        private TextView spinnerLabel, textLabel, checkInfo;
        private CheckBox checkBox;
        private EditText textbox;
        private Spinner spinner;
    }
    public void removeSelection() {
        // Replaces the set with an empty one; each FormItem's check flag is left unchanged.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    /**
     * Keeps the item's flag and the checked-position set in step: true adds the position, false
     * removes it. It then refreshes all rows.
     */
    public void checkCheckBox(int position, boolean value) {
        arrayList.get(position).setCheck(value);
        if (value ) {
            mSelectedItemsIds.put(position, true);
        }
        else{
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }
    public void setTextInput(int position, String value){
        // A null value removes the position from the text map but leaves the item's text as it
        // was.
        if (value != null)
        {
            mTextItems.put(position,value);
            arrayList.get(position).setText(value);
        }
        else
        {
            mTextItems.delete(position);
        }
        notifyDataSetChanged();
    }
    public SparseBooleanArray getSelectedIds() {
        // Returns the adapter's own set, not a copy.
        return mSelectedItemsIds;
    }
    public SparseArray getTextInput() {
        return mTextItems;
    }

}
