package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The hold an export without a preview has on an editor: the [stateHandler] its worker renders with. The editor
 * exports from its own state, so that is the editor's handler.
 */
class WorkerInstance(val stateHandler: StateHandler)
