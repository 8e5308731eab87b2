/*
 * The constructor looks up the views once. play turns a 24 dp rise into pixels (72 px at density
 * 3), hides the title and text, then chains the 800 ms chart growth before the 500 ms
 * fade-and-rise of the words, about 1.3 s in all.
 */
package in.torririx.yagi.f0;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import in.torririx.yagi.R;

/**
 * Intro page 3 (window_intro_3): the chart grows upwards from its bottom edge, then the title and
 * the text rise a little while fading in. Plays once per instance.
 */
public class ArrowChartAnimator {

    private View chart;
    private View title;
    private View text;

    public ArrowChartAnimator(View root) {
        chart = root.findViewById(R.id.intro3_image);
        title = root.findViewById(R.id.intro3_title);
        text = root.findViewById(R.id.intro3_text);
    }

    public void play() {
        float riseBy = title.getResources().getDisplayMetrics().density * 24;

        // Scaling about the bottom edge makes the chart grow up from its base. The page is laid
        // out by the time it is selected. Setting one pivot drops the default centre for both,
        // so both are set.
        chart.setPivotX(chart.getWidth() / 2f);
        chart.setPivotY(chart.getHeight());
        // Starting at scale 0 collapses the chart onto its bottom edge for the first frame.
        ObjectAnimator grow = ObjectAnimator.ofFloat(chart, View.SCALE_Y, 0f, 1f);
        grow.setDuration(800);
        grow.setInterpolator(new DecelerateInterpolator());

        AnimatorSet words = new AnimatorSet();
        words.playTogether(
                ObjectAnimator.ofFloat(title, View.TRANSLATION_Y, riseBy, 0f),
                ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(text, View.TRANSLATION_Y, riseBy, 0f),
                ObjectAnimator.ofFloat(text, View.ALPHA, 0f, 1f));
        words.setDuration(500);

        // Hidden before start so they stay invisible during the 800 ms growth, until their own
        // animators take over.
        title.setAlpha(0f);
        text.setAlpha(0f);

        AnimatorSet all = new AnimatorSet();
        // Sequential, so the words wait for the chart to finish.
        all.playSequentially(grow, words);
        all.start();
    }
}
