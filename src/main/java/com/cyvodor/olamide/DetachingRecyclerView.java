/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so the adapter and its item
 * views are released while the view object itself may still be referenced.
 */
package com.cyvodor.olamide;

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

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Passing true also removes and recycles the current child views; after a reattach the list
    // stays empty until an adapter is set again.
    swapAdapter(null, true);
  }
}
