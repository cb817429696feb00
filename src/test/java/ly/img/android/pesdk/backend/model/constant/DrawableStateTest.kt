/*
 * Checks that DrawableState.findBestMatch picks the most specific of several candidates that all
 * match a view's state.
 */
package ly.img.android.pesdk.backend.model.constant

import android.R
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawableStateTest {

  @Test
  fun theMostSpecificMatchingStateIsTheBestMatch() {
    val pressed = DrawableState(R.attr.state_pressed, R.attr.state_enabled)
    val enabled = DrawableState(R.attr.state_enabled)

    val state = intArrayOf(R.attr.state_pressed, R.attr.state_enabled)
    // Both candidates match pressed and enabled, but pressed names two attributes, so assertSame
    // expects that exact instance back.
    assertSame(pressed, DrawableState.findBestMatch(state, arrayOf(pressed, enabled)))
  }
}
