package ly.img.android.pesdk.backend.model.state

import androidx.annotation.MainThread

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * This State class is intended to keep track of different providers and alert the listeners if one on of the providers received an update and new data can be retrieved.
 */
open class ProviderState : ImglyState() {
  /**
   * Listener that is used to notify about a provider update
   *
   * @see ProviderState.addProviderUpdateListener
   */
  interface OnProviderUpdate {
    /**
     * This method will be called if a provider has received an update.
     * @param providerName The name of the updated provider like "WeatherProvider"
     *
     * @see WEATHER_PROVIDER_NAME
     */
    fun onProviderUpdate(providerName: String)
  }

  /**
   * List of event keys that regards [ProviderState]
   */
  @ImglyEvents
  object Event {
    /**
     * The prefix is SmartStickerConfig rather than ProviderState, so listeners must use this exact
     * key string.
     */
    private const val CLASS = "SmartStickerConfig"

    /**
     * Dispatched if weather provider got an update
     */
    const val WEATHER_PROVIDER_UPDATE = "$CLASS.WEATHER_PROVIDER_UPDATE"
  }

  protected val updateListener = UpdateMap()

  /**
   * Adds update listener. It's important to remove the listener [.removeProviderUpdateListener]
   * after you don't need the listener anymore to prevent leaks.
   *
   * @param listener to inform about updates.
   */
  fun addProviderUpdateListener(listener: OnProviderUpdate) {
    updateListener.add(listener)
  }

  /**
   * Removes update listener.
   *
   * @param listener to remove.
   */
  fun removeProviderUpdateListener(listener: OnProviderUpdate) {
    updateListener.remove(listener)
  }

  /**
   * This method is intended to notify all listener if new data is ready and the UI need to be updated.
   *
   * @param providerName of the updated provider.
   *
   * @see ProviderState.WEATHER_PROVIDER_NAME
   */
  fun updateProvider(providerName: String) {
    when (providerName) {
      // Only the weather provider name also sends a state event; any name reaches the registered
      // listeners.
      WEATHER_PROVIDER_NAME -> dispatchEvent(Event.WEATHER_PROVIDER_UPDATE)
    }
    updateListener.onProviderUpdate(providerName)
  }

  /**
   * Helper class to manage OnProviderUpdate listeners.
   */
  protected class UpdateMap : WeakCallSet<OnProviderUpdate>() {
    /**
     * Listeners are always called on the main thread, so this can be called from any thread, and
     * the calls run later.
     */
    internal fun onProviderUpdate(providerName: String) {
      object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() {
          // The set is iterated only when the runnable runs, so listeners removed or collected
          // before then are skipped.
          for (listener in this@UpdateMap) {
            listener.onProviderUpdate(providerName)
          }
        }
      }()
    }
  }

  companion object {
    const val WEATHER_PROVIDER_NAME = "WeatherProvider"
  }
}
