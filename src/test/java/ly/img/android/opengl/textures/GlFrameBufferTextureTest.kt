/*
 * Runs GlFrameBufferTexture on a GL thread under Robolectric, with GlStateShadow recording the
 * bound frame buffer, the viewport and each draw. One test checks that every record call, nested
 * or repeated, hands back exactly the target that was bound before it. The other checks that the
 * size follows a copied source or another texture, and that read-backs turn GL's bottom-up rows
 * top-down. setUp clears the shadow's recorded state before each test, and tearDown releases the
 * GL render thread.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.GlStateShadow
import ly.img.android.opengl.onGlThread
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
class GlFrameBufferTextureTest {

  @Before
  fun setUp() = GlStateShadow.reset()

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  /**
   * Packs the bound frame buffer id and the four viewport values into one array, such as [id, 0,
   * 0, 40, 30], so one assertArrayEquals compares both.
   */
  private fun target() = intArrayOf(GlStateShadow.frameBuffer) + GlStateShadow.viewport

  @Test
  fun nestedRecordsBringBackTheTargetBeforeThem() {
    onGlThread {
      // No texture here has a 300x200 viewport, so a wrong restore shows up in the last check.
      GLES20.glViewport(0, 0, 300, 200)
      val screen = target()
      val outer = GlFrameBufferTexture(40, 30)
      val inner = GlFrameBufferTexture(20, 10)
      outer.record(true) {
        val outerTarget = target()
        // The id is whatever the shadow handed out, so only the viewport is pinned: the texture's
        // own 40x30.
        assertArrayEquals(intArrayOf(outerTarget[0], 0, 0, 40, 30), outerTarget)
        inner.record { }
        assertArrayEquals(outerTarget, target())
        // The same texture recorded twice, one inside the other.
        outer.record(true) { }
        assertArrayEquals(outerTarget, target())
      }
      assertArrayEquals(screen, target())
    }
  }

  @Test
  fun sizesFollowTheSourcesAndReadBacksAreUpright() {
    onGlThread {
      val image = GlImageTexture().apply { setBitmap(Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888)) }
      val copy = GlFrameBufferTexture()
      // Before it has any source, the texture is 1 pixel wide.
      assertEquals(1, copy.width)
      copy.copyFrom(image)
      assertEquals(listOf(12, 7), listOf(copy.width, copy.height))
      // The last recorded draw, past its first entry, covers the whole 12x7 viewport.
      assertEquals(listOf(0, 0, 12, 7), GlStateShadow.draws.last().drop(1))

      val sized = GlFrameBufferTexture().apply { changeSize(copy) }
      assertEquals(listOf(12, 7), listOf(sized.width, sized.height))

      // Rows come bottom-up from GL (the shadow writes each row's GL index as its grey), the bitmap
      // and the raw buffer give them top-down.
      val bitmap = copy.copyToBitmap(2, 1, 3, 4)
      assertEquals(listOf(3, 4), listOf(bitmap.width, bitmap.height))
      // The y of 1 to 4 counts GL rows, so the top bitmap row holds GL row 4 and the bottom row
      // holds row 1.
      assertEquals(listOf(4, 3, 2, 1), (0 until 4).map { Color.red(bitmap.getPixel(0, it)) })
      val raw = GlRawBitmap(2, 2)
      copy.copyToRaw(raw, 0, 5, 2, 2)
      val argb = IntArray(4)
      raw.copyToBitmapBuffer(argb)
      // Two GL rows from row 5, two pixels each: row 6 comes first, then row 5.
      assertEquals(listOf(6, 6, 5, 5), argb.map { Color.red(it) })
    }
  }
}
