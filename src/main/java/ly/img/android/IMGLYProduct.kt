package ly.img.android

/**
 * The editor products. This build has no licence, so every product answers as unlicensed: it shows the
 * watermark and the branding, and has none of the licensed features.
 */
enum class IMGLYProduct {
  PESDK,
  VESDK;

  /**
   * Every product gives the same answers; no licence is checked here.
   */
  fun hasWatermark() = true

  fun hasBranding() = true

  fun hasFeature(feature: Feature) = false
}
