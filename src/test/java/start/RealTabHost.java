package start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code: Robolectric's ShadowTabHost finds the
 * TabWidget only through the activity and adds no tab views, so RightViewFragment (the old menu's
 * right drawer) can't style its tabs. Used with @Config(shadows = {RealTabHost.class,
 * RealTabHost.Spec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
