/*
 * Checks the object pools behind MultiRect, Transformation and RecyclerMark. A recycled object is
 * the next one obtained and comes back reset. A second recycle is logged under the tag
 * "IllegalState" and not pooled twice. recyclePool recycles everything chained to its mark, and
 * permanent rects never enter the pool. Each test drains the pools first, so the order in which
 * objects come back is predictable.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RecyclerTest {
  /** Takes every spare object out of the pools, so the next recycled one is the next obtained. */
  private fun drainPools() = repeat(1000) {
    MultiRect.obtain()
    Transformation.obtain()
    RecyclerMark.obtain()
  }

  /**
   * Counts the logged double recycles, which ShadowLog keeps for the test to read.
   */
  private fun recycleTwiceLogs() = ShadowLog.getLogsForTag("IllegalState").count { it.msg.startsWith("recycle twice") }

  @Test
  fun recycledObjectComesBackResetAndADoubleRecycleIsCaught() {
    drainPools()
    val rect = MultiRect.obtain(1f, 2f, 3f, 4f)
    rect.recycle()
    val again = MultiRect.obtain()
    assertSame(rect, again)
    // The reused rect comes back with its edges reset.
    assertEquals(RectF(), RectF(again))

    again.recycle()
    again.recycle()
    assertEquals(1, recycleTwiceLogs())
    // It was pooled once only: the next obtain returns it, and the one after that a different
    // object.
    assertSame(again, MultiRect.obtain())
    assertNotSame(again, MultiRect.obtain())
  }

  @Test
  fun recyclingTheMarkRecyclesTheWholeChain() {
    drainPools()
    lateinit var transformation: Transformation
    lateinit var rect: MultiRect
    lateinit var bitmap: Bitmap
    recyclePool {
      transformation = Transformation.obtainIn(this)
      rect = MultiRect.obtainIn(this, 0, 0, 10, 10)
      bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).setRecycler(this)
    }
    // Leaving the block recycles the bitmap and returns the rect and the transformation to their
    // pools.
    assertTrue(bitmap.isRecycled)
    assertSame(rect, MultiRect.obtain())
    assertSame(transformation, Transformation.obtain())
    // A fresh mark starts an empty chain, so recycling it gives nothing else back.
    val mark = RecyclerMark.obtain()
    assertSame(mark, mark.last)
    mark.recycle()
    assertEquals(0, recycleTwiceLogs())
  }

  @Test
  fun permanentRectStaysOutOfThePool() {
    drainPools()
    val permanent = MultiRect.permanent(0f, 0f, 1f, 1f)
    permanent.recycle()
    assertNotSame(permanent, MultiRect.obtain())
    // Its recycle is refused with one log entry under "IllegalState".
    assertEquals(1, ShadowLog.getLogsForTag("IllegalState").size)
  }
}
