// Stand-in for the expandable-layout library's ExpandableLayoutListenerAdapter
// (com.github.aakira.expandablelayout): told before an ExpandableLinearLayout opens or closes.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter {

    /**
     * Called when opening starts.
     */
    public void onPreOpen() {
    }

    /**
     * Called when closing starts.
     */
    public void onPreClose() {
    }
}
