/*
 * Builds the launch intent for PhotoEditorActivity; the overrides only narrow return types and
 * fill a default third argument.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * Starts the [PhotoEditorActivity] from an app's activity, with the [SettingsList] the app set.
 */
open class PhotoEditorBuilder(activity: Activity) : ImgLyIntent(activity, PhotoEditorActivity::class.java) {

  /**
   * Returns this as PhotoEditorBuilder, so chained calls keep the subclass type.
   */
  public override fun setSettingsList(settingsList: SettingsList): PhotoEditorBuilder {
    super.setSettingsList(settingsList)
    return this
  }

  /**
   * Both overloads pass an empty array as the third argument of the base call.
   */
  override fun startActivityForResult(context: Activity, resultId: Int) {
    startActivityForResult(context, resultId, emptyArray())
  }

  override fun startActivityForResult(context: Fragment, resultId: Int) {
    startActivityForResult(context, resultId, emptyArray())
  }
}
