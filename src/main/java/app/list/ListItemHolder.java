/*
 * Holds the views and four integer positions of one list row. It has public fields only and no
 * logic.
 */
package app.list;

import android.widget.ImageButton;
import android.widget.TextView;

import app.model2.RowHolder;

/**
 * Holder for UI item.
 */
public final class ListItemHolder implements RowHolder {
    public TextView titleText;
    public TextView subtitleText;

    public ImageButton firstButton;
    public ImageButton secondButton;
    public ImageButton thirdButton;

    /**
     * Nothing here sets the four positions; they stay 0 until a binder writes them.
     */
    public int firstPosition;
    public int secondPosition;
    public int thirdPosition;
    public int fourthPosition;
}
