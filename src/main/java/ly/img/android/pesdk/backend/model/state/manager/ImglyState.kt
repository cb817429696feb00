package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of the state models: runtime state of the editor, created by the [StateHandler] on first use. Unlike
 * [Settings], a state is neither parcelled with a [SettingsList] nor reverted.
 */
abstract class ImglyState : StateObservable<Enum<*>>()
