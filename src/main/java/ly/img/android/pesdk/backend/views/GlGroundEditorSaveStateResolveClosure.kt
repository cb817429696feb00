/*
 * Function object that, on every call, fetches the EditorSaveState model from the state handler of
 * the context passed to its constructor.
 */
package ly.img.android.pesdk.backend.views

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class GlGroundEditorSaveStateResolveClosure(private val context: StateHandlerContext) : () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        return context.stateHandler.getStateModel(EditorSaveState::class.java)
    }
}
