package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.util.Log

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread

import kotlin.reflect.KProperty

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.RequestI
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * Base class for every kind of rox operation.
 *
 * @see RoxPipeline
 * @see RoxOperation.render
 * @see RoxOperation.doOperation
 */
abstract class RoxOperation protected constructor() : GlObject(), StateHandlerBindable {
  private val sourceTextureId = -1

  /**
   * Simple abstraction for this data dependency injection things
   */
  protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {
    /**
     * Holds the UNINITIALIZED_VALUE marker until init() runs during the first render.
     */
    private var _value: Any? = UNINITIALIZED_VALUE
    fun getValue(): T {

      // The cast is unchecked because T is erased, so reading before init() does not fail here.
      @Suppress("UNCHECKED_CAST")
      return _value as T
    }

    override fun toString(): String {
      return getValue().toString()
    }

    fun init() {
      _value = initializer()
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return getValue()
    }

    init {
      // Each instance registers itself on construction, so render runs every initializer once
      // before setup().
      setupBlocks.add(this)
    }
  }

  /* Input */
  protected val uiDensity: Float

  /* Statehandle Pool */
  override lateinit var stateHandler: StateHandler

  /* Cache and Dirty flag */
  @get:JvmName("getOwnCanCache") @set:JvmName("setOwnCanCache")
  protected var canCache = true
  protected var isDirty = true

  /**
   * The RoxOperation will be initialized lazily. So on the first [render] call the setup blocks
   * and the [setup] method will be called one time.
   *
   * @see setup
   * @see render
   */
  protected var needSetup = true
    private set

  /**
   * [Callback] for dirty flags from the operation
   */
  private var callback: Callback? = null

  /**
   * Keep the reference to the previews operation. The first operation in chain have a
   * `null` reference.
   */
  private var prevOperation: RoxOperation? = null
  private var prevExportOperation: RoxOperation? = null

  /**
   * Cache of the last render result.
   *
   * @see RequestResult
   * @see RoxOperation.render
   * @see RoxOperation.canCache
   */
  protected var cache = RequestResult.obtain()
  protected var cachedRequest = Request.obtain()

  /**
   * Flag whether the pipeline is rendered headless.
   */
  var isHeadlessRendered = false

  /**
   * Keep the reference to the next operation.
   * The last operation in chain have a `null` reference.
   *
   * @see RoxOperation.prevOperation
   */

  var nextOperation: RoxOperation? = null
    set(nextOperation) {
      // Also links the new next back to this one, so requests can walk the chain upstream.
      nextOperation?.prevOperation = this

      field = nextOperation
    }

  /**
   * Keep the reference to the next export operation.
   * The last operation in chain have a `null` reference.
   *
   * @see RoxOperation.prevExportOperation
   */
  var nextExportOperation: RoxOperation? = null
    set(nextExportOperation) {
      nextExportOperation?.prevExportOperation = this

      field = nextExportOperation
    }

  init {
    // Density is read once at construction, so later changes to the display metrics are not picked
    // up.
    uiDensity = PESDK.getAppResource().displayMetrics.density
  }

  @CallSuper
  override fun onRelease() {
    // After release the GL resources are gone, so the next render reruns the setup blocks and
    // setup() and bypasses the cache.
    needSetup = true
    isDirty = true
  }

  fun setCallback(callback: Callback) {
    this.callback = callback
  }

  //region Get/Is Methods

  /**
   * @see RoxOperation.canCache
   * @see RoxOperation.cache
   */

  protected fun getCanCache(): Boolean {
    // Caching needs the whole upstream chain to allow it. The first operation has no
    // prevOperation, so only its own flag counts.
    return canCache && prevOperation?.getCanCache() != false
  }

  protected fun setCanCache(canCacheOfKids: Boolean) {
    canCache = canCacheOfKids
  }

  protected fun hasPrevOperation(isExport: Boolean): Boolean {
    // && binds tighter than ||, so each branch checks only the chain matching isExport.
    return !isExport && prevOperation != null || isExport && prevExportOperation != null
  }

  /**
   * Here you have to setup resources like shaders, compile programs, etc.
   * This method was called on the first [render] call.
   */

  protected abstract fun setup()

  /**
   * Any Operation should override this method to define how the Operation is done.
   * You should only put in here the operations. Please don't do any Setups here.
   *
   * @param requested The request may hold multiple properties for the resulting frame.
   * @param result multiple properties for the resulting frame.
   * @see RoxOperation.render
   */

  protected abstract fun doOperation(requested: Requested, result: ResultI)

  /**
   * This method will trigger a dirty check.
   * @see RoxOperation.render
   */
  @AnyThread
  open fun flagAsDirty() {
    isDirty = true
    // The callback runs on whatever thread calls this method.
    callback?.onDirtyFlag(this)
  }

  /**
   * Retrieve the estimated memory consumption factor of this operation
   */
  protected abstract val estimatedMemoryConsumptionFactor: Float

  /**
   * Get the last Operation from this hook.
   *
   * @see RoxOperation.render
   */

  fun last(): RoxOperation {
    var op = this
    while (true) op = op.nextOperation ?: break
    return op
  }

  /**
   * Get the last export Operation from this hook.
   *
   * @see RoxOperation.render
   */

  fun lastAtExport(): RoxOperation {
    var op = this
    while (true) op = op.nextExportOperation ?: break
    return op
  }

  /**
   * Get the expected memory usage of the current pipeline
   */

  protected fun getNecessaryMemory(): Float {
    var op: RoxOperation? = this
    var maxFactor = 0f
    while (true) {
      op ?: break
      // Memory need is the largest factor on the path to the first operation, not the sum. For
      // factors 1, 2.5 and 1.5 the result is 2.5.
      maxFactor = Math.max(maxFactor, op.estimatedMemoryConsumptionFactor)
      op = op.prevOperation
    }
    return maxFactor
  }

  /**
   * Every source provider should override this and provide the request result.
   */

  protected open fun requestSourceAnswer(requestI: RequestI): SourceResultI {
    val requested = requestI.asRequested()

    // Preview requests pull from the preview chain and all others from the export chain.
    val prevOperation = if (requested.isPreviewMode) prevOperation else prevExportOperation
    val preRenderedImageSourceResult = prevOperation?.render(requested)?.asSourceResult()

    if (preRenderedImageSourceResult != null) return preRenderedImageSourceResult

    Log.e("Error", "Missing previous operation for \"" + javaClass.simpleName + "\", please specify a start operation e.g. a loader or a content generator")

    return this.prevOperation!!.render(requested).asSourceResult()

  }


  /**
   * Every source provider should override this and provide the request result as [GlTexture].
   */

  @WorkerThread
  open fun requestSourceAsTexture(requestI: RequestI): GlTexture {
    val sourceRequestedAnswer: SourceResultI = requestSourceAnswer(requestI)
    val glTexture = sourceRequestedAnswer.asGlTexture()
    // The answer is recycled as soon as the texture has been taken from it.
    sourceRequestedAnswer.recycle()
    return glTexture
  }


  /**
   * Every source provider should override this and provide the request result as [GlTexture].
   */

  @WorkerThread
  open fun requestSourceAsTextureOrNull(requestI: RequestI): GlTexture? {
    val sourceRequestedAnswer: SourceResultI = requestSourceAnswer(requestI)
    // An answer of type None yields null instead of a texture.
    val glTexture = if (sourceRequestedAnswer.nativeType != SourceResultI.Type.None)
      sourceRequestedAnswer.asGlTexture() else null
    sourceRequestedAnswer.recycle()
    return glTexture
  }

  /**
   * Every source provider should override this and provide the request result as [GlTexture].
   */

  @WorkerThread
  open fun requestSourceAsTextureIfDone(requestI: RequestI): GlTexture? {
    val sourceRequestedAnswer: SourceResultI = requestSourceAnswer(requestI)
    val glTexture =
      if (sourceRequestedAnswer.isComplete) sourceRequestedAnswer.asGlTexture() else null
    sourceRequestedAnswer.recycle()
    return glTexture
  }

  /**
   * This returns you the Texture from the previews chain part according to [dependOn]  request.
   * This can be useful if you need the answer e.g. the loaded Image Texture or the Font Texture etc.
   * But don't use this to get a Filter result!
   *
   * @param dependOn This is used for the new generatedRequest
   */

  protected fun sourceTextureAsRequestedOrNull(dependOn: Requested): GlTexture? {
    // The argument is the negated preview flag, because hasPrevOperation expects isExport. With no
    // previous operation in that chain, null is returned and no request is made.
    return if (hasPrevOperation(!dependOn.isPreviewMode)) {
      val generateSourceRequest: Request = Request.generateSourceRequest(dependOn)
      val sourceRequestedAsTextureOrNull: GlTexture? =
        requestSourceAsTextureOrNull(generateSourceRequest)
      generateSourceRequest.recycle()
      sourceRequestedAsTextureOrNull
    } else {
      null
    }
  }

  /**
   * This returns you the Texture from the previews chain part according to [dependOn]  request.
   * This can be useful if you need the answer e.g. the loaded Image Texture or the Font Texture etc.
   * But don't use this to get a Filter result!
   *
   * @param dependOn This is used for the new generatedRequest
   */

  @WorkerThread
  fun sourceTextureAsRequested(dependOn: Requested): GlTexture {
    val generateSourceRequest: Request = Request.generateSourceRequest(dependOn)
    val sourceRequestedAsTexture: GlTexture =
      requestSourceAsTexture(generateSourceRequest)
    generateSourceRequest.recycle()
    return sourceRequestedAsTexture
  }

  /**
   * This returns you the Texture from the previews chain part.
   * This can be useful if you need the answer e.g. the loaded Image Texture or the Font Texture etc.
   * But don't use this to get a Filter result!
   * @param dependOn This is used for the new generatedRequest
   * @param block Configures the generated source request
   */

  @WorkerThread
  fun requestSourceAsTexture(
    dependOn: Requested,
    block: (requested: RequestI) -> Unit
  ): GlTexture {
    val generateSourceRequest: Request = Request.generateSourceRequest(dependOn)
    // The block runs before the request is sent, so it can adjust the generated source request.
    block(generateSourceRequest)
    val sourceRequestedAsTexture: GlTexture =
      requestSourceAsTexture(generateSourceRequest)
    generateSourceRequest.recycle()
    return sourceRequestedAsTexture
  }

  /**
   * Every source provider should override this and provide the request result as [Bitmap].
   */

  @WorkerThread
  open fun requestSourceAsBitmap(requestI: RequestI): Bitmap {
    val sourceRequestedAnswer: SourceResultI = requestSourceAnswer(requestI)

    val asBitmap: Bitmap = sourceRequestedAnswer.asBitmap()
    sourceRequestedAnswer.recycle()
    return asBitmap
  }
  //endregion

  /**
   * This is the main access point to use this RoxOperation and it's RoxOperation.doOperation.
   *
   * @param requested The request may hold multiple properties for the resulting frame.
   * @return The [ResultI] of this operation.
   * @see RoxOperation.doOperation
   */

  protected open fun render(requested: Requested): ResultI {
    if (needSetup) {
      // The flag is cleared before the blocks and setup() run, so a setup that throws is not
      // retried on the next render.
      needSetup = false
      for (setupBlock in setupBlocks) {
        setupBlock.init()
      }
      setup()
    }

    val result = RequestResult.obtain()
    if (isDirtyFor(requested)) {
      // The flag is cleared before doOperation, so a flagAsDirty call made during the operation
      // stays set and forces another pass. An export pass leaves it set, because it may render into
      // the textures that the cached preview result points to.
      isDirty = !requested.isPreviewMode
      doOperation(requested, result)

      // Only preview results are cached. Export requests are always re-rendered, because
      // isDirtyFor treats every non-preview request as dirty.
      if (getCanCache() && requested.isPreviewMode) {
        cache.set(result)
        cachedRequest.set(requested)
      }
    } else {
      // The cache is copied into a fresh result so the caller can recycle what it receives without
      // emptying the cache.
      result.set(cache)
    }
    return result
  }

  protected open fun isDirtyFor(requested: Requested): Boolean {
    // Dirtiness propagates down the chain: a dirty upstream operation makes this one dirty as
    // well.
    return !getCanCache()
        || isDirty
        || !requested.isPreviewMode
        || cache.isEmpty()
        || cachedRequest != requested
        || prevOperation?.isDirtyFor(requested) == true
  }

  /**
   * Just the render method to trigger the export or the preview pipeline.
   * Here you don't need any parameter!
   *
   * @param isPreview true to start the PreviewPipeline else false to start ExportPipeline
   * @see RoxOperation.render
   */

  fun render(isPreview: Boolean) {
    // Rendering always starts at the last operation of the chosen chain. That operation pulls its
    // input upstream through requestSourceAnswer.
    val hasNextOperation: Boolean = if (isPreview) nextOperation != null else nextExportOperation != null
    if (hasNextOperation) {
      if (isPreview) {
        last().render(true)
      } else {
        lastAtExport().render(false)
      }
    } else {
      val request = Request.obtain()
      request.setIsPreviewMode(isPreview)
      // The result is only needed for its side effects, so it is recycled together with the
      // request.
      render(request).recycle()
      request.recycle()
    }
  }

  override fun toString(): String {
    return "RoxOperation{" +
        "id=" + javaClass.name +
        '}'
  }

  fun interface Callback {
    fun onDirtyFlag(operation: RoxOperation)
  }

  /** @suppress */
  override fun bindStateHandler(stateHandler: StateHandler) {
    super.bindStateHandler(stateHandler)
  }

  object UNINITIALIZED_VALUE

  /**
   * The list must exist before any SetupInit is constructed. Subclass properties are initialized
   * after this base constructor finishes, so delegates declared there are registered safely.
   */
  private val setupBlocks: MutableList<SetupInit<*>> = mutableListOf()
}
