package ly.img.android.pesdk.backend.model.state.manager

/**
 * Lazy resolves a StateModel from the [StateHandler] of the [StateHandlerBindable].
 *
 * @param T the expected result type
 */
inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve() =
    lazy { stateHandler.getStateModel(T::class.java) }

/**
 * Lazy resolves a StateModel from the [StateHandler] of the [StateHandlerBindable],
 * unless [settings] is given.
 *
 * @param T the expected result type
 */
inline fun <reified T : StateObservable<*>> StateHandlerBindable.stateHandlerResolve(
    settings: T?
) = lazy { settings ?: stateHandler.getStateModel(T::class.java) }


/**
 * Lazy resolves a StateModel through this [StateObservable].
 *
 * @param T the expected result type
 */
inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve() =
    lazy { getStateModel(T::class.java) }

/**
 * Lazy resolves a StateModel through this [StateObservable], unless [settings] is given.
 *
 * @param T the expected result type
 */
inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve(settings: T?) =
    lazy { settings ?: getStateModel(T::class.java) }

/**
 * Lazy resolves a StateModel from the [StateHandler] of the [StateHandlerContext].
 *
 * @param T the expected result type
 */
inline fun <reified T : StateObservable<*>> StateHandlerContext.stateHandlerResolve() =
    lazy { stateHandler.getStateModel(T::class.java) }
