/* Stand-in for the like-button library's shrunk OnLikeListener. */
package com.like;

public interface d_2 {

    /** The button was tapped to liked. */
    void b(LikeButton likeButton);

    /** The button was tapped to unliked. */
    void a(LikeButton likeButton);
}
