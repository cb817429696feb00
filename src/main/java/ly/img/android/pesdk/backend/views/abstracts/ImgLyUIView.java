/*
 * Base View for editor UI that may draw an overlay through EditorShowState, where a willDrawUi
 * flag decides whether the view asks showState to enable or disable its UI drawing. The flag is
 * only pushed to showState while attached, which isAttached tracks; on attach the current flag is
 * applied, and on detach drawing is disabled. Settings-event registration follows the hook on
 * attach and precedes it on detach.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;
import ly.img.android.pesdk.backend.views.UIOverlayDrawer;

@SuppressWarnings("unused")
public abstract class ImgLyUIView extends View implements UIOverlayDrawer, StateHandlerContext {
    protected EditorShowState showState;
    protected boolean willDrawUi = false;
    protected boolean isAttached = false;
    protected float uiDensity;

    public ImgLyUIView(Context context) {
        this(context, null, 0);
    }

    public ImgLyUIView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stateHandler = getStateHandler();
        showState = stateHandler.getStateModel(EditorShowState.class);
        uiDensity = getResources().getDisplayMetrics().density;
    }

    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
        // While detached only the flag is stored, and onAttachedToUI applies it on the next
        // attach.
        if (isAttached) {
            if (willDrawUi) {
                showState.enableUiDrawback(this);
            } else {
                showState.disableUiDrawback(this);
            }
        }
    }

    /**
     * Calls {@link EditorShowState#triggerUiOverlayRedraw()}.
     */
    @AnyThread
    public void postInvalidateUi() {
        showState.triggerUiOverlayRedraw();
    }

    /**
     * Declared after the constructor, but its null initializer still runs before the constructor
     * body looks it up.
     */
    private StateHandler stateHandler = null;

    @Override
    @AnyThread
    public final StateHandler getStateHandler() {
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler(getContext());
                } else {
                    stateHandler = StateHandler.findInViewContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                // A failed lookup is only printed, leaving the handler null.
                e.printStackTrace();
            }
        }
        return stateHandler;
    }

    @CallSuper
    @Override
    public void onDrawUI(Canvas canvas) {
    }

    @CallSuper
    protected void onAttachedToUI(StateHandler stateHandler) {
        if (willDrawUi) {
            showState.enableUiDrawback(this);
        } else {
            showState.disableUiDrawback(this);
        }
    }

    @CallSuper
    protected void onDetachedFromUI(StateHandler stateHandler) {
        // Disabled regardless of willDrawUi; the flag is kept for the next attach.
        showState.disableUiDrawback(this);
    }

    @CallSuper
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before the hook so a setWillDrawUi call from a subclass hook reaches showState
        // directly.
        isAttached = true;
        onAttachedToUI(stateHandler);
        stateHandler.registerSettingsEventListener(this);
    }

    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared before the hook so setWillDrawUi calls from it only store the flag.
        isAttached = false;
        stateHandler.unregisterSettingsEventListener(this);
        onDetachedFromUI(stateHandler);
    }
}
