/*
 * Long-click handler that returns true, so the long click counts as consumed and the view does
 * nothing further with it.
 */
package com.nordenor.driver;

import android.view.View;

// Consumes long clicks without further action.
final class HopinLongClickListener implements View.OnLongClickListener {
    final HopIN activity;

    HopinLongClickListener(HopIN activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {

        return true;
    }
}
