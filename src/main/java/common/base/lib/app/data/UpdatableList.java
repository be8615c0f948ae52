/*
 * Merges a newer list into this one while keeping the instances already held. Each newer element
 * is looked up by equals; a match takes the newer state through copyFrom and is reused, and an
 * unmatched one is added as it is. The result is built aside in the newer order, then replaces the
 * contents.
 */
package common.base.lib.app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that takes in newer copies of its elements. Elements are matched by equals; a matched
 * element keeps its instance and takes the newer state through copyFrom.
 */
public class UpdatableList<E extends Updatable<E>> extends ArrayList<E> {

    public UpdatableList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Makes this list hold the elements of newer, in its order.
     *
     * @return true if an element was added, removed or moved, or if one reported a change
     */
    public boolean update(List<E> newer) {
        boolean changed = newer.size() != size();
        List<E> merged = new ArrayList<>(newer.size());
        for (int i = 0; i < newer.size(); i++) {
            E element = newer.get(i);
            // indexOf still searches the old contents here, which is why the merged list is only
            // swapped in after the loop; a duplicate in newer matches the same existing instance
            // each time.
            int index = indexOf(element);
            if (index < 0) {
                merged.add(element);
                changed = true;
            } else {
                E existing = get(index);
                changed |= existing.copyFrom(element) || index != i;
                merged.add(existing);
            }
        }
        clear();
        addAll(merged);
        return changed;
    }
}
