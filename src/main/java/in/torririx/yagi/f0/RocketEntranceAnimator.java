/*
 * play puts the rocket a full screen width to the left of its place, tilted 45 degrees, and chains
 * three steps: 900 ms of flight and straightening, a 400 ms fade of the words, then a 400 ms fade
 * of both buttons, 1.7 s in total. All four faded views are hidden before the set starts.
 */
package in.torririx.yagi.f0;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import in.torririx.yagi.R;

/**
 * Intro page 4 (window_intro_4): the rocket flies in from the left, tilted, and straightens as it
 * lands; then the guidelines title and text fade in, and last the agree/disagree buttons, so the
 * choice is offered once the text is there. Plays once per instance.
 */
public class RocketEntranceAnimator {

    private View rocket;
    private View title;
    private View text;
    private View agreeButton;
    private View disagreeButton;

    public RocketEntranceAnimator(View root) {
        rocket = root.findViewById(R.id.intro4_image);
        title = root.findViewById(R.id.intro4_title);
        text = root.findViewById(R.id.intro4_text);
        agreeButton = root.findViewById(R.id.intro4_agree);
        disagreeButton = root.findViewById(R.id.intro4_disagree);
    }

    public void play() {
        // Negative, so the rocket starts off the left edge, e.g. -1080 px on a 1080 px wide
        // screen.
        float enterFrom = -rocket.getResources().getDisplayMetrics().widthPixels;

        AnimatorSet entrance = new AnimatorSet();
        entrance.playTogether(
                ObjectAnimator.ofFloat(rocket, View.TRANSLATION_X, enterFrom, 0f),
                ObjectAnimator.ofFloat(rocket, View.ROTATION, 45f, 0f));
        entrance.setDuration(900);
        entrance.setInterpolator(new DecelerateInterpolator());

        AnimatorSet words = new AnimatorSet();
        words.playTogether(
                ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(text, View.ALPHA, 0f, 1f));
        words.setDuration(400);

        AnimatorSet buttons = new AnimatorSet();
        buttons.playTogether(
                ObjectAnimator.ofFloat(agreeButton, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(disagreeButton, View.ALPHA, 0f, 1f));
        buttons.setDuration(400);

        title.setAlpha(0f);
        text.setAlpha(0f);
        // Alpha 0 hides the buttons but does not stop them taking touches while invisible.
        agreeButton.setAlpha(0f);
        disagreeButton.setAlpha(0f);

        AnimatorSet all = new AnimatorSet();
        // The buttons come last, after the words have finished fading in.
        all.playSequentially(entrance, words, buttons);
        all.start();
    }
}
