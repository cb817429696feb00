/*
 * Runs a chain of GL operations on a texture, with each step's output feeding the next, and tells
 * one callback when any operation marks its result dirty. Operations enter through setGlOperation,
 * by class name or by class. add binds each one to the shared StateHandler, the stage size and
 * this operator. release frees each one's GL context and removes its listener registration before
 * clearing the set.
 */
package ly.img.android.pesdk.backend.operator.preview

import android.util.Log

import androidx.annotation.Size
import androidx.annotation.WorkerThread

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.CallSet

class GlOperator(
    val stateHandler: StateHandler, private val stageWidth: Int, private val stageHeight: Int
) : GlOperation.Callback {
    private var callback: Callback? = null
    private val operations: CallSet<GlOperation> = GlOperatorClosure()

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun release() {
        for (operation in operations) {
            operation.releaseGlContext()
            stateHandler.unregisterSettingsEventListener(operation)
        }
        operations.clear()
    }

    @WorkerThread
    fun render(inputTexture: GlTexture?, renderToScreen: Boolean): GlTexture? {
        var texture = inputTexture
        // With no operations, the input texture, which may be null, is returned unchanged; screen
        // operations also get the renderToScreen flag.
        for (operation in operations) {
            texture = if (operation is GlScreenOperation) {
                operation.render(texture, renderToScreen)
            } else {
                operation.render(texture)
            }
        }
        return texture
    }

    /**
     * Appends without releasing earlier operations. Unknown names are logged and skipped, failed
     * instantiations print a trace and are skipped, and a class that is not a GlOperation throws.
     */
    fun setGlOperation(@Size(min = 1) vararg glOperations: String?) {
        for (operationClassName in glOperations) {
            var operation: GlOperation? = null
            try {
                val operationClass = Class.forName(
                    operationClassName,
                    true,
                    GlOperation::class.java.classLoader
                )
                val potentialOperation = operationClass.newInstance()
                if (potentialOperation is GlOperation) {
                    operation = potentialOperation
                } else {
                    throw RuntimeException("GlOperation: \"$operationClassName\" do not extend ly.img.android.pesdk.backend.operator.preview")
                }
            } catch (e: ClassNotFoundException) {
                Log.i("PESDK", "Info: \"$operationClassName\" not found")
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            }
            operation?.let { add(it) }
        }
    }

    /**
     * Replaces all current operations. Earlier ones are released and unregistered as listeners
     * first.
     */
    fun setGlOperation(@Size(min = 1) vararg glOperations: Class<out GlOperation>) {
        release()
        for (operationClass in glOperations) {
            val operation: GlOperation
            try {
                operation = operationClass.newInstance()
            } catch (e: InstantiationException) {
                // Unlike the name-based overload, a failed instantiation aborts, and the
                // operations added so far stay in place.
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
            add(operation)
        }
    }

    private fun add(operation: GlOperation) {
        operation.bindStateHandler(stateHandler)
        operation.setSize(stageWidth, stageHeight)
        operation.setCallback(this)
        // This registration is undone in release, which walks the same set.
        stateHandler.registerSettingsEventListener(operation)
        operations.add(operation)
    }

    /**
     * Forwards the event without naming the operation; nothing happens while no callback is set.
     */
    override fun onDirtyFlag(operation: GlOperation) {
        callback?.onResultDirty()
    }

    interface Callback {
        fun onResultDirty()
    }
}
