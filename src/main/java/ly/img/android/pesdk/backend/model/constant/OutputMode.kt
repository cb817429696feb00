package ly.img.android.pesdk.backend.model.constant

/**
 * Whether an export gives a result.
 */
enum class OutputMode {
  /**
   * The result is exported even if nothing was changed.
   */
  EXPORT_ALWAYS
}
