package com.cyvodor.olamide;

/**
 * Receives taps on the items of a list or grid.
 */
public interface ItemClickListener {

    /**
     * @param position  Adapter position of the tapped item (-1 while it is being removed).
     */
    void onItemSelected(int position);
}
