/*
 * Runs a four-page intro whose background color shifts between four page colors as the user
 * scrolls, and plays each page's animation the first time that page is selected. onCreate binds
 * the views, registers the scroll listener, adds the page layouts and builds the color animator.
 * The scroll callback moves that animator by hand instead of running it, so the color follows the
 * finger. The skip button jumps to the last page. One button handler just closes the screen; the
 * other writes the first-run value, opens WindowActivity and closes this screen.
 */
package in.torririx.yagi;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.redbooth.WelcomeCoordinatorLayout;

import in.torririx.yagi.f0.ArrowChartAnimator;
import in.torririx.yagi.f0.IntroAnimator;
import in.torririx.yagi.f0.RocketAnimator;
import in.torririx.yagi.f0.RocketEntranceAnimator;
import in.torririx.yagi.utils.YagiDatabaseHelper;

public class WindowIntroActivity extends AppCompatActivity {

    @BindView(R.id.coordinator)
    WelcomeCoordinatorLayout coordinatorLayout;

    /**
     * Never started; its play time is set from the scroll position, so it works as a
     * scroll-to-color lookup.
     */
    private ValueAnimator colorAnimator;
    /**
     * Ensures the animator's duration is taken only from the first scroll callback.
     */
    private boolean durationSet = false;

    /**
     * Each page controller stays null until its page is first selected; a non-null controller
     * means its animation has already been played, so it is not replayed.
     */
    private RocketAnimator pageOneController;
    private IntroAnimator pageTwoController;
    private ArrowChartAnimator pageThreeController;
    private RocketEntranceAnimator pageFourController;
    private YagiDatabaseHelper prefs;

    private void initBackgroundAnimator() {
        Resources res = getResources();
        final int colorPage1 = ResourcesCompat.getColor(res, R.color.page1, getTheme());
        final int colorPage2 = ResourcesCompat.getColor(res, R.color.page2, getTheme());
        final int colorPage3 = ResourcesCompat.getColor(res, R.color.page3, getTheme());
        final int colorPage4 = ResourcesCompat.getColor(res, R.color.page4, getTheme());

        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        // ValueAnimator spreads the four colors evenly over the duration, so it has three equal
        // segments; a fraction of 0.5 lands midway between the page2 and page3 colors.
        colorAnimator = ValueAnimator.ofObject(argbEvaluator, colorPage1, colorPage2, colorPage3, colorPage4);

        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // With Integer color values, ofObject yields a boxed Integer, which the cast
                // unboxes.
                int value = (int) animator.getAnimatedValue();
                coordinatorLayout.setBackgroundColor(value);
            }
        });
    }

    private void setupPageScrollListener() {
        coordinatorLayout.setOnPageScrollListener(new WelcomeCoordinatorLayout.OnPageScrollListener() {
            @Override
            public void onPageSelected(View newPage, int newPageIndex) {
                // Indices follow the layout order given in setupPages; any index outside 0 to 3
                // does nothing.
                switch(newPageIndex) {
                    case 0:
                        if (pageOneController == null) {
                            pageOneController = new RocketAnimator(coordinatorLayout);
                            pageOneController.play();
                        }
                        break;
                    case 1:
                        if (pageTwoController == null) {
                            pageTwoController = new IntroAnimator(coordinatorLayout);
                            pageTwoController.play();
                        }
                        break;
                    case 2:
                        if (pageThreeController == null) {
                            pageThreeController = new ArrowChartAnimator(coordinatorLayout);
                            pageThreeController.play();
                        }
                        break;
                    case 3:
                        if (pageFourController == null) {
                            pageFourController = new RocketEntranceAnimator(coordinatorLayout);
                            pageFourController.play();
                        }
                        break;
                }
            }

            @Override
            public void onScrollPage(View currentPage, float offset, float duration) {
                // The layout's reported scroll duration becomes the animator's total length, so
                // the offset is read on the same scale; for example, a duration of 3000 and an
                // offset of 1500 picks the midpoint color.
                if (!durationSet) {
                    durationSet = true;
                    colorAnimator.setDuration((long) duration);
                }
                // Seeking fires the update listener without starting playback, which repaints the
                // background for this offset.
                colorAnimator.setCurrentPlayTime((long) offset);
            }
        });
    }

    private void setupPages() {
        // Looks up the same coordinator view as the bound field, under a local name.
        WelcomeCoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator);

        // The order here sets the page indices that onPageSelected switches on.
        coordinatorLayout.addPage(R.layout.window_intro_1,
                R.layout.window_intro_2,
                R.layout.window_intro_3,
                R.layout.window_intro_4);


    }
    /**
     * Public with a View parameter, so it can be named as a click handler in a layout; it leaves
     * the first-run value unchanged.
     */
    public void exitWindow(View v){
        Toast.makeText(getApplicationContext(), "You disagreed Window guidelines." , Toast.LENGTH_LONG).show();
        finish();
    }
    public void launchWindow(View v){
        Toast.makeText(getApplicationContext(), "Congrats! Now you can personalize window" , Toast.LENGTH_LONG).show();
        // Stores "0" under the first-run key before leaving, so the acceptance is kept in the
        // helper's storage.
        prefs.updateSystemValue("Window_First_RUN", "0");
        finish();
        Intent i= new Intent(this, WindowActivity.class);
        startActivity(i);
        coordinatorLayout.removeAllViews();
        finish();

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window_intro);
        // Must come after setContentView so the coordinator and skip views exist; it fills
        // coordinatorLayout and wires the skip click.
        ButterKnife.bind(this);
        prefs = new YagiDatabaseHelper(this);
        setupPageScrollListener();
        setupPages();
        initBackgroundAnimator();

    }

    @OnClick(R.id.skip)
    void skip() {
        // The last index is the page count minus one, so with four pages it animates to index 3,
        // and that selection plays the fourth controller.
        coordinatorLayout.setCurrentPage(coordinatorLayout.getNumOfPages() - 1, true);
    }
}
