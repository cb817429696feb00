package ly.img.android.pesdk.backend.model.state

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The state that holds information about the source image and handles some IO threads stuff.
 */
open class LoadState : ImglyState() {
  private val loadSettings: LoadSettings by stateHandlerResolve<LoadSettings>()
  private val saveSettings: SaveSettings by stateHandlerResolve<SaveSettings>()
  private val editorSaveState: EditorSaveState by stateHandlerResolve<EditorSaveState>()

  private var isSourceInfoLoading: Boolean = false

  /**
   * The source type from the given source
   */
  var sourceType: SourceType = SourceType.UNKNOWN

  /**
   * This is the image source, it holds all information about the input image.
   */
  private var rawImageSource: ImageSource? = null
  /**
   * Reads back null unless the product is PESDK, so a stored image source is hidden from a VESDK
   * editor.
   */
  var imageSource: ImageSource?
    get() = if (product == IMGLYProduct.PESDK) rawImageSource else null
    protected set(value) {
      rawImageSource = value
    }

  /**
   * This is the video source, it holds all information about the input video.
   */
  private var rawVideoSource: VideoSource? = null

  /**
   * This is the video source, it holds all information about the input video.
   */
  var videoSource: VideoSource?
    get() = if (product == IMGLYProduct.VESDK) rawVideoSource else null
    set(value) {
      rawVideoSource = value
    }

  @WorkerThread
  fun getSourceSize(): ImageSize {
    // The size falls back from image to video and ends at ImageSize.ZERO when neither source is
    // visible for the current product.
    return imageSource?.size
        ?: videoSource?.size
        ?: ImageSize.ZERO
  }

  /**
   * Loads the source info. This should be called when the EditorActivity is ready to also load and decode them.
   * This method starts a new Thread. For less overhead use [.loadSourceInfo].
   */
  @AnyThread
  open fun loadSourceInfo(editorShowState: EditorShowState) {
    // The flag stops a second load thread from starting while one is already running; only the
    // worker run clears it again.
    if (editorShowState.isReady && !isSourceInfoLoading) {
      isSourceInfoLoading = true
      // The replace-thread runnable is created and invoked right away, so this call returns before
      // the source is decoded.
      object : ThreadUtils.ReplaceThreadRunnable("ImageSourcePathLoad") {
        @WorkerThread
        override fun run() {
          this@LoadState.loadSourceInfo()
          // SOURCE_INFO is sent after the worker load has finished, so listeners see the final
          // sourceType.
          dispatchEvent(Event.SOURCE_INFO)
        }
      }()
    }
  }

  /**
   * Loads the source info and decodes them
   */
  @WorkerThread
  open fun loadSourceInfo() {
    val source = loadSettings.source
    if (source != null) {
      val imageCandidate = ImageSource.create(source)

      // An image is tried first, and a video candidate is only created when no image source is
      // visible.
      if (imageCandidate.isSupportedImage()) {
        imageSource = imageCandidate
        sourceType = SourceType.IMAGE
      }

      // This reads the product-filtered getter, so on VESDK it is null even after an image was
      // detected, and the video path still runs.
      if (imageSource == null) {
        val videoCandidate = VideoSource.create(source)

        if (videoCandidate.isSupportedVideoContainer()) {
          videoSource = videoCandidate
          sourceType = SourceType.VIDEO
        }
        // The video candidate is stored even when its container is unsupported; sourceType then
        // stays UNKNOWN and turns into BROKEN below.
        videoSource = videoCandidate
      }

      // The flag is cleared here and, with a null source, in the branch below, so a later source is loaded.
      isSourceInfoLoading = false

      if (sourceType == SourceType.UNKNOWN) {
        sourceType = SourceType.BROKEN
      }

      // IS_READY goes out before the broken or unsupported events, so listeners for those already
      // see a settled sourceType.
      dispatchEvent(Event.IS_READY)
      notifyIfSourceIsBrokenOrUnsupported()
    } else {
      // With no source, no IS_READY or broken event is sent from here, yet isSourceInfoReady
      // becomes true.
      isSourceInfoLoading = false
      sourceType = SourceType.BROKEN
    }

  }

  private fun notifyIfSourceIsBrokenOrUnsupported() {
    if (sourceType == SourceType.BROKEN) {
      dispatchEvent(Event.SOURCE_IS_BROKEN)
    }
    if (isSourceTypeUnsupported()) {
      dispatchEvent(Event.SOURCE_IS_UNSUPPORTED)
    }

  }

  private fun isSourceTypeUnsupported(): Boolean {
    // An image source counts as unsupported under VESDK and a video source under PESDK, and BROKEN
    // is unsupported for both.
    val canNotLoadImage =
        (product == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE)
    val canNotLoadVideo =
        (product == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO)

    return canNotLoadImage || canNotLoadVideo
  }

  /**
   * Checked whether the source Information is ready to use
   *
   * @return true if and only if the source Information is ready
   */
  open fun isSourceInfoReady(): Boolean {
    return sourceType != SourceType.UNKNOWN
  }

  /**
   * Checked whether the source is broken
   *
   * @return true if and only if the source is broken
   */
  open fun isSourceBroken(): Boolean {
    return sourceType == SourceType.BROKEN
  }

  /**
   * Defines the possible source types
   */
  enum class SourceType {
    UNKNOWN, BROKEN, IMAGE, VIDEO, MOTION_PHOTO
  }


  /**
   * List of event keys that regards [LoadState]
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "LoadState"
    /**
     * Dispatched if source info was loaded
     */
    const val SOURCE_INFO = "$CLASS.SOURCE_INFO"

    /**
     * Dispatched if source is broken
     */
    const val SOURCE_IS_BROKEN = "$CLASS.SOURCE_IS_BROKEN"

    /**
     * Dispatched when the [LoadState] is ready
     * @see isSourceInfoReady
     */
    const val IS_READY = "$CLASS.IS_READY"

    /**
     * Dispatched if source is not supported
     */
    const val SOURCE_IS_UNSUPPORTED = "$CLASS.SOURCE_IS_UNSUPPORTED"
  }
}
