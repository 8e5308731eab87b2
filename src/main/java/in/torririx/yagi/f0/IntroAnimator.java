/*
 * play sets the slide distance to a third of the screen width (360 px on a 1080 px wide screen),
 * hides the title and text, then runs the 600 ms pop and the 500 ms slide one after the other, 1.1
 * s in all.
 */
package in.torririx.yagi.f0;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import in.torririx.yagi.R;

/**
 * Intro page 2 (window_intro_2): the image pops up from nothing with a small overshoot, then the
 * title and the text slide in from the right while fading in. Plays once per instance.
 */
public class IntroAnimator {

    private View image;
    private View title;
    private View text;

    public IntroAnimator(View root) {
        image = root.findViewById(R.id.intro2_image);
        title = root.findViewById(R.id.intro2_title);
        text = root.findViewById(R.id.intro2_text);
    }

    public void play() {
        float slideFrom = image.getResources().getDisplayMetrics().widthPixels / 3f;

        AnimatorSet pop = new AnimatorSet();
        pop.playTogether(
                ObjectAnimator.ofFloat(image, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(image, View.SCALE_Y, 0f, 1f));
        pop.setDuration(600);
        // OvershootInterpolator lets the scale pass 1 briefly before settling back, which gives
        // the pop.
        pop.setInterpolator(new OvershootInterpolator());

        AnimatorSet slide = new AnimatorSet();
        slide.playTogether(
                ObjectAnimator.ofFloat(title, View.TRANSLATION_X, slideFrom, 0f),
                ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(text, View.TRANSLATION_X, slideFrom, 0f),
                ObjectAnimator.ofFloat(text, View.ALPHA, 0f, 1f));
        slide.setDuration(500);
        // Decelerating, so the words slow as they reach their place.
        slide.setInterpolator(new DecelerateInterpolator());

        // Without this the words would show in place at full opacity during the pop, then jump to
        // the right when the slide starts.
        title.setAlpha(0f);
        text.setAlpha(0f);

        AnimatorSet all = new AnimatorSet();
        all.playSequentially(pop, slide);
        all.start();
    }
}
