/*
 * Lets state tests see which settings events a StateHandler dispatches, in which group and on
 * which thread. EventRecorder maps its class to EventRecorderAccessor and then registers itself
 * with the handler. Each override of the accessor turns a delivered event into a record call, and
 * awaitSize polls until enough records have arrived. JPEG_QUALITY is named for the synchronous,
 * main-thread and worker-thread groups, and every other event only for the synchronous group. A
 * recorder added while JPEG_QUALITY is among the set's initial states is first given a replay
 * record.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.events.`$EventAccessorMap`
import ly.img.android.events.`$EventCall_AbstractSaveSettings_JPEG_QUALITY`
import ly.img.android.events.`$EventCall_AbstractSaveSettings_OUTPUT_URI`
import ly.img.android.events.`$EventCall_LayerListSettings_ADD_LAYER`
import ly.img.android.events.`$EventCall_LayerListSettings_BACKGROUND_COLOR`
import ly.img.android.events.`$EventCall_LayerListSettings_BRING_TO_FRONT`
import ly.img.android.events.`$EventCall_LayerListSettings_LAYER_LIST`
import ly.img.android.events.`$EventCall_LayerListSettings_REMOVE_LAYER`
import ly.img.android.events.`$EventCall_LayerListSettings_RESELECTED_LAYER`
import ly.img.android.events.`$EventCall_LayerListSettings_SELECTED_LAYER`
import ly.img.android.events.`$EventCall_LoadSettings_SOURCE`
import ly.img.android.events.`$EventCall_LoadSettings_STATE_REVERTED`
import ly.img.android.events.`$EventCall_TrimSettings_START_TIME`
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertTrue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A listener that writes down each event it gets, as "<event>[ revert] <group>@<thread>", registered through its own
 * event accessor like the editor's parts.
 */
class EventRecorder(stateHandler: StateHandler) {
  /**
   * Copy-on-write, so records appended from other threads can be read by the test thread at the
   * same time.
   */
  val events: MutableList<String> = CopyOnWriteArrayList()

  init {
    // Mapped before registration. Later constructions overwrite the same map entry.
    `$EventAccessorMap`.classAccessorsMap[EventRecorder::class.java] = EventRecorderAccessor::class.java
    stateHandler.registerSettingsEventListener(this)
  }

  fun record(event: String, isRevert: Boolean, group: String) {
    // ThreadUtils decides what counts as the UI thread, and any other thread is recorded by its
    // name. For example, ADD_LAYER delivered on the UI thread with revert set becomes "ADD_LAYER
    // revert sync@main".
    val thread = if (ThreadUtils.thisIsUiThread()) "main" else Thread.currentThread().name
    events += "$event${if (isRevert) " revert" else ""} $group@$thread"
  }

  fun awaitSize(size: Int) {
    // Polls every 10 ms, up to 500 times or about 5 s, and returns as soon as size records exist.
    // Otherwise the assertion fails and lists what did arrive.
    repeat(500) { if (events.size >= size) return else Thread.sleep(10) }
    assertTrue("got only $events", events.size >= size)
  }
}

/** JPEG_QUALITY goes to all three groups and is replayed to late listeners; the other events are synchronous. */
class EventRecorderAccessor : `$EventSet`(),
  `$EventCall_AbstractSaveSettings_JPEG_QUALITY`.Synchrony<EventRecorder>,
  `$EventCall_AbstractSaveSettings_JPEG_QUALITY`.MainThread<EventRecorder>,
  `$EventCall_AbstractSaveSettings_JPEG_QUALITY`.WorkerThread<EventRecorder>,
  `$EventCall_AbstractSaveSettings_OUTPUT_URI`.Synchrony<EventRecorder>,
  `$EventCall_LoadSettings_SOURCE`.Synchrony<EventRecorder>,
  `$EventCall_LoadSettings_STATE_REVERTED`.Synchrony<EventRecorder>,
  `$EventCall_TrimSettings_START_TIME`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_ADD_LAYER`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_LAYER_LIST`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_REMOVE_LAYER`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_SELECTED_LAYER`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_RESELECTED_LAYER`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_BRING_TO_FRONT`.Synchrony<EventRecorder>,
  `$EventCall_LayerListSettings_BACKGROUND_COLOR`.Synchrony<EventRecorder> {

  override fun add(obj: Any) {
    super.add(obj)
    // Only when JPEG_QUALITY is already in initStates does the new listener get a replay record,
    // with isRevert false. The cast runs only in that case.
    if (initStates.contains(JPEG_QUALITY)) (obj as EventRecorder).record(JPEG_QUALITY, false, "replay")
  }

  /**
   * NO_CALL ends the list, and no method of this class records it.
   */
  override fun getSynchronyEventNames() = arrayOf(
    JPEG_QUALITY, "AbstractSaveSettings.OUTPUT_URI", "LoadSettings.SOURCE", "LoadSettings.STATE_REVERTED",
    "TrimSettings.START_TIME", "LayerListSettings.ADD_LAYER", "LayerListSettings.LAYER_LIST",
    "LayerListSettings.REMOVE_LAYER", "LayerListSettings.SELECTED_LAYER", "LayerListSettings.RESELECTED_LAYER",
    "LayerListSettings.BRING_TO_FRONT", "LayerListSettings.BACKGROUND_COLOR", NO_CALL
  )

  /**
   * JPEG_QUALITY also goes to the main-thread and worker-thread groups, whose records carry main
   * and worker as their group.
   */
  override fun getMainThreadEventNames() = arrayOf(JPEG_QUALITY)

  override fun getWorkerThreadEventNames() = arrayOf(JPEG_QUALITY)

  /**
   * Each override records the event with its group. Most use the full Class.EVENT name, but the
   * layer list ones use the bare event name, which LayerListSettingsTest compares against.
   */
  override fun `$callEvent_AbstractSaveSettings_JPEG_QUALITY`(i: EventRecorder, isRevert: Boolean) = i.record(JPEG_QUALITY, isRevert, "sync")
  override fun `$callEvent_AbstractSaveSettings_JPEG_QUALITY_MAIN_TREAD`(i: EventRecorder, isRevert: Boolean) = i.record(JPEG_QUALITY, isRevert, "main")
  override fun `$callEvent_AbstractSaveSettings_JPEG_QUALITY_WORKER_THREAD`(i: EventRecorder, isRevert: Boolean) = i.record(JPEG_QUALITY, isRevert, "worker")
  override fun `$callEvent_AbstractSaveSettings_OUTPUT_URI`(i: EventRecorder, isRevert: Boolean) = i.record("AbstractSaveSettings.OUTPUT_URI", isRevert, "sync")
  override fun `$callEvent_LoadSettings_SOURCE`(i: EventRecorder, isRevert: Boolean) = i.record("LoadSettings.SOURCE", isRevert, "sync")
  override fun `$callEvent_LoadSettings_STATE_REVERTED`(i: EventRecorder, isRevert: Boolean) = i.record("LoadSettings.STATE_REVERTED", isRevert, "sync")
  override fun `$callEvent_TrimSettings_START_TIME`(i: EventRecorder, isRevert: Boolean) = i.record("TrimSettings.START_TIME", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_ADD_LAYER`(i: EventRecorder, isRevert: Boolean) = i.record("ADD_LAYER", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_LAYER_LIST`(i: EventRecorder, isRevert: Boolean) = i.record("LAYER_LIST", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_REMOVE_LAYER`(i: EventRecorder, isRevert: Boolean) = i.record("REMOVE_LAYER", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_SELECTED_LAYER`(i: EventRecorder, isRevert: Boolean) = i.record("SELECTED_LAYER", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_RESELECTED_LAYER`(i: EventRecorder, isRevert: Boolean) = i.record("RESELECTED_LAYER", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_BRING_TO_FRONT`(i: EventRecorder, isRevert: Boolean) = i.record("BRING_TO_FRONT", isRevert, "sync")
  override fun `$callEvent_LayerListSettings_BACKGROUND_COLOR`(i: EventRecorder, isRevert: Boolean) = i.record("BACKGROUND_COLOR", isRevert, "sync")

  companion object {
    const val JPEG_QUALITY = "AbstractSaveSettings.JPEG_QUALITY"
    /** An event that no EventCall class delivers. */
    const val NO_CALL = "EventRecorder.NO_CALL"
  }
}
