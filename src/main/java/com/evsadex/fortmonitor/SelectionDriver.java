/*
 * Keeps the selected ids as an ordered set: a list with no duplicates, in the order the ids were
 * first selected. The activated flag is separate state, and no other method here reads or changes
 * it.
 */
package com.evsadex.fortmonitor;

import java.util.ArrayList;
import java.util.List;

class SelectionDriver {

    private boolean isActivated = false;
    private final List<Long> itemIds = new ArrayList<>();

    void setActivated(boolean activated) {
        if (this.isActivated != activated) {
            this.isActivated = activated;
        }
    }

    boolean isActivated() {
        return isActivated;
    }

    void select(long itemId) {
        // contains is a linear scan, so repeated ids are ignored. For example, selectAll of {3, 5,
        // 3} leaves [3, 5].
        if (!itemIds.contains(itemId)) {
            itemIds.add(itemId);
        }
    }

    void deselect(long itemId) {
        // The long is boxed to Long, so remove(Object) is called and the value is removed, not an
        // index. An id that is not present leaves the list unchanged.
        itemIds.remove(itemId);
    }

    void selectAll(long[] itemIds) {
        for (long itemId : itemIds) {
            select(itemId);
        }
    }

    void deselectAll(long[] itemIds) {
        for (long itemId : itemIds) {
            deselect(itemId);
        }
    }

    boolean isSelected(long itemId) {
        return itemIds.contains(itemId);
    }

    long[] getSelected() {
        // Copies into a new array in selection order, so callers cannot change the stored ids
        // through it.
        long[] out = new long[itemIds.size()];
        for (int i = 0; i < itemIds.size(); i++) {
            out[i] = itemIds.get(i);
        }
        return out;
    }

    long getSelectedCount() {
        return itemIds.size();
    }

    void deselectAll() {
        itemIds.clear();
    }

}
