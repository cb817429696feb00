/*
 * Tests LayerListSettings through a StateHandler in three ways. It checks the order of events that
 * adding, reordering, selecting and removing layers and changing the colour fire. It checks how
 * the list and its background colour survive a trip through a Parcel. It checks how the unlicensed
 * editor treats TrimSettings edits and the watermark layer. NoteSettings is a minimal layer,
 * travel round-trips a SettingsList, and EventRecorder captures the events.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.EventRecorder
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LayerListSettingsTest {
  private val context = RuntimeEnvironment.getApplication()

  /** A layer that nothing here draws. */
  class NoteSettings : AbsLayerSettings() {
    // Throws, so these tests hold only as long as nothing asks this setting for a layer.
    override fun createLayer(): LayerI = throw UnsupportedOperationException()
    override fun getLayerToolId(): String? = null
  }

  @Before
  fun setUp() = IMGLY.setAppContext(context)

  private fun SettingsList.travel(): SettingsList {
    // Writes the list into a Parcel and reads it back from position 0, yielding a copy. The parcel
    // is recycled even if reading fails.
    val parcel = Parcel.obtain()
    try {
      parcel.writeParcelable(this, 0)
      parcel.setDataPosition(0)
      return parcel.readParcelable(SettingsList::class.java.classLoader)!!
    } finally {
      parcel.recycle()
    }
  }

  @Test
  fun layerChangesDispatchTheirEventsInOrder() {
    val stateHandler = StateHandler(context)
    val layers = stateHandler.getStateModel(LayerListSettings::class.java)
    // The default theme sets no background colour, so it comes from the colour resource.
    assertEquals(context.getColor(R.color.imgly_background_color), layers.backgroundColorInt)

    val recorder = EventRecorder(stateHandler)
    val first = NoteSettings()
    val second = NoteSettings()
    val pipette = stateHandler.getStateModel(ColorPipetteState::class.java)
    // first is brought to the front twice. The expected events show that only the first move is
    // followed by LAYER_LIST.
    layers.addLayer(first).addLayer(second).bringLayerToFront(first).bringLayerToFront(first)
    // Selecting the same layer again fires RESELECTED_LAYER. Removing the selected pipette fires
    // SELECTED_LAYER before LAYER_LIST.
    layers.setSelected(pipette).setSelected(pipette).removeLayer(pipette)
    layers.setBackgroundRGBColor(Color.RED)

    assertEquals(
      listOf(
        "ADD_LAYER", "LAYER_LIST", "ADD_LAYER", "LAYER_LIST", "BRING_TO_FRONT", "LAYER_LIST", "BRING_TO_FRONT",
        "SELECTED_LAYER", "RESELECTED_LAYER", "REMOVE_LAYER", "SELECTED_LAYER", "LAYER_LIST", "BACKGROUND_COLOR"
      ),
      recorder.events.map { it.substringBefore(' ') }
    )
    // TransformSettings leads, then second, then first: first was moved to the front and now comes
    // after second.
    assertEquals(listOf(stateHandler.getStateModel(TransformSettings::class.java), second, first), layers.layerSettingsList.take(3))
    // The colour reads back as RGBA floats, so red is 1, 0, 0 with alpha 1.
    assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f), layers.backgroundColor, 0f)
  }

  @Test
  fun layerListTravelsWithItsColourAndSingletonsOnce() {
    val hostList = SettingsList()
    // TransformSettings is added explicitly before the list travels, and a new StateHandler is
    // built on the copy.
    hostList.getSettingsModel(LayerListSettings::class.java)
      .addLayer(hostList.getSettingsModel(TransformSettings::class.java))
      .setBackgroundRGBColor(Color.BLUE)

    val stateHandler = StateHandler(context, hostList.travel())
    val layers = stateHandler.getStateModel(LayerListSettings::class.java)
    assertEquals(Color.BLUE, layers.backgroundColorInt)
    // The pipette state comes first and TransformSettings appears only once. The only other entry
    // is the watermark layer.
    val list = layers.layerSettingsList.asSequence().toList()
    assertEquals(
      listOf(stateHandler.getStateModel(ColorPipetteState::class.java), stateHandler.getStateModel(TransformSettings::class.java)),
      list.take(2)
    )
    assertEquals(listOf("WatermarkLayerSettings"), list.drop(2).map { it.javaClass.simpleName })
  }

  @Test
  fun unlicensedEditorDropsTrimEditsAndKeepsTheWatermarkLast() {
    val hostList = SettingsList()
    hostList.getSettingsModel(TrimSettings::class.java).startTimeInNanoseconds = 5
    val stateHandler = StateHandler(context, hostList.travel())

    val trim = stateHandler.getStateModel(TrimSettings::class.java)
    val recorder = EventRecorder(stateHandler)
    // The edit is dropped: the value reads 0, the settings report no non-defaults, and no event
    // reaches the recorder.
    trim.startTimeInNanoseconds = 1000
    assertEquals(0L, trim.startTimeInNanoseconds)
    assertFalse(trim.hasNonDefaults())
    assertEquals(emptyList<String>(), recorder.events)
    // Two refusal warnings under the IMGLY tag are expected over the test so far.
    assertEquals(2, ShadowLog.getLogsForTag("IMGLY").count { it.msg.contains("doesn't allow to edit TrimSettings") })

    val layers = stateHandler.getStateModel(LayerListSettings::class.java)
    layers.addLayer(NoteSettings())
    val list = layers.layerSettingsList
    // The watermark is last both by index and by iteration, even after another layer was added.
    val watermark = list[list.size - 1]
    assertEquals("WatermarkLayerSettings", watermark.javaClass.simpleName)
    assertEquals(watermark, list.asSequence().last())
    // Adding it again returns false, and it is excluded when the settings are parcelled.
    assertFalse(list.add(watermark))
    assertTrue(watermark.excludeInParcel())
  }
}
