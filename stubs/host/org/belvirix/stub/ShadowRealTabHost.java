/*
 * Host setting: Robolectric's own TabActivity, TabHost and TabSpec shadows keep tabs in a list and never add
 * their indicators to the TabWidget. These shadows implement nothing, so the phone's real ones run.
 */
package org.belvirix.stub;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}
}
