/*
 * A RecyclerView that swaps its adapter for null when it is detached from its window, so the view
 * does not keep its adapter after removal.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag asks RecyclerView to remove and recycle its current views, and nothing in
        // this class puts the adapter back on reattach.
        swapAdapter(null, true);
    }
}
