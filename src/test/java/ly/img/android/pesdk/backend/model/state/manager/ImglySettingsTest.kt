/*
 * Checks when settings report non-default values and when they report changes. A radius set on an
 * unbound CropMaskSettings is stored at once, but hasNonDefaults reports it only after crossBind
 * to a SettingsList. After saveInitState, a new load source does not make hasChanges true, while a
 * new crop radius does. A plain Settings subclass whose only tracked value is a RevertibleField
 * compares that field against its init state.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.CropMaskSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImglySettingsTest {

  @Test
  fun valuesAreStoredButNotDirtyUntilBound() {
    val crop = CropMaskSettings()
    crop.radius = 4
    assertEquals(4, crop.radius)
    // Before binding, the stored radius does not yet mark the model as holding non-defaults.
    assertFalse(crop.hasNonDefaults())

    // crossBind attaches the model to a fresh list, and from then on the earlier radius of 4
    // counts.
    SettingsList().also { crop.crossBind(it) }
    assertTrue(crop.hasNonDefaults())
  }

  @Test
  fun onlyChangeMarkedValuesCountAsChanges() {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    val load = stateHandler.getStateModel(LoadSettings::class.java)
    val crop = stateHandler.getStateModel(CropMaskSettings::class.java)
    load.saveInitState()
    crop.saveInitState()

    load.source = Uri.parse("file:///sdcard/other.png")
    crop.radius = 1
    // Both models were written after their init state was saved, so the different results come
    // from which values are marked as changes, not from whether a write happened.
    assertFalse(load.hasChanges())
    assertTrue(crop.hasChanges())
  }

  /** Revertible by an annotated field alone, without the value dump of an ImglySettings. */
  class FieldSettings : Settings<Enum<*>>() {
    @Settings.RevertibleField
    var size = 1
    override fun hasNonDefaults() = size != 1
  }

  @Test
  fun settingsWithoutAValueDumpCompareTheirFields() {
    val settings = FieldSettings()
    // initState has to be set before hasChanges is asked. Here it is the field snapshot, so size 1
    // matches it and size 2 differs.
    settings.initState = settings.createSaveState()
    assertFalse(settings.hasChanges())
    settings.size = 2
    assertTrue(settings.hasChanges())
  }
}
