/*
 * Shows a list of items with a checkbox in each row and records which items are checked in a Set
 * the caller supplies, so the caller reads the selection straight from that Set. getView sets each
 * row's checkbox from that Set and gives the row and its checkbox the same click listener. The
 * listener calls toggleItem, which flips the item's membership and the checkbox state and then
 * runs onChanged.
 */
package com.talratia.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.List;
import java.util.Set;

public class CheckableArrayAdapter<E> extends ArrayAdapter<E> {
    private final int checkBoxId;
    /**
     * Shared with the caller and changed in place, so membership depends on E's equals and
     * hashCode.
     */
    protected final Set<E> selected;
    protected final Runnable onChanged;

    public CheckableArrayAdapter(Context context, int layoutResource, int textViewResourceId, int checkBoxId, List<E> objects, Set<E> selected, Runnable onChanged) {
        super(context, layoutResource, textViewResourceId, objects);

        this.selected = selected;
        this.onChanged = onChanged;

        this.checkBoxId = checkBoxId;

    }


    protected void bindItemView(View itemView, E item) {
        throw null;
    }

    protected void toggleItem(View clickedView, int pos) {
        View rowView = clickedView;
        if (!(clickedView instanceof CheckBox)) {
            // A click on the row itself is passed on to the checkbox found inside the row by its
            // id.
            rowView = clickedView.findViewById(checkBoxId);
        }
        CheckBox cb = (CheckBox) rowView;
        E item = getItem(pos);
        if (selected.contains(item)) {
            selected.remove(item);
            cb.setChecked(false);
        } else {
            selected.add(item);
            cb.setChecked(true);
            notifyDataSetChanged();
        }

        if (onChanged != null) {
            onChanged.run();
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        final E item = getItem(position);
        final CheckBox cb = (CheckBox) view.findViewById(checkBoxId);

        // A new listener is made on each bind and holds this position, so a recycled row view
        // toggles the item it now shows.
        final CheckClickListener listener = new CheckClickListener(position);
        cb.setOnClickListener(listener);
        cb.setChecked(selected.contains(item));

        view.setOnClickListener(listener);

        bindItemView(view, item);

        return view;
    }

    private class CheckClickListener implements View.OnClickListener {
        private final int position;
        public CheckClickListener(int position) { this.position = position; }

        @Override
        public void onClick(View rowView) {
            toggleItem(rowView, position);
        }
    }
}
