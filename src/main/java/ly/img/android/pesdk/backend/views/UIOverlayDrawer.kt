package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

/**
 * Something that draws over the preview: the preview calls it from its own onDraw while it is
 * registered in [ly.img.android.pesdk.backend.model.state.EditorShowState.uiOverlayDrawers].
 */
interface UIOverlayDrawer {
  /**
   * Runs inside the preview's onDraw on the main thread, once per redraw.
   */
  fun onDrawUI(canvas: Canvas)
}
