/*
 * Base for check-in steps that show a checkable list of items. A subclass supplies the resource
 * ids, the items, the saved selection and a way to persist it. onCreate loads both, drops
 * selections no longer among the items, and wires a CheckableArrayAdapter whose changes refresh
 * the check-in button. A global layout listener sizes the list to its rows and gives the leftover
 * height to a filler view. The selection is saved on pause, and check-in is allowed only while
 * something is selected.
 */
package com.talratia.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talratia.model.CheckableArrayAdapter;
import com.talratia.purehealth.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CheckInListActivity<E> extends CheckInWaitActivity {
    /**
     * Resource ids for the screen layout, the list view, the row layout, and the checkbox and
     * header text inside a row.
     */
    protected interface ListConfig {
        int getLayoutId();
        int getListId();
        int getRowLayoutId();
        int getCheckboxId();
        int getHeaderId();
    }

    /** The list screen and row that the selection steps share. */
    static final ListConfig SELECT_LIST = new ListConfig() {
        public int getLayoutId() { return R.layout.select_list; }
        public int getListId() { return R.id.select_list; }
        public int getRowLayoutId() { return R.layout.select_list_row; }
        public int getCheckboxId() { return R.id.select_row_checkbox; }
        public int getHeaderId() { return R.id.select_row_text; }
    };

    /** A selection of one item: a new tick replaces the previous one. */
    static class SingleChoice<E> extends HashSet<E> {
        @Override
        public boolean add(E item) {
            // Clearing first keeps the set at one element at most. Re-adding the current item
            // still returns true, because the set was emptied just before.
            clear();
            return super.add(item);
        }
    }

    /**
     * Supplied by loadItems in onCreate and shared with the adapter. syncSelection must be called
     * after a subclass changes it.
     */
    protected List<E> items;
    /**
     * Kept a subset of items by retainAll in onCreate and syncSelection. The same set is passed to
     * the adapter, so ticks change it directly.
     */
    protected Set<E> selectedItems;

    protected ArrayAdapter<E> listAdapter;

    /**
     * The largest height seen for list plus filler. It never shrinks, because once the filler is
     * resized its own height no longer measures the free space.
     */
    private int lastListHeight;
    private ListConfig listConfig;

    /**
     * Called once in onCreate, before setContentView, because the layout id comes from it.
     */
    protected abstract ListConfig createListConfig();

    protected abstract void prepareListViews();
    protected abstract List<E> loadItems();
    protected abstract Set<E> loadSelectedItems();
    protected abstract void saveSelection(Set<E> selectedItems);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.listConfig = createListConfig();
        setContentView(listConfig.getLayoutId());

        // Runs after setContentView, so the subclass can find views in the inflated layout.
        prepareListViews();

        items = loadItems();
        selectedItems = loadSelectedItems();
        // Selections that are no longer among the loaded items are dropped. For example, selection
        // {A, X} with items [A, B] becomes {A}.
        if (selectedItems.retainAll(items)) {
            // One or more invalid selections were detected; save the updated selection
            saveSelection(selectedItems);
        }

        ListView listView = (ListView) findViewById(listConfig.getListId());
        // Registered before the adapter is set, so the first layout pass with rows already sizes
        // the list.
        addLayoutListener(listView);

        // The adapter gets the live items and selectedItems collections, and the lambda refreshes
        // the button state and text whenever the list changes.
        CheckableArrayAdapter<E> adapter = new CheckableArrayAdapter<E>(this,
                listConfig.getRowLayoutId(),
                listConfig.getHeaderId(),
                listConfig.getCheckboxId(),
                items,
                selectedItems,
                () -> refreshAfterListChange()) {
            @Override
            protected void bindItemView(View view, E item) {
                CheckBox checkBox = view.findViewById(listConfig.getCheckboxId());
                // Tints each row's checkbox with the branding colour, multiplying it over the
                // existing background.
                checkBox.getBackground().setColorFilter(
                        getBranding().overrides.primaryOrCheckIn, PorterDuff.Mode.MULTIPLY);
                // Lets a subclass decorate a row after the checkbox is tinted.
                onItemBound(view, item);
            }
        };

        listView.setAdapter(adapter);
        listAdapter = adapter;

        getFooterView().setVisibility(View.VISIBLE);

        // Sets the button's enabled state from canCheckIn and its text from the step count.
        refreshViews();
    }

    private void refreshAfterListChange() {
        refreshViews();
    }

    /**
     * Empty by default. Subclasses override it to fill row views.
     */
    protected void onItemBound(View listRowView, E item) {

    }

    /**
     * For subclasses after they change items. It prunes the selection, redraws rows and refreshes
     * the button, but does not save; saving happens in onPause.
     */
    protected void syncSelection() {
        selectedItems.retainAll(items);
        listAdapter.notifyDataSetChanged();
        refreshViews();
    }


    @Override
    protected void onPause() {
        // Saved before super.onPause, so the selection persists on every pause, not only when
        // moving to the next step.
        saveSelection(selectedItems);
        super.onPause();
    }

    private void resizeListOnLayout(final ListView listView) {
        sizeListToContent(listView);
    }

    protected void addLayoutListener(final ListView listView) {
        // The listener fires on each layout pass. sizeListToContent only changes heights when they
        // differ, so the passes settle.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(() -> resizeListOnLayout(listView));
    }

    /**
     * Example: 3 items with a 48 px cell and 8 px padding want 168 px. With a 400 px filler, the
     * list becomes 168 and the filler 232. On the next pass lastListHeight keeps the total at 400,
     * so nothing changes. A list taller than the free space is capped at it and the filler gets 0.
     */
    protected void sizeListToContent(final ListView listView) {
        final View spacer = findViewById(R.id.checkin_filler);
        final int cellHeight = (int) getResources().getDimension(R.dimen.cell_height);
        final int cellPadding = (int) getResources().getDimension(R.dimen.cell_padding);
        final int desiredHeight = items.size() * (cellHeight + cellPadding);
        final int actualHeight = Math.max(spacer.getHeight(), lastListHeight);

        int newListHeight = Math.min(desiredHeight, actualHeight);
        if (newListHeight != listView.getHeight()) {
            setViewHeight(listView, newListHeight, true);
            // The filler gets a new LinearLayout params object, so its parent is expected to be a
            // LinearLayout.
            setViewHeight(spacer, actualHeight - newListHeight, false);
        }
        // Stored after use, so it holds the largest total seen so far.
        lastListHeight = actualHeight;
    }

    /**
     * With preserveParams true, the view's own params object is changed in place. With false, a
     * fresh LinearLayout.LayoutParams copy is built before the height is set.
     */
    protected void setViewHeight(View v, int desiredHeight, boolean preserveParams) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (!preserveParams) {
            layoutParams = new LinearLayout.LayoutParams(layoutParams);
        }
        layoutParams.height = desiredHeight;
        v.setLayoutParams(layoutParams);
    }

    protected void setHeaderRightWeight(final boolean selectTitle) {
        View checkAllContainer = findViewById(R.id.list_header_right);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) checkAllContainer.getLayoutParams();
        // A weight of 0 lets the header's right container take only its content width. A weight of
        // 1 makes it share the row's spare width. The cast assumes the container sits in a
        // LinearLayout.
        params.weight = selectTitle ? 0.0f : 1.0f;
        checkAllContainer.setLayoutParams(params);
    }

    @Override
    protected boolean canCheckIn(boolean isLeavingScreen) {
        // Ignores isLeavingScreen. Check-in is allowed once at least one item is selected.
        return !selectedItems.isEmpty();
    }
}
