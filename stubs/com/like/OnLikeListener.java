/* Stand-in for the like-button library's OnLikeListener. */
package com.like;

public interface OnLikeListener {

    /** The button was tapped to liked. */
    void liked(LikeButton likeButton);

    /** The button was tapped to unliked. */
    void unLiked(LikeButton likeButton);
}
