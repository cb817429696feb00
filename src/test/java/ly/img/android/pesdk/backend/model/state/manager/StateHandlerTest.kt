/*
 * Exercises StateHandler as the owner of bound state models. A SettingsList filled by the host is
 * parceled through an Intent and handed to a handler, and the list's own instances become that
 * handler's models, whose later writes reach listeners. Other tests cover revert events, creation
 * and lookup by class or by name, models with no handler, and delivery of events on the calling,
 * main or worker thread. The assertions compare the strings that EventRecorder collects, such as
 * "LoadSettings.SOURCE sync@main".
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.CropMaskSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StateHandlerTest {
  private val context = RuntimeEnvironment.getApplication()

  /** Writes the intent to a parcel and reads it back, as it travels to another activity. */
  private fun Intent.travel(): Intent {
    val parcel = Parcel.obtain()
    try {
      writeToParcel(parcel, 0)
      // Rewinds the parcel so the read starts where the write began.
      parcel.setDataPosition(0)
      // The extras are unparceled later, with this class loader, so getParcelableExtra can find
      // SettingsList and its models.
      return Intent.CREATOR.createFromParcel(parcel).also { it.setExtrasClassLoader(SettingsList::class.java.classLoader) }
    } finally {
      // The parcel goes back to the pool in every case, also when the write or the read throws.
      parcel.recycle()
    }
  }

  @Test
  fun settingsTravelWithTheEditor() {
    val source = Uri.parse("file:///sdcard/photo.jpg")
    // Values of several kinds are set on the host side, including a URI, a plain int, an asset and
    // a save setup, so the round trip covers each of them.
    val hostList = SettingsList()
    hostList.getSettingsModel(LoadSettings::class.java).source = source
    hostList.getSettingsModel(CropMaskSettings::class.java).radius = 12
    hostList.getSettingsModel(UiConfigTheme::class.java).theme = 0x7f0f0001
    hostList.getSettingsModel(AssetConfig::class.java).addAsset(CropAspectAsset("round", 1, 1, true))
    val output = Uri.parse("file:///sdcard/result.png")
    hostList.getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
      setOutputToUri(output)
      setExportFormat(ImageExportFormat.PNG)
      jpegQuality = 95
    }

    // After travel, the extra is a separately deserialized list, not hostList.
    val intent = Intent().putExtra("SETTINGS_LIST", hostList).travel()
    @Suppress("DEPRECATION")
    val list = intent.getParcelableExtra<SettingsList>("SETTINGS_LIST")!!
    // Passing the list to the constructor binds its models to this handler.
    val stateHandler = StateHandler(context, list)

    assertEquals(source, stateHandler.getStateModel(LoadSettings::class.java).source)
    assertEquals(12, stateHandler.getStateModel(CropMaskSettings::class.java).radius)
    assertEquals(0x7f0f0001, stateHandler.getStateModel(UiConfigTheme::class.java).theme)
    val round = stateHandler.getStateModel(AssetConfig::class.java).getAssetById(CropAspectAsset::class.java, "round")!!
    assertTrue(round.isMaskedCrop)
    // Asking for the SaveSettings type yields the PhotoEditorSaveSettings instance from the list.
    val save = stateHandler.getStateModel(SaveSettings::class.java) as PhotoEditorSaveSettings
    assertEquals(listOf(OutputType.USER_URI, output, ExportFormat.IMAGE_PNG, 95), listOf(save.outputType, save.outputUri, save.exportFormat, save.jpegQuality))
    // The list's instances are bound to the handler, not copied.
    assertSame(list.getSettingsModel(LoadSettings::class.java), stateHandler.getStateModel(LoadSettings::class.java))
    assertSame(stateHandler, stateHandler.getStateModel(LoadSettings::class.java).settingsHandler)

    // Settings the editor changes reach its listeners.
    val recorder = EventRecorder(stateHandler)
    stateHandler.getStateModel(LoadSettings::class.java).source = Uri.parse("file:///sdcard/next.jpg")
    save.jpegQuality = 60
    save.setOutputToTemp()
    // The filter keeps only the synchronous deliveries on the writing thread. setOutputToTemp
    // shows up as an OUTPUT_URI event of the save settings, and the order follows the three
    // writes.
    assertEquals(listOf("LoadSettings.SOURCE sync@main", "AbstractSaveSettings.JPEG_QUALITY sync@main", "AbstractSaveSettings.OUTPUT_URI sync@main"),
      recorder.events.filter { it.contains("sync") })
  }

  @Test
  fun revertBringsBackSavedValues() {
    val list = SettingsList()
    list.getSettingsModel(CropMaskSettings::class.java).radius = 3
    // The radius of 3 is set before binding, so it is the value that saveInitState captures.
    val crop = StateHandler(context, list).getStateModel(CropMaskSettings::class.java)

    crop.saveInitState()
    // createSaveState takes a separate snapshot, which revertState can restore later.
    val saved = crop.createSaveState()
    assertFalse(crop.hasChanges())
    // Non-default and changed are separate questions: a radius of 3 differs from the default yet
    // equals the init state.
    assertTrue(crop.hasNonDefaults())

    crop.radius = 9
    assertTrue(crop.hasChanges())
    // Reverting to the snapshot restores 3, and since that equals the init state, hasChanges turns
    // false again.
    crop.revertState(saved)
    assertEquals(3, crop.radius)
    assertFalse(crop.hasChanges())

    crop.radius = 0
    // A radius of 0 counts as the default here, so hasNonDefaults turns false.
    assertFalse(crop.hasNonDefaults())

    // A revert sends the changed values' events again, marked as revert, then STATE_REVERTED.
    val load = crop.getStateModel(LoadSettings::class.java)
    // This snapshot is taken while source is still null, which is why the revert brings back null.
    val loadSaved = load.createSaveState()
    load.source = Uri.parse("file:///sdcard/other.jpg")
    // The recorder is attached after the source write, so it records only the events of the
    // revert.
    val recorder = EventRecorder(crop.settingsHandler)
    load.revertState(loadSaved)
    assertNull(load.source)
    assertEquals(listOf("LoadSettings.SOURCE revert sync@main", "LoadSettings.STATE_REVERTED sync@main"), recorder.events)
  }

  @Test
  fun modelsAreCreatedOnFirstUseAndBound() {
    // The handler is built with an explicit product, and bound models report it through their
    // product property.
    val stateHandler = StateHandler(context, IMGLYProduct.VESDK, SettingsList())
    val progress = stateHandler.getStateModel(ProgressState::class.java)

    // A second lookup returns the same instance, so there is one model per class per handler.
    assertSame(progress, stateHandler.getStateModel(ProgressState::class.java))
    assertSame(stateHandler, progress.settingsHandler)
    assertEquals(IMGLYProduct.VESDK, progress.product)
    // A model resolves the others through its handler.
    assertSame(stateHandler.getStateModel(HistoryState::class.java), progress.getStateModel(HistoryState::class.java))
    // A lookup by fully qualified class name resolves to the same instance. An unknown name gives
    // null rather than throwing, and hasModelNonDefaultValue answers false for it.
    assertSame(progress, stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.ProgressState", ImglyState::class.java))
    assertNull(stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.NoSuchSettings", ImglyState::class.java))
    assertFalse(progress.hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.NoSuchSettings"))
  }

  @Test
  fun unboundModelsUseDefaultsAndCannotResolveOthers() {
    // A model made on its own has no holder. It still answers product, but asking it for another
    // model throws StateUnboundedException.
    val crop = CropMaskSettings()
    assertNull(crop.settingsHolder)
    assertEquals(IMGLYProduct.PESDK, crop.product)
    assertTrue(runCatching { crop.getStateModel(LoadSettings::class.java) }.exceptionOrNull() is StateObservable.StateUnboundedException)

    // In a SettingsList, settings resolve other settings of the list but no state.
    val list = SettingsList()
    // The theme model lives only in a SettingsList. It resolves sibling settings from the same
    // list, but a state class such as ProgressState needs a handler and throws.
    val theme = list.getSettingsModel(UiConfigTheme::class.java)
    assertSame(list.getSettingsModel(CropMaskSettings::class.java), theme.getStateModel(CropMaskSettings::class.java))
    assertNull(theme.settingsHandler)
    assertTrue(runCatching { theme.getStateModel(ProgressState::class.java) }.exceptionOrNull() is StateObservable.StateUnboundedException)
    // Asking a handler for the ImglyState class itself fails. The test checks only that some
    // exception is thrown.
    assertNotNull(runCatching { StateHandler(context).getStateModel(ImglyState::class.java) }.exceptionOrNull())
  }

  @Test
  fun listenersGetEachEventOnTheirThreadAndLateOnesTheReplay() {
    val stateHandler = StateHandler(context)
    val save = stateHandler.getStateModel(PhotoEditorSaveSettings::class.java)
    val recorder = EventRecorder(stateHandler)
    // The accessor's event without an EventCall is logged and left out; an event nobody can get goes nowhere.
    assertTrue(ShadowLog.getLogsForTag("ImglyEventDispatcher").any { it.msg.contains(EventRecorderAccessor.NO_CALL) })
    stateHandler.getStateModel(CropMaskSettings::class.java).radius = 2

    save.jpegQuality = 90
    // The synchronous delivery runs inside the setter, so it is the first entry before any other
    // thread gets to run.
    assertEquals("$QUALITY sync@main", recorder.events[0])
    // The other two deliveries run on the main looper and on the ImgLyWorker thread. The test
    // therefore waits for three entries and compares them as a set, since their order is not
    // fixed.
    recorder.awaitSize(3)
    assertEquals(setOf("$QUALITY sync@main", "$QUALITY main@main", "$QUALITY worker@ImgLyWorker"), recorder.events.toSet())

    // Off the main thread, main thread listeners wait for the main looper and worker listeners run at once.
    recorder.events.clear()
    // join waits at most 5 seconds for the writing thread.
    Thread({ save.jpegQuality = 70 }, "other").apply { start(); join(5000) }
    // On a thread named "other", sync and worker listeners both run on that thread, while the
    // main-thread delivery is still queued.
    assertEquals(listOf("$QUALITY sync@other", "$QUALITY worker@other"), recorder.events.toList())
    // Idling the main looper runs the queued main-thread delivery.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("$QUALITY main@main", recorder.events.last())

    // A recorder created after the write gets the last event once, as a replay, as soon as it
    // registers.
    assertEquals(listOf("$QUALITY replay@main"), EventRecorder(stateHandler).events)
  }

  private companion object {
    /**
     * Prefix of the event strings for the save settings' JPEG quality.
     */
    const val QUALITY = EventRecorderAccessor.JPEG_QUALITY
  }
}
