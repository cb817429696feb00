package ly.img.android

/**
 * Features that a licence unlocks.
 */
enum class Feature {
  /**
   * The only feature here; IMGLYProduct.hasFeature answers false for it.
   */
  TRIM
}
