/*
 * Checks MultiRect's three ways of rounding to whole pixels and its geometry helpers: centred
 * resizing, scaling a size from the corner, vertical flip, matrix mapping, and limits that also
 * clamp later edge changes. Every obtained rect goes back to its pool at the end of the test.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class MultiRectTest {
  @Test
  fun roundingKeepsTheThreeWaysApart() {
    val rect = MultiRect.obtain(0.2f, 1.7f, 10.1f, 20f)
    val roundOut = rect.obtainRoundOut()
    val rounded = rect.obtainRounded()
    // Rounding out takes the floor for left and top and the ceiling for right and bottom: 0.2 → 0,
    // 1.7 → 1, 10.1 → 11.
    assertEquals(Rect(0, 1, 11, 20), roundOut)
    // Rounding takes the nearest integer: 1.7 → 2, 10.1 → 10.
    assertEquals(Rect(0, 2, 10, 20), rounded)
    // roundOut changes the MultiRect itself instead of returning a Rect.
    rect.roundOut()
    assertEquals(RectF(0f, 1f, 11f, 20f), RectF(rect))
    RectRecycler.recycle(roundOut)
    RectRecycler.recycle(rounded)
    rect.recycle()
  }

  @Test
  fun sizeChangesAndMapping() {
    // The square preview crop of RoxLoadOperation: the shorter side, around the centre.
    val square = MultiRect.obtain(0, 0, 1920, 1080).apply { setSize(min(width, height), min(width, height), null) }
    // A width of 1080 centred in 1920 leaves (1920 − 1080) / 2 = 420 on each side.
    assertEquals(RectF(420f, 0f, 1500f, 1080f), RectF(square))

    // CanvasDecoder scales the size of a slice but keeps its corner.
    square.scaleSize(0.5f)
    // Left and top stay; width and height become 540, so right is 420 + 540 = 960.
    assertEquals(RectF(420f, 0f, 960f, 540f), RectF(square))

    square.flipVertical()
    assertEquals(RectF(420f, 540f, 960f, 0f), RectF(square))
    assertEquals(-540f, square.height)

    val rotated = MultiRect.obtain(0f, 0f, 20f, 10f).mapRectWith(Matrix().apply { setRotate(90f) })
    // A 90 degree turn about the origin sends (x, y) to (−y, x), so x spans −10 to 0 and y spans 0
    // to 20.
    assertEquals(RectF(-10f, 0f, 0f, 20f), RectF(rotated))

    // VectorDecoder keeps a slice inside its canvas, also on later changes.
    val slice = MultiRect.obtain(-5f, 10f, 50f, 200f)
    slice.setLimits(RectF(0f, 0f, 40f, 100f))
    // Clamped to the limits: −5 → 0, 50 → 40, 200 → 100.
    assertEquals(RectF(0f, 10f, 40f, 100f), RectF(slice))
    slice.setBottom(150f)
    assertEquals(100f, slice.bottom)

    square.recycle()
    rotated.recycle()
    slice.recycle()
  }
}
