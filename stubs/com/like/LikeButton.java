/* Stand-in for the like-button library's LikeButton: an image that a tap toggles between liked and unliked. */
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows its android:src; the liked state is the view's activated state, so a state-list drawable
 * with state_activated draws the liked look.
 */
public class LikeButton extends ImageView implements View.OnClickListener {

    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(this);
    }

    /** Sets the state without calling the listener. */
    public void setLiked(boolean liked) {
        setActivated(liked);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The state flips at once with no animation, unlike the library's LikeButton, which
        // animates each change.
        boolean liked = !isActivated();
        setActivated(liked);
        if (listener == null) {
            return;
        }
        if (liked) {
            listener.liked(this);
        } else {
            listener.unLiked(this);
        }
    }
}
