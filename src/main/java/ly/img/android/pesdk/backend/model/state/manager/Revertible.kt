package ly.img.android.pesdk.backend.model.state.manager

/**
 * A value that saves and reverts its own state, for [ly.img.android.pesdk.backend.model.constant.RevertStrategy.REVERTIBLE_INTERFACE].
 */
interface Revertible {
  /**
   * @return a dump of the current state, for [revertState]
   */
  fun createSaveState(): Any?

  /**
   * Brings back the state of a dump from [createSaveState].
   */
  fun revertState(saveState: Any?)
}
