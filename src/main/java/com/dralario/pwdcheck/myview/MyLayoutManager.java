/*
 * Lays out items in a vertical list like LinearLayoutManager, but always reports that it cannot
 * scroll vertically.
 */
package com.dralario.pwdcheck.myview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list that does not scroll by itself; the screen around it scrolls.
 */
public class MyLayoutManager extends LinearLayoutManager {

    public MyLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        // With false here, the list itself never scrolls vertically.
        return false;
    }
}
