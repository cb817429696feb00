package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Builds and drives the two chains of [RoxOperation]s: the preview chain and the export chain. An operation whose
 * class is in both chains is one instance, linked into each; each operation is bound to the [stateHandler],
 * registered for its events and reports its dirty flags here.
 *
 * @param isHeadless true if the chains render without a preview, see [RoxOperation.isHeadlessRendered]
 */
class RoxOperator @JvmOverloads constructor(
  private val stateHandler: StateHandler,
  private val isHeadless: Boolean = false
) : RoxOperation.Callback {

  /**
   * One instance per class. A class in both chains reuses its instance, which keeps separate
   * nextOperation and nextExportOperation links.
   */
  private val operations = LinkedHashMap<Class<out RoxOperation>, RoxOperation>()
  private var firstOperation: RoxOperation? = null
  private var firstExportOperation: RoxOperation? = null
  private var callback: Callback? = null

  /**
   * Sets the preview chain, in render order: the source first, the operation that draws to the screen last.
   */
  fun setOperations(vararg operationClasses: Class<out RoxOperation>) {
    // Calling this again relinks the chain. Operations that are no longer in it stay bound and
    // registered until release.
    firstOperation = link(operationClasses) { operation, next -> operation.nextOperation = next }
  }

  /**
   * Sets the export chain, in render order: the source first, the save operation last.
   */
  fun setExportOperations(vararg operationClasses: Class<out RoxOperation>) {
    firstExportOperation = link(operationClasses) { operation, next -> operation.nextExportOperation = next }
  }

  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  private inline fun link(
    operationClasses: Array<out Class<out RoxOperation>>,
    setNext: (operation: RoxOperation, next: RoxOperation) -> Unit
  ): RoxOperation? {
    val chain = operationClasses.map { obtainOperation(it) }
    // Example: [A, B, C] links A to B and B to C, and C's own link is left unchanged. An empty
    // array links nothing and returns null.
    for (i in 1 until chain.size) {
      setNext(chain[i - 1], chain[i])
    }
    return chain.firstOrNull()
  }

  private fun obtainOperation(operationClass: Class<out RoxOperation>): RoxOperation =
    operations.getOrPut(operationClass) {
      // Each operation class needs a declared no-argument constructor; otherwise newInstance
      // throws.
      operationClass.getDeclaredConstructor().newInstance().also {
        // The headless flag is set before binding and registering, so it already holds when the
        // first event reaches the operation.
        it.isHeadlessRendered = isHeadless
        it.bindStateHandler(stateHandler)
        it.setCallback(this)
        stateHandler.registerSettingsEventListener(it)
      }
    }

  /**
   * Renders the preview chain or the export chain; nothing happens while that chain is empty.
   */
  @WorkerThread
  fun render(isPreview: Boolean) {
    (if (isPreview) firstOperation else firstExportOperation)?.render(isPreview)
  }

  override fun onDirtyFlag(operation: RoxOperation) {
    // The operation that flagged is not passed on; any dirty flag from either chain asks for a new
    // render.
    callback?.onResultDirty()
  }

  /**
   * Unregisters the operations and frees their GL resources; call it on the GL thread.
   */
  @WorkerThread
  fun release() {
    // Each instance is released once, even one that is linked into both chains.
    for (operation in operations.values) {
      stateHandler.unregisterSettingsEventListener(operation)
      operation.releaseGlContext()
    }
    operations.clear()
    // With both heads cleared, render does nothing until the chains are set again.
    firstOperation = null
    firstExportOperation = null
  }

  fun interface Callback {
    /**
     * An operation of a chain changed: the chain must be rendered again.
     */
    fun onResultDirty()
  }
}
