package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.kotlin_extension.IntentHelper
import kotlin.reflect.KProperty

/**
 * EditorSDKResult is an wrapper to get relevant Data from an [RESULT_OK] Intent send by the IMGLY
 * modules.
 *
 * @param intent The Intent that contains the relevant data
 */
class EditorSDKResult(var intent: Intent) {
  /**
   * The Product from which the Result was created
   *
   * @return see: [IMGLYProduct]
   */
  var product: IMGLYProduct by Extra.PRODUCT
    internal set

  /**
   * The original Source thats send to the Editor
   * This [Uri] could be null if the product does not support outputs
   *
   * @return The [Uri] to the original source file or null
   */
  var sourceUri: Uri? by Extra.SOURCE_URI
    internal set

  /**
   * If the user has done something you yill get a result [Uri]
   * If an result is done but not exported yet then the Uri would be null.
   * This [Uri] could be null if the product does not support outputs
   *
   * @return The [Uri] to the resulting file or null
   */
  var resultUri: Uri? by Extra.RESULT_URI
    internal set

  /**
   * The [Status] of the Image
   *
   * @return The [Status] of the result
   */
  var resultStatus: Status by Extra.RESULT_STATUS
    internal set

  /**
   * The final [SettingsList] of the result
   */
  var settingsList: SettingsList by Extra.SETTINGS_LIST
    internal set

  /**
   * Returns true if the Result is different then the Source
   *
   * @return True if the Result is different then the Source
   */
  val resultIsDifferentThanSource: Boolean by lazy {
    // Compares by Uri equality, so two distinct Uris that point to the same file still count as
    // different. The value is computed once on first read and is not refreshed if either Uri is
    // set later.
    resultUri != sourceUri
  }

  /**
   * Returns true if the Result is different then the Source
   *
   * @return True if the Result is different then the Source
   */
  @Deprecated("Use resultIsDifferentThanSource instead", ReplaceWith("resultIsDifferentThanSource"))
  val resultIsDifferentThenSource
    get() = resultIsDifferentThanSource

  /**
   * Checks that the wrapped [intent] is an [EditorSDKResult]
   */
  init {
    // Construction fails fast on any Intent that lacks the marker extra or has it set to false, so
    // every wrapped Intent is known to come from the Builder or an SDK result.
    if (!intent.getBooleanExtra(IS_IMGLY_RESULT_EXTRA, false))
      throw NotAnImglyResultException()
  }

  /**
   * This exception will be thrown if you try to open an intent that is not an [EditorSDKResult]
   */
  class NotAnImglyResultException : RuntimeException("This intent is not an EditorSDKResult.")

  /**
   * Builds an [EditorSDKResult]
   *
   * @param status build an [EditorSDKResult] result with an [Status]
   * @param intent the [Intent] where the data should be stored
   */
  class Builder @JvmOverloads constructor(val status: Status, var intent: Intent = Intent()) {

    /**
     * This is the final [EditorSDKResult]. You can used this [EditorSDKResult] to override
     * [onActivityResult] or as well [onActivityForResult]
     */
    val result: EditorSDKResult

    init {
      // The marker must be written before the wrapper is created, otherwise the EditorSDKResult
      // init check would throw for the fresh Intent.
      intent.putExtra(IS_IMGLY_RESULT_EXTRA, true)
      result = EditorSDKResult(intent)
      result.resultStatus = status
    }

    /**
     * This changes current [Status] of the resulting [EditorSDKResult]
     */
    fun changeStatus(status: Status) {
      result.resultStatus = status
    }

    /**
     * Sets the relevant [IMGLYProduct] of the result
     *
     * @param value The [IMGLYProduct] of the relevant result
     */
    fun setProduct(value: IMGLYProduct) {
      result.product = value
    }

    /**
     * Sets the resulting source if there is any
     *
     * @param value The [Uri] to the source
     */
    fun setSourceUri(value: Uri?) {
      // A null argument is ignored rather than written, so an earlier Uri stays in the Intent and
      // cannot be cleared through this method.
      if (value != null) {
        result.sourceUri = value
      }
    }

    /**
     * Sets the resulting result if there is any
     *
     * @param value The [Uri] to the result
     */
    fun setResultUri(value: Uri?) {
      if (value != null) {
        result.resultUri = value
      }
    }

    /**
     * Sets the resulting [SettingsList]
     *
     * @param value the [SettingsList] that should be saved to [settingsList]
     */
    fun setSettingsList(value: SettingsList) {
      result.settingsList = value
    }
  }

  companion object {
    /**
     * This is the flag that will be appended to each result [Intent].
     * If you want to known if an intent is an [EditorSDKResult] you can check this Flag.
     */
    const val IS_IMGLY_RESULT_EXTRA = "IS_IMGLY_RESULT"

    /**
     * With this const you can update the result
     */
    @Deprecated("Is not needed anymore")
    const val UPDATE_SOURCE = -1 shl 1

    @Deprecated("Is not needed anymore")
    const val UPDATE_RESULT = (1 shl 1).inv()
  }

  @Suppress("DEPRECATION")
  @Retention(AnnotationRetention.SOURCE)
  @IntDef(flag = true, value = [UPDATE_SOURCE, UPDATE_RESULT])
  private annotation class ToUpdate

  @Suppress("DEPRECATION")
  @Deprecated("Is not needed anymore")
  fun notifyGallery(@ToUpdate to: Int) {
    // The flags are inverted constants, so this inverts both sides before masking. Passing
    // UPDATE_SOURCE or UPDATE_RESULT selects one Uri, and combining them with "and" selects both.
    if (to.inv() and UPDATE_SOURCE.inv() != 0) {
      notifyUrlToGallery(sourceUri)
    }
    if (to.inv() and UPDATE_RESULT.inv() != 0) {
      notifyUrlToGallery(resultUri)
    }
  }

  @Deprecated("No need for with Scoped Storage")
  private fun notifyUrlToGallery(uri: Uri?) {
    // A missing Uri is skipped so no scan broadcast is sent for a null target.
    uri ?: return
    IMGLY.getAppContext().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
  }

  /**
   * Here all sdk extras will be one place listed
   */
  private enum class Extra(id: String? = null) {
    RESULT_STATUS,
    SETTINGS_LIST,
    SOURCE_URI,
    RESULT_URI,
    PRODUCT;

    /**
     * Each entry is stored under its own enum name unless an explicit id is given. Renaming an
     * entry therefore changes the extra key and breaks Intents written by older code, including
     * the LegacySupport names.
     */
    var id: String = id ?: name

    /**
     * The reified type is taken from the delegated property, so the nullable and non-null
     * properties read through the same key logic. The cast to T is unchecked.
     */
    inline operator fun <reified T> getValue(thisRef: EditorSDKResult, property: KProperty<*>): T {
      return IntentHelper.read(thisRef.intent, id, T::class) as T
    }

    inline operator fun <reified T> setValue(thisRef: EditorSDKResult, property: KProperty<*>, value: T) {
      IntentHelper.write(thisRef.intent, id, T::class, value)
    }
  }

  /**
   * This Types describe what the current result [Status] desribes
   */
  enum class Status {
    /**
     * The Result is canceled by the user.
     * There will no result.
     *
     * [resultUri] will be null
     */
    CANCELED,

    /**
     * The Result is canceled by the System.
     * There will no result.
     *
     * [resultUri] will be null
     */
    CANCELED_BY_SYSTEM,

    /**
     * The work is finished without an export, so resultUri may stay null.
     */
    DONE_WITHOUT_EXPORT,

    /**
     * This means the export is started.
     * A later event will send with [EXPORT_DONE]
     *
     * [resultUri] will contain the start position for the exported image.
     */
    EXPORT_STARTED,

    /**
     * This means all relevant exports is done.
     * And the [resultUri] now contain the final output for the user.
     *
     * [resultUri] Should contain the final exported file position
     */
    EXPORT_DONE
  }

  @Deprecated("Wrap your intent with EditorSDKResult(intent) instead.")
  object LegacySupport {
    /**
     * These constants expose the raw extra keys so callers can read the Intent directly without
     * the wrapper.
     */
    @JvmField
    val SETTINGS_LIST = Extra.SETTINGS_LIST.name

    @JvmField
    val SOURCE_IMAGE_URI = Extra.SOURCE_URI.name

    @JvmField
    val RESULT_IMAGE_URI = Extra.RESULT_URI.name
  }
}
