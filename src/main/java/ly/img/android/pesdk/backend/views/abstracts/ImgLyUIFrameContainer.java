/*
 * Base FrameLayout for editor UI that resolves the editor's StateHandler in its constructor, reads
 * the display density and the EditorShowState model, and links subclass hooks to the window
 * lifecycle. On attach the subclass hook runs before the view registers for settings events. On
 * detach the view unregisters before its hook runs, so neither hook runs while the view is
 * registered.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;

public abstract class ImgLyUIFrameContainer extends FrameLayout implements StateHandlerContext {
    /**
     * Holds 1.0 only until the constructor replaces it with the real display density.
     */
    protected float uiDensity = 1.0f;
    private StateHandler stateHandler;
    protected EditorShowState showState;

    public ImgLyUIFrameContainer(Context context) {
        this(context, null, 0);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must come before the showState lookup, which dereferences the handler.
        stateHandler = getStateHandler();
        // Density is pixels per dp, so a value of 2.0 means 1 dp spans 2 px.
        uiDensity = getResources().getDisplayMetrics().density;
        showState = stateHandler.getStateModel(EditorShowState.class);
    }

    @Override
    public StateHandler getStateHandler() {
        // The handler is cached after the first lookup. In the layout editor there is no editor
        // context, so a standalone handler is built instead; outside it a failed lookup throws, as
        // the view cannot work without the editor's handler.
        if (stateHandler == null) {
            if (isInEditMode()) {
                stateHandler = new StateHandler(getContext());
            } else {
                try {
                    stateHandler = StateHandler.findInViewContext(getContext());
                } catch (StateHandler.StateHandlerNotFoundException e) {
                    throw new RuntimeException("This view need an ImgLyActivity", e);
                }
            }
        }
        return stateHandler;
    }

    @CallSuper
    protected void onAttachedToUI(StateHandler stateHandler) {
    }

    @CallSuper
    protected void onDetachedFromUI(StateHandler stateHandler) {
    }

    @CallSuper
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttachedToUI(stateHandler);
        stateHandler.registerSettingsEventListener(this);
    }

    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stateHandler.unregisterSettingsEventListener(this);
        onDetachedFromUI(stateHandler);
    }
}
