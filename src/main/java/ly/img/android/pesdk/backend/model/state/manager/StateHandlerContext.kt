package ly.img.android.pesdk.backend.model.state.manager

/**
 * This interface will delegate all state model requests to the [StateHandler] from this interface.
 *
 * Any class which implements this interface can use the [stateHandlerResolve] to lazy load a loaded and registered model from a
 * StateHandler instance.
 *
 * If the model can not called to be loaded the resolver will throw an exception.
 *
 * @property stateHandler the [StateHandler] which work for the implementation of the this interface.
 *
 * @see [StateHandler]
 * @see [StateObservable]
 * @see [stateHandlerResolve]
 */
interface StateHandlerContext {
    /**
     * Every stateHandlerResolve call on this context reads its model from this handler when the
     * lazy value is first used.
     */
    val stateHandler: StateHandler
}
