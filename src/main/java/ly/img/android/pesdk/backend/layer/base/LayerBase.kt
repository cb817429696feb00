package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.annotation.MainThread

import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

/**
 * Base layer for default implementation of a 'Drawback Interface' see [UIOverlayDrawer]
 *
 */
abstract class LayerBase @Keep constructor(
        stateHandler: StateHandler
) : UIOverlayDrawer, LayerI, StateHandlerBindable {
    /**
     * Lazy, so the show state is resolved from the state handler on first use rather than during
     * construction.
     */
    protected val showState: EditorShowState by stateHandlerResolve<EditorShowState>()
    @get:AnyThread
    override var stateHandler = stateHandler
    protected var willDrawUi: Boolean = false
        /**
         * Before attachment only the field is stored; onAttachedToUI applies the stored value
         * later, so the show state registration always matches the current value.
         */
        protected set(value) {
            field = value
            if (!isAttached) {
                return
            }
            if (value) {
                showState.enableUiDrawback(this)
            } else {
                showState.disableUiDrawback(this)
            }
        }
    @JvmField
    protected var isAttached: Boolean = false
    @JvmField
    protected var uiDensity: Float = 0f
    @JvmField
    protected var isEnabled: Boolean = false

    init {
        // Captured once at construction, so later density changes are not picked up.
        uiDensity = PESDK.getAppResource().displayMetrics.density
    }

    /**
     * Called when the layer gets activated.
     */
    @CallSuper
    @MainThread
    override fun onActivated() {
        isEnabled = true
    }

    /**
     * Called when the layer gets deactivated.
     */
    @CallSuper
    @MainThread
    override fun onDeactivated() {
        isEnabled = false
    }


    /**
     * This will invalidate the UI and trigger a redraw
     */
    @AnyThread
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }

    /**
     * This is the draw function for the UI overlay.
     *
     * It is only called while [willDrawUi] is set.
     *
     * @param canvas The canvas to draw on
     */
    override fun onDrawUI(canvas: Canvas) {

    }


    /**
     * Override this function
     */
    @Keep
    @CallSuper
    protected open fun onAttachedToUI(stateHandler: StateHandler) {
        // Syncs the show state registration with any willDrawUi value set while the layer was
        // detached.
        if (willDrawUi) {
            showState.enableUiDrawback(this)
        } else {
            showState.disableUiDrawback(this)
        }
    }

    /**
     * Override this function
     */
    @Keep
    @CallSuper
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {
        showState.disableUiDrawback(this)
    }

    /**
     * Attaches this layer to the UI and registers it for settings events.
     *
     * @return true if the layer was not attached before
     */
    @CallSuper
    override fun onAttached(): Boolean {
        // Guarded so that repeated attach calls do not register the listener twice; the flag is
        // set before onAttachedToUI so that willDrawUi changes made inside it take effect at once.
        if (!isAttached) {
            isAttached = true
            onAttachedToUI(stateHandler)
            stateHandler.registerSettingsEventListener(this)

            return true
        }
        return false
    }

    /**
     * Detaches this layer from the UI and unregisters it from settings events.
     *
     * @return true if the layer was attached before
     */
    @CallSuper
    override fun onDetached(): Boolean {
        if (isAttached) {
            isAttached = false
            // Unregistering here mirrors the registration order of onAttached in reverse.
            stateHandler.unregisterSettingsEventListener(this)
            onDetachedFromUI(stateHandler)
            return true
        }
        return false
    }

    override fun onSizeChanged(worldWidth: Int, worldHeight: Int) {

    }


}
