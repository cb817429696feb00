package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * The preview of the editor's activity: a [GlGround] that hears of the activity's life cycle and tells the editor's
 * listeners through the [ly.img.android.pesdk.backend.model.state.EditorShowState].
 */
open class EditorPreview @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : GlGround(context, attrs, defStyleAttr) {

  /**
   * The activity pauses: drawing stops, unless an export is running.
   */
  fun onPause() {
    // A View has no onPause or onResume of its own, so the activity must forward them.
    showState.notifyOnPause()
  }

  /**
   * The activity resumes: drawing goes on with a new frame.
   */
  fun onResume() {
    showState.notifyOnResume()
  }

  /**
   * The activity finishes.
   */
  fun onShutdown() {
    // Call this once, when the activity finishes, not on every pause.
    showState.notifyOnShutdown()
  }
}
