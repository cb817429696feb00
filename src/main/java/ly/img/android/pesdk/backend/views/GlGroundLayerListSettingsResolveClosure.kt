/*
 * Function object that, on every call, fetches the LayerListSettings model from the state handler
 * of the context passed to its constructor.
 */
package ly.img.android.pesdk.backend.views

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class GlGroundLayerListSettingsResolveClosure(private val context: StateHandlerContext) : () -> StateObservable<*> {
    override fun invoke(): StateObservable<*> {
        return context.stateHandler.getStateModel(LayerListSettings::class.java)
    }
}
