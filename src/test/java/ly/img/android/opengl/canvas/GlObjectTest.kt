/*
 * Tests, on Robolectric with GlStateShadow recording GL calls, where GL objects live. They are
 * created, drawn with and deleted on the render thread. They are released when their context ends
 * and made again in the next context, and they drop their names without deleting them when the
 * context is lost. Each test runs its GL work through onGlThread, which waits for it, so the
 * shadow's records can be read afterwards on the test thread.
 */
package ly.img.android.opengl.canvas

import android.graphics.Bitmap
import android.opengl.EGL14
import ly.img.android.opengl.GlStateShadow
import ly.img.android.opengl.onGlThread
import ly.img.android.opengl.egl.GLThread
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
class GlObjectTest {
  /**
   * Bound to the GL context: the tests expect it back at the initializer's null in each new or
   * rebuilt context.
   */
  private var contextValue: String? by GlObject.GlContextBound { null }

  /**
   * The shadow keeps its records in static fields, so each test starts by emptying them.
   */
  @Before
  fun setUp() = GlStateShadow.reset()

  /**
   * Releases the render thread after each test, so no context carries into the next test.
   */
  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  @Test
  fun objectsAreMadeUsedAndReleasedOnTheRenderThread() {
    lateinit var thread: Thread
    lateinit var bitmap: Bitmap
    lateinit var texture: GlFrameBufferTexture
    onGlThread {
      thread = Thread.currentThread()
      assertNotEquals(EGL14.EGL_NO_CONTEXT, (thread as GLThread).eglContext)
      texture = GlFrameBufferTexture()
      texture.changeSize(64, 32)
      val image = GlImageTexture().apply { setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
      texture.record(true) {
        GlRect().drawWith(GlProgramShapeDraw()) { it.setUniformImage(image) }
      }
      bitmap = texture.copyToBitmap()
      texture.releaseGlContext()
    }
    assertTrue(thread is GLThread)
    // The rect was drawn into the texture's frame buffer, at the texture's size.
    val draw = GlStateShadow.draws.single()
    assertNotEquals(0, draw[0])
    assertEquals(listOf(0, 0, 64, 32), draw.drop(1))
    assertEquals(64, bitmap.width)
    assertEquals(32, bitmap.height)
    assertFalse(texture.isAttached())
    // The shadow maps each frame buffer to the texture attached to it, which gives the texture
    // name to look for among the deletions.
    val textureName = GlStateShadow.attachments[draw[0]]
    assertTrue(GlStateShadow.deleted.containsAll(listOf("texture $textureName", "frame buffer ${draw[0]}")))
  }

  @Test
  fun endingTheContextReleasesItsObjectsWhichAttachAgainInTheNext() {
    lateinit var texture: GlFrameBufferTexture
    var firstBuffer = 0
    onGlThread {
      texture = GlFrameBufferTexture(4, 4)
      texture.startRecord()
      firstBuffer = GlStateShadow.frameBuffer
      texture.stopRecord()
      contextValue = "first context"
    }
    // Releases the render thread, which ends the first context before the second block runs.
    ThreadUtils.safeReleaseGlRender()

    var secondBuffer = 0
    onGlThread {
      assertFalse(texture.isAttached())
      assertNull(contextValue)
      texture.startRecord()
      secondBuffer = GlStateShadow.frameBuffer
      texture.stopRecord()
    }
    val firstTexture = GlStateShadow.attachments[firstBuffer]
    assertTrue(GlStateShadow.deleted.containsAll(listOf("texture $firstTexture", "frame buffer $firstBuffer")))
    // The texture attached again with new names instead of reusing those of the first context.
    assertNotEquals(firstBuffer, secondBuffer)
    assertNotEquals(firstTexture, GlStateShadow.attachments[secondBuffer])
  }

  @Test
  fun aLostContextIsBuiltAnewAndItsObjectsDropTheirStaleNamesWithoutDeletingThem() {
    onGlThread {
      val texture = GlFrameBufferTexture(4, 4)
      texture.startRecord()
      val lostBuffer = GlStateShadow.frameBuffer
      texture.stopRecord()
      contextValue = "lost context"
      val thread = Thread.currentThread() as GLThread

      // After the rebuild, the texture is detached and the bound value is reset, yet nothing is
      // deleted, because the old names belonged to the lost context.
      thread.rebuildContext()
      assertFalse(texture.isAttached())
      assertNull(contextValue)
      assertTrue(GlStateShadow.deleted.isEmpty())
      texture.startRecord()
      assertNotEquals(lostBuffer, GlStateShadow.frameBuffer)
      texture.stopRecord()
    }
  }
}
