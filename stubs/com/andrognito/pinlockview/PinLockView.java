/* Stand-in for the PIN-lock library's PinLockView: a keypad (digits 0-9 and delete) that collects a PIN. */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows 1 2 3 / 4 5 6 / 7 8 9 / _ 0 delete. A digit is added while the PIN is shorter than the set
 * length; the listener hears every change, and onComplete once the PIN reaches the length.
 */
public class PinLockView extends LinearLayout {

    private final StringBuilder pin = new StringBuilder();
    private final List<TextView> digitKeys = new ArrayList<>();
    private ImageView deleteKey;
    private int pinLength = 4;
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The keys here are rows of plain views nested in this LinearLayout, whereas the library's
        // PinLockView is a RecyclerView subclass.
        setOrientation(VERTICAL);
        String[] rows = {"123", "456", "789", " 0<"};
        for (String row : rows) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(HORIZONTAL);
            for (char key : row.toCharArray()) {
                rowView.addView(makeKey(context, key), new LayoutParams(0, dp(64), 1));
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setTextColor(Color.WHITE);
    }

    private View makeKey(Context context, final char key) {
        if (key == ' ') {
            return new View(context);
        }
        if (key == '<') {
            deleteKey = new ImageView(context);
            deleteKey.setImageResource(android.R.drawable.ic_input_delete);
            deleteKey.setScaleType(ImageView.ScaleType.CENTER);
            deleteKey.setContentDescription("Delete");
            deleteKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDigit();
                }
            });
            return deleteKey;
        }
        TextView digit = new TextView(context);
        digit.setText(String.valueOf(key));
        digit.setGravity(Gravity.CENTER);
        digit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        digit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                typeDigit(key);
            }
        });
        digitKeys.add(digit);
        return digit;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void typeDigit(char digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        updateDots();
        if (listener == null) {
            return;
        }
        String typed = pin.toString();
        if (typed.length() == pinLength) {
            listener.onComplete(typed);
        } else {
            listener.onPinChange(typed.length(), typed);
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        updateDots();
        if (listener == null) {
            return;
        }
        if (pin.length() == 0) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.setFilled(pin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(pinLength);
        updateDots();
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
        resetPinLockView();
    }

    /** Colour of the keys. */
    public void setTextColor(int color) {
        for (TextView digit : digitKeys) {
            digit.setTextColor(color);
        }
        deleteKey.setColorFilter(color);
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /** Clears the typed PIN and the dots. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }
}
