package ly.img.android.pesdk.backend.views.abstracts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.SurfaceHolder
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.egl.GLSurfaceView
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

abstract class ImgLyUISurfaceView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : GLSurfaceView(context, attrs, defStyleAttr), UIOverlayDrawer, SurfaceHolder.Callback {

  /**
   * Set this true to render the UI.
   * Only change this if you want to draw on the UI
   */
  protected var willDrawUi: Boolean = false
    set(value) {
      field = value
      // While detached only the field is stored; the show state is told about the change only when
      // attached.
      if (isAttached) {
        if (value) {
          showState.enableUiDrawback(this)
        } else {
          showState.disableUiDrawback(this)
        }
      }
    }
  /**
   * Flag indicating whether the surface is destroyed or not.
   */
  private val isDestroyed = AtomicBoolean(false)

  init {
    uiDensity = resources.displayMetrics.density
    setWillNotDraw(false)
    // Registers this view for its own surface callbacks so surfaceCreated and surfaceDestroyed
    // keep the destroyed flag current.
    holder.addCallback(this)
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    isDestroyed.set(false)
    // A new surface has no content yet, so a render is forced right away.
    render(true)
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
  }

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    isDestroyed.set(true)
  }

  @AnyThread
  fun postInvalidateUi() {
    showState.triggerUiOverlayRedraw()
  }

  /**
   * Requests a GL render and, if [willDrawUi] is set, a redraw of the UI overlay.
   */
  @SuppressLint("WrongThread")
  @AnyThread
  fun requestRender() {
    //This will draw the Gl bitmap
    super.render(false)
    // call onDrawUI when needed
    if (willDrawUi) {
      // The overlay redraw goes through the show state, so it is requested only when this view
      // draws UI.
      postInvalidateUi()
    }
  }

  /**
   * Draws the UI overlay, called via the [UIOverlayDrawer] interface.
   * @see UIOverlayDrawer
   */
  @CallSuper
  override fun onDrawUI(canvas: Canvas) {
  }
}
