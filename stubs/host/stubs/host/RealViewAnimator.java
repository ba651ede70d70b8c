/*
 * Part of the Android host: Robolectric's own shadow of ViewAnimator counts the shown child apart
 * from the real field, so ViewSwitcher.getNextView never moves on. This shadow, named in
 * robolectric.properties, lets the platform's ViewAnimator run as it is.
 */
package stubs.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
