package ly.img.android.pesdk.utils

import android.content.Context
import android.view.OrientationEventListener

/**
 * Tracks the orientation of the device.
 */
object OrientationSensor {
  /**
   * This is set once. Later calls to initSensor keep it as it is.
   */
  private var listener: OrientationEventListener? = null

  /**
   * The device's rotation in degrees (0 to 359), or [OrientationEventListener.ORIENTATION_UNKNOWN] when flat or not known.
   */
  @Volatile
  @JvmStatic
  var deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN
    private set

  /**
   * Starts tracking with the application context of [context].
   */
  @JvmStatic
  fun initSensor(context: Context) {
    if (listener == null) {
      // The listener lives as long as this object, so it takes the application context and never
      // holds an Activity.
      listener = object : OrientationEventListener(context.applicationContext) {
        override fun onOrientationChanged(orientation: Int) {
          // If the device can't detect orientation, the listener stays disabled and this value
          // stays ORIENTATION_UNKNOWN.
          deviceOrientation = orientation
        }
      }.also { if (it.canDetectOrientation()) it.enable() }
    }
  }
}
