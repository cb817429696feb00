package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Holds the application context of the editor, set once when the app starts.
 */
object IMGLY {
  private var context: Context? = null

  /**
   * Sets the application context, before any editor part runs.
   */
  @JvmStatic
  fun setAppContext(context: Context) {
    // Keeps the application context if there is one, else the given context itself.
    this.context = context.applicationContext ?: context
  }

  @JvmStatic
  fun getAppContext(): Context = checkNotNull(context) { "The app context is not set, see IMGLY.setAppContext" }

  @JvmStatic
  fun getAppResource(): Resources = getAppContext().resources
}
