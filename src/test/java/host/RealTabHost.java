/*
 * Robolectric shadows for TabHost, its TabSpec and TabActivity that add only a passthrough
 * constructor, so the framework's own code does the work.
 */
package host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.TabActivity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost and TabActivity run their own code, so that the tabs' screens start as on a phone. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@RealObject
	private TabHost tabHost;

	@Implementation
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Runs TabHost's real four-argument constructor on the real object, so the fields it sets
		// up exist.
		Shadow.invokeConstructor(TabHost.class, tabHost, from(Context.class, context),
				from(AttributeSet.class, attrs), from(int.class, defStyleAttr), from(int.class, defStyleRes));
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}
}
