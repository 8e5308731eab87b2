/*
 * play starts the rocket half a screen height below its place (960 px on a 1920 px tall screen)
 * and chains three steps: a 900 ms rise with fade, a 400 ms title fade and a 400 ms text fade, 1.7
 * s in total.
 */
package in.torririx.yagi.f0;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import in.torririx.yagi.R;

/**
 * Intro page 1 (window_intro_1): the rocket rises into place from below while fading in, then the
 * title and the text fade in one after the other. Plays once per instance.
 */
public class RocketAnimator {

    private View rocket;
    private View title;
    private View text;

    public RocketAnimator(View root) {
        rocket = root.findViewById(R.id.intro1_image);
        title = root.findViewById(R.id.intro1_title);
        text = root.findViewById(R.id.intro1_text);
    }

    public void play() {
        float riseFrom = rocket.getResources().getDisplayMetrics().heightPixels / 2f;

        AnimatorSet rise = new AnimatorSet();
        rise.playTogether(
                ObjectAnimator.ofFloat(rocket, View.TRANSLATION_Y, riseFrom, 0f),
                ObjectAnimator.ofFloat(rocket, View.ALPHA, 0f, 1f));
        rise.setDuration(900);
        // Decelerating, so the rocket slows as it settles into place.
        rise.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator titleIn = ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f);
        titleIn.setDuration(400);
        ObjectAnimator textIn = ObjectAnimator.ofFloat(text, View.ALPHA, 0f, 1f);
        textIn.setDuration(400);

        // Title and text stay hidden until their turn comes.
        title.setAlpha(0f);
        text.setAlpha(0f);

        AnimatorSet all = new AnimatorSet();
        // Sequential order makes the text wait for the title instead of fading in with it.
        all.playSequentially(rise, titleIn, textIn);
        all.start();
    }
}
