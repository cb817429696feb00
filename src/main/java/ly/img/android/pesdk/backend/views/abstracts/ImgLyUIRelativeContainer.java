/*
 * Base RelativeLayout for editor UI that resolves and caches the editor's StateHandler in its
 * constructor and records the display density. Subclass hooks run before registering for settings
 * events on attach and after unregistering on detach, so neither runs while the view is
 * registered.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext;

public abstract class ImgLyUIRelativeContainer extends RelativeLayout implements StateHandlerContext {
    protected float uiDensity;
    /**
     * Its null initializer runs before the constructor body, so the lookup at construction starts
     * empty.
     */
    private StateHandler stateHandler = null;

    public ImgLyUIRelativeContainer(Context context) {
        this(context, null, 0);
    }

    public ImgLyUIRelativeContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIRelativeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A failed lookup outside the layout editor throws here, so the view cannot be built
        // without an editor context.
        stateHandler = getStateHandler();
        uiDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public StateHandler getStateHandler() {
        // Cached after the first call; in the layout editor a standalone handler is made from the
        // context.
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler(getContext());
                } else {
                    stateHandler = StateHandler.findInViewContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return stateHandler;
    }

    protected void onAttachedToUI(StateHandler stateHandler) {

    }

    protected void onDetachedFromUI(StateHandler stateHandler) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttachedToUI(stateHandler);
        stateHandler.registerSettingsEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stateHandler.unregisterSettingsEventListener(this);
        onDetachedFromUI(stateHandler);
    }
}
