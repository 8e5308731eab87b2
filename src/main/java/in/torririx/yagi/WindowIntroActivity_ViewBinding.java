/*
 * ButterKnife binding for WindowIntroActivity: it puts the coordinator view into the activity's
 * field and sends debounced clicks on the skip view to the activity's skip method; unbind releases
 * nothing.
 */
package in.torririx.yagi;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.redbooth.WelcomeCoordinatorLayout;

public class WindowIntroActivity_ViewBinding implements Unbinder {
    public WindowIntroActivity_ViewBinding(final WindowIntroActivity target, View source) {
        target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinatorLayout'",
                WelcomeCoordinatorLayout.class);
        // findRequiredView throws if the layout lacks the skip view, so a missing view fails when
        // the binding is created.
        View skip = Utils.findRequiredView(source, R.id.skip, "method 'skip'");
        skip.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.skip();
            }
        });


    }

    @Override
    public void unbind() {

    }
}
