package ly.img.android.pesdk.backend.model.constant

import androidx.annotation.IntDef

/**
 * The modes of the editor canvas, a bit mask: 1 pan, 2 zoom, 4 click, 8 double tap, 16 no crop, 32 only the
 * accepted image.
 */
object CanvasMode {
  /**
   * Marks an Int that holds a mask of canvas modes.
   */
  @IntDef(flag = true)
  @Retention(AnnotationRetention.SOURCE)
  annotation class Value
}
