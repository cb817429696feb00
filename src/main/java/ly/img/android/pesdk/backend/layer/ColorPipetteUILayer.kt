/*
 * Draws and moves the colour pipette on the preview while the layer is enabled. onActivated places
 * it at the stage centre. Each motion event sets its position in the shared ColorPipetteState
 * relative to where it stood at the last checkpoint, then redraws. onDrawUI strokes a ring at that
 * position in the state's smoothed colour.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The colour pipette on the preview: while active, a drag moves it, and a ring in the colour under it shows where
 * it is.
 */
class ColorPipetteUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {
  private val pipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)
  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * Position at the last checkpoint; the gesture offset is added to it, not accumulated, so each
   * event sets an absolute position.
   */
  private var dragStartX = 0f
  private var dragStartY = 0f

  /**
   * The pipette starts at the centre of the stage.
   */
  override fun onActivated() {
    pipetteState.setPosition(stage.exactCenterX(), stage.exactCenterY())
    super.onActivated()
  }

  override fun onMotionEvent(event: TransformedMotionEvent) {
    if (!isEnabled) return
    val screenEvent = event.screenEvent
    if (screenEvent.isCheckpoint) {
      dragStartX = pipetteState.positionX
      dragStartY = pipetteState.positionY
    }
    val difference = screenEvent.obtainTransformDifference()
    pipetteState.setPosition(dragStartX + difference.xDiff, dragStartY + difference.yDiff)
    difference.recycle()
    renderUi()
  }

  override fun onDrawUI(canvas: Canvas) {
    if (!isEnabled) return
    // OR with 0xFF000000 forces full alpha, so the ring never shows translucent.
    ringPaint.color = pipetteState.smoothColor or 0xFF000000.toInt()
    // Sizes are given in dp and scaled by uiDensity, so the ring keeps its physical size.
    ringPaint.strokeWidth = RING_WIDTH_IN_DP * uiDensity
    canvas.drawCircle(pipetteState.positionX, pipetteState.positionY, RING_RADIUS_IN_DP * uiDensity, ringPaint)
  }

  override fun setImageRect(source: Rect) {
  }

  override fun isRelativeToCrop() = false

  override fun doRespondOnClick(event: TransformedMotionEvent) = false

  companion object {
    private const val RING_RADIUS_IN_DP = 24f
    private const val RING_WIDTH_IN_DP = 6f
  }
}
