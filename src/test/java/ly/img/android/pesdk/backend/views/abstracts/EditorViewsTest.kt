/*
 * Robolectric tests for the editor's base views inside a real ImgLyActivity, built for each test
 * with an empty SettingsList and a FrameLayout as content. They check that views take the
 * activity's state handler and that an overlay is among showState.uiOverlayDrawers only while
 * attached. They also check that the GL views draw on a GLThread, follow the editor's pause and
 * resume notices, and stop hearing them once detached. waitFor and settle drive the main looper
 * and the render thread between steps.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.IMGLY
import ly.img.android.opengl.GlStateShadow
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.activity.ImgLyIntent
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStateShadow::class])
class EditorViewsTest {

  class OverlayView(context: Context) : ImgLyUIView(context)

  class DesignedOverlayView(context: Context) : ImgLyUIView(context) {
    /**
     * Answers as a layout designer would, which the fallback test uses to get a view with a state
     * of its own.
     */
    override fun isInEditMode() = true
  }

  class Container(context: Context) : ImgLyUIFrameContainer(context)

  class TextureGlView(context: Context) : ImgLyUITextureView(context) {
    val frames: MutableList<Thread> = Collections.synchronizedList(ArrayList())
    var setups = 0
    var blockInits = 0
    /**
     * The SetupInit block runs once and returns 1, the new blockInits count.
     */
    private val block: Int by SetupInit { ++blockInits }

    /**
     * With block = 1, tries 1 and 2 give 2 and 3, which are not above 3, and the third try gives
     * 4, so setup succeeds on the third try.
     */
    override fun glSetup() = ++setups + block > 3

    override fun onDrawGl() {
      frames += Thread.currentThread()
    }
  }

  class SurfaceGlView(context: Context) : ImgLyUISurfaceView(context) {
    val frames: MutableList<Thread> = Collections.synchronizedList(ArrayList())

    override fun glSetup() = true

    override fun onDrawGl() {
      frames += Thread.currentThread()
    }
  }

  /**
   * Built in a field initializer, so each test gets its own activity; setup() takes it through
   * create, start and resume.
   */
  private val editor = run {
    IMGLY.setAppContext(RuntimeEnvironment.getApplication())
    val settings = Bundle().apply { putParcelable(ImgLyIntent.BUNDLE_EXTRA, SettingsList()) }
    val intent = Intent(RuntimeEnvironment.getApplication(), ImgLyActivity::class.java).putExtra("SETTINGS_LIST", settings)
    Robolectric.buildActivity(ImgLyActivity::class.java, intent).setup().get()
  }
  private val root = FrameLayout(editor).also { editor.setContentView(it) }
  private val showState = editor.stateHandler.getStateModel(EditorShowState::class.java)

  @After
  fun tearDown() = ThreadUtils.safeReleaseGlRender()

  /**
   * Returns the condition's final value after up to five seconds instead of asserting, so each
   * caller asserts it.
   */
  private fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return condition()
  }

  /** Runs what the main thread and the render thread have queued. */
  private fun settle() = repeat(3) {
    // Three rounds, each idling the main looper and then waiting for the render thread, so work
    // that one thread hands to the other also runs.
    shadowOf(Looper.getMainLooper()).idle()
    val done = CountDownLatch(1)
    ThreadUtils.getGlRender().queueEvent { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  @Test
  fun viewsInTheEditorJoinItsStateWhileAttached() {
    val overlay = OverlayView(ContextThemeWrapper(editor, 0)).apply { setWillDrawUi(true) }
    val container = Container(editor)
    assertSame(editor.stateHandler, overlay.stateHandler)
    assertSame(editor.stateHandler, container.stateHandler)

    container.addView(overlay)
    // The container is not yet in the window, so the overlay is not registered.
    assertFalse(overlay in showState.uiOverlayDrawers)
    root.addView(container)
    assertTrue(overlay in showState.uiOverlayDrawers)
    root.removeView(container)
    assertFalse(overlay in showState.uiOverlayDrawers)

    // An attached texture view hears the editor resume and draws a frame on the render thread.
    val glView = TextureGlView(editor)
    assertSame(editor.stateHandler, glView.stateHandler)
    glView.setSurfaceTexture(SurfaceTexture(1))
    root.addView(glView)
    // Attaching alone brings the first frame.
    assertTrue(waitFor { glView.frames.size == 1 })
    showState.notifyOnResume()
    assertTrue(waitFor { glView.frames.size == 2 })
    assertTrue(glView.frames.all { it is GLThread })
    // The setup is tried until it succeeds; the setup blocks run before the first try only.
    assertEquals(listOf(3, 1), listOf(glView.setups, glView.blockInits))
  }

  @Test
  fun aViewOutsideAnEditorFallsBackAsItsCodeSays() {
    val context = RuntimeEnvironment.getApplication()
    // On the bare application context rather than an editor, building the GL view throws.
    assertTrue(runCatching { TextureGlView(context) }.exceptionOrNull() is RuntimeException)
    // In a layout designer a view makes a state of its own.
    val designed = DesignedOverlayView(context)
    assertNotSame(editor.stateHandler, designed.stateHandler)
    assertNotNull(designed.stateHandler)
  }

  @Test
  fun thePreviewSurfaceDrawsOnTheRenderThreadUntilPaused() {
    val preview = SurfaceGlView(editor)
    root.addView(preview)
    val holder = shadowOf(preview).fakeSurfaceHolder
    // In the order they were added, as Android does: the render target's callback before the view's own.
    holder.callbacks.sortedBy { it === preview }.forEach { it.surfaceCreated(holder) }
    assertTrue(waitFor { preview.frames.size == 1 })
    assertTrue(preview.frames.single() is GLThread)

    showState.notifyOnPause()
    preview.requestRender()
    settle()
    // The pause kept the requested frame from being drawn; settle made sure the frame was not just
    // pending.
    assertEquals(1, preview.frames.size)

    showState.notifyOnResume()
    assertTrue(waitFor { preview.frames.size == 2 })
    preview.requestRender()
    assertTrue(waitFor { preview.frames.size == 3 })

    // A detached view no longer hears the editor.
    root.removeView(preview)
    showState.notifyOnResume()
    settle()
    assertEquals(3, preview.frames.size)
  }
}
