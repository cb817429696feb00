package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

/**
 * An object that works with the models of a [StateHandler], e.g. a layer or an operation.
 */
interface StateHandlerBindable {
  var stateHandler: StateHandler

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  /**
   * The stateHandler must be set first, e.g. by bindStateHandler.
   */
  fun <T : StateObservable<*>> getStateModel(type: KClass<T>): T = stateHandler.getStateModel(type.java)
}
