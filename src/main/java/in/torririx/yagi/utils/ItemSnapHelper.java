package in.torririx.yagi.utils;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Snapping for the home feed's horizontal carousels (the ad slider and the trending windows row):
 * when a swipe or fling ends, the row settles with the card nearest the middle centred.
 */
public class ItemSnapHelper extends LinearSnapHelper {
}
