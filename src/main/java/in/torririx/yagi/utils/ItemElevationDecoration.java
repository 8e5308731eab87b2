/*
 * Only the elevation is changed. LadderLayoutManager calls decorate for each card it lays out,
 * passing 1 - depth / visibleItemCount as the level.
 */
package in.torririx.yagi.utils;

import android.view.View;

/**
 * Gives the tab cards of LadderLayoutManager their elevation: a card in front gets the full
 * maxElevation, and each card further back in the pile gets less, so the front cards cast their
 * shadow on the ones behind and are drawn above them.
 */
public class ItemElevationDecoration {

    private final float maxElevation;

    public ItemElevationDecoration(float maxElevation) {
        this.maxElevation = maxElevation;
    }

    /**
     * level runs from 1 for a card in front down towards 0 for the deepest card of the pile.
     */
    void decorate(View card, float level) {
        // For example, a maxElevation of 20 and a level of 0.6 give an elevation of 12.
        card.setElevation(maxElevation * level);
    }
}
