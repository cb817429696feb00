package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * Keeps the initial state of each settings class, the base its history starts from.
 */
class HistoryState : ImglyState() {
  private val initialStates = HashMap<Class<*>, Settings.SaveState>()

  @Synchronized
  fun saveInitialState(settingsClass: Class<*>, initState: Settings.SaveState) {
    // A later call for the same class replaces the initial state saved earlier.
    initialStates[settingsClass] = initState
  }
}
