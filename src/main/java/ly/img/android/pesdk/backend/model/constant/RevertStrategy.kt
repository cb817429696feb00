package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is saved and brought back when its state is reverted.
 *
 * @see ly.img.android.pesdk.backend.model.state.manager.Settings.RevertibleField
 */
enum class RevertStrategy {
  /**
   * The value is not saved and not reverted.
   */
  NONE,

  /**
   * The value itself is saved, for primitives and immutable values.
   */
  PRIMITIVE,

  /**
   * A parcel copy of the value is saved, and a fresh copy is put back.
   */
  CLONE_REVERT,

  /**
   * The value is a [ly.img.android.pesdk.backend.model.state.manager.Revertible] and saves and reverts itself.
   */
  REVERTIBLE_INTERFACE,

  /**
   * The value is a list of layer settings; each one reverts its own state.
   */
  SETTINGS_LIST_REVERT
}
