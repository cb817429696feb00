/*
 * Records, in arrival order, the five export events that EditorSaveState and ProgressState fire on
 * a StateHandler, for the save tests to compare. Construction maps this class to its hand-written
 * Accessor in the event accessor map and then registers the instance. Each method of Accessor
 * appends the matching entry from NAMES. awaitDone polls the list for EXPORT_DONE.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.events.`$EventAccessorMap`
import ly.img.android.events.`$EventCall_EditorSaveState_EXPORT_DONE`
import ly.img.android.events.`$EventCall_EditorSaveState_EXPORT_START`
import ly.img.android.events.`$EventCall_ProgressState_EXPORT_FINISH`
import ly.img.android.events.`$EventCall_ProgressState_EXPORT_PROGRESS`
import ly.img.android.events.`$EventCall_ProgressState_EXPORT_START`
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.`$EventSet`

/** Notes the export events of a state handler, in order, through an event accessor like the generated ones. */
class ExportEventLog(stateHandler: StateHandler) {
  /**
   * Synchronized because events can be appended on another thread while the test thread reads the
   * list.
   */
  val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

  init {
    // Mapped before registration. Later constructions overwrite the same map entry.
    `$EventAccessorMap`.classAccessorsMap[ExportEventLog::class.java] = Accessor::class.java
    stateHandler.registerSettingsEventListener(this)
  }

  /** Waits for the export's end, which may be dispatched on the GL thread after the result was posted. */
  fun awaitDone() {
    val end = System.currentTimeMillis() + 5_000
    // Polls every 5 ms for up to 5 s and returns quietly on timeout, leaving the caller's
    // assertions to fail.
    while (EditorSaveState.Event.EXPORT_DONE !in events && System.currentTimeMillis() < end) Thread.sleep(5)
  }

  class Accessor : `$EventSet`(),
    `$EventCall_ProgressState_EXPORT_START`.Synchrony<ExportEventLog>,
    `$EventCall_ProgressState_EXPORT_PROGRESS`.Synchrony<ExportEventLog>,
    `$EventCall_ProgressState_EXPORT_FINISH`.Synchrony<ExportEventLog>,
    `$EventCall_EditorSaveState_EXPORT_START`.Synchrony<ExportEventLog>,
    `$EventCall_EditorSaveState_EXPORT_DONE`.Synchrony<ExportEventLog> {
    /**
     * Every event is delivered in the synchronous group; the main-thread and worker-thread groups
     * are empty.
     */
    override fun getSynchronyEventNames() = NAMES
    override fun getMainThreadEventNames() = arrayOf<String>()
    override fun getWorkerThreadEventNames() = arrayOf<String>()
    /**
     * isRevert is ignored. Each index into NAMES must match the order of that array.
     */
    override fun `$callEvent_ProgressState_EXPORT_START`(i: ExportEventLog, isRevert: Boolean) { i.events += NAMES[0] }
    override fun `$callEvent_ProgressState_EXPORT_PROGRESS`(i: ExportEventLog, isRevert: Boolean) { i.events += NAMES[1] }
    override fun `$callEvent_ProgressState_EXPORT_FINISH`(i: ExportEventLog, isRevert: Boolean) { i.events += NAMES[2] }
    override fun `$callEvent_EditorSaveState_EXPORT_START`(i: ExportEventLog, isRevert: Boolean) { i.events += NAMES[3] }
    override fun `$callEvent_EditorSaveState_EXPORT_DONE`(i: ExportEventLog, isRevert: Boolean) { i.events += NAMES[4] }
  }

  companion object {
    val NAMES = arrayOf(
      ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_PROGRESS, ProgressState.Event.EXPORT_FINISH,
      EditorSaveState.Event.EXPORT_START, EditorSaveState.Event.EXPORT_DONE
    )
  }
}
