package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLYProduct;
import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

/**
 * This is the base {@link Activity} of the editor
 */
@SuppressWarnings({"WeakerAccess"})
public class ImgLyActivity extends Activity implements ImgLyContext {
    /**
     * The size of the http cache used by ui
     */
    public static int cacheSizeInMB = 12;

    // Next request code for getActivityResult. It is only touched on the main thread, which avoids
    // races between concurrent callers.
    private int nextActivityResultId = 0;
    // Pending result callbacks keyed by request code; each entry is removed when its result
    // arrives.
    private final HashMap<Integer, OnActivityResult> activityResultHashMap = new HashMap<>();

    private LayoutInflater defaultStyleInflater;
    private AsyncLayoutInflater defaultStyleAsyncInflater;
    private ImgLyContextThemeWrapper defaultStyleContext;
    private ImgLyIntent imgLyIntent = null;
    private EditorPreview previewView;
    private StateHandler stateHandler = null;

    /**
     * Guards the creation of the {@link StateHandler}
     */
    private Lock stateHandlerLock = new ReentrantLock(true);

    /**
     * The broadcast action after the editor should return the result
     */
    protected String resultBroadcastAction = null;
    /**
     * The broadcast permission after the editor should return the result
     */
    protected String resultBroadcastPermission = null;

    /**
     * Helper method to get the inflater from a {@link Context}
     *
     * @param context The {@link Context} of the Inflater you want to get
     * @param theme   style of the {@link ImgLyContextThemeWrapper}
     * @return The inflater from the context
     */
    public static LayoutInflater getStyledInflater(Context context, int theme) {
        // Only editor contexts (the activity or its theme wrappers) can supply styled inflaters;
        // any other context is rejected.
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(theme);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }


    /**
     * Helper method to get the inflater from a {@link Context}
     *
     * @param context The {@link Context} of the Inflater you want to get
     * @return The inflater from the context
     */
    public static LayoutInflater getInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getInflater();
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * Helper method to get the async inflater from a {@link Context}
     *
     * @param context The {@link Context} of the Inflater you want to get
     * @return The inflater from the context
     */
    public static AsyncLayoutInflater getAsyncInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getAsyncInflater();
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * Helper method to create an styled inflater from a {@link Context}
     *
     * @param context The {@link Context} of the Inflater you want to get
     * @return The new inflater from the context
     */
    public static LayoutInflater createStyledInflater(Context context, int theme) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(theme);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * Helper method to create an styled context from a {@link Context}
     *
     * @param context The {@link Context} of the context you want to get
     * @param themeID style of the {@link ImgLyContextThemeWrapper}
     * @return The new context
     */
    public static ImgLyContextThemeWrapper createStyledContext(Context context, int themeID) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledContext(themeID);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * Helper method to create an styled context from a {@link Context} with the default style
     *
     * @param context The {@link Context} of the context you want to get
     * @return The new context
     */
    public static ImgLyContextThemeWrapper getStyledContext(Context context) {
        if (context instanceof ImgLyContext) {
            // Theme 0 selects the default style context instead of creating a new wrapper.
            return ((ImgLyContext) context).createStyledContext(0);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    @Override
    public LayoutInflater getInflater() {
        return defaultStyleInflater;
    }

    @Override
    public AsyncLayoutInflater getAsyncInflater() {
        return defaultStyleAsyncInflater;
    }

    @Override
    public LayoutInflater createStyledInflater(int theme) {
        // 0 means no explicit theme, so the cached default inflater is shared instead of building
        // a wrapper.
        if (theme == 0) {
            return defaultStyleInflater;
        }
        return LayoutInflater.from(new ImgLyContextThemeWrapper(this, theme));
    }

    @Override
    public ImgLyContextThemeWrapper createStyledContext(int themeID) {
        // As with inflaters, 0 returns the shared default context.
        if (themeID == 0) {
            return defaultStyleContext;
        }
        return new ImgLyContextThemeWrapper(this, themeID);
    }

    @Override
    public void setTheme(int resId) {
        // The default inflaters and context are rebuilt with the new theme, so views inflated
        // later pick it up. The theme is also handed to ImageSource so images it loads resolve
        // against the same theme.
        super.setTheme(resId);

        defaultStyleInflater = LayoutInflater.from(new ImgLyContextThemeWrapper(this, resId));
        defaultStyleAsyncInflater = new AsyncLayoutInflater(new ImgLyContextThemeWrapper(this, resId));
        defaultStyleContext = new ImgLyContextThemeWrapper(this, resId);

        ImageSource.setTheme(resId);
    }

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The HTTP cache is installed before anything can trigger network loads.
        installCache();
        // The defaults use the activity itself until setTheme replaces them with themed wrappers.
        defaultStyleInflater = LayoutInflater.from(this);
        defaultStyleAsyncInflater = new AsyncLayoutInflater(this);
        defaultStyleContext = new ImgLyContextThemeWrapper(this, 0);
        // The result broadcast settings are read once from the intent; either may be null if the
        // intent sets none.
        resultBroadcastAction = getImgLyIntent().getBroadcastName();
        resultBroadcastPermission = getImgLyIntent().getBroadcastPermissionName();
    }

    public EditorPreview getEditorPreview() {
        // Found once by walking the window's view tree, then cached; it stays null and is searched
        // again if no preview exists yet.
        if (previewView == null) {
            previewView = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
        }
        return previewView;
    }

    // Depth-first search that returns the first EditorPreview in child order, or null if there is
    // none.
    public EditorPreview findEditorPreview(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof EditorPreview) {
                return (EditorPreview) view;
            } else if (view instanceof ViewGroup) {
                EditorPreview editorPreview = findEditorPreview((ViewGroup) view);
                if (editorPreview != null) {
                    return editorPreview;
                }
            }
        }
        return null;
    }

    /**
     * Register a HTTP cache
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions"})
    protected void installCache() {
        try {
            // External cache is preferred. If it is unavailable (null or missing), internal cache
            // is used, and responses go into an "http" subfolder.
            File httpCacheDir = PESDK.getAppContext().getExternalCacheDir();
            if (httpCacheDir == null || !httpCacheDir.exists()) {
                httpCacheDir = PESDK.getAppContext().getCacheDir();
            }
            httpCacheDir = new File(httpCacheDir, "http");
            // The size is given in bytes. With the default of 12 MB this is 12 * 1024 * 1024 =
            // 12,582,912.
            HttpResponseCache.install(httpCacheDir, cacheSizeInMB * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Flush the installed HTTP cache
     */
    protected void removeCache() {
        // Flushes pending cache writes to disk. The cache stays installed.
        final HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EditorPreview previewView = getEditorPreview();
        if (previewView != null) {
            // The preview is paused together with the activity; onResume below mirrors this.
            previewView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The GL render resources are released when the activity is no longer visible and acquired
        // again in onResume.
        ThreadUtils.safeReleaseGlRender();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditorPreview previewView = getEditorPreview();
        if (previewView != null) {
            previewView.onResume();
        }
        ThreadUtils.acquireGlRender();
    }

    @Override
    protected void onDestroy() {
        // Full teardown happens only when the activity is really finishing. A destroy for a
        // configuration change keeps the state handler and inflaters.
        if (isFinishing()) {
            EditorPreview previewView = getEditorPreview();
            if (previewView != null) {
                previewView.onShutdown();
            }
            removeCache();
            ThreadUtils.safeReleaseGlRender();
            // Callbacks still waiting for a result are dropped, so they never run after the
            // activity is finished.
            activityResultHashMap.clear();

            imgLyIntent = null;
            stateHandler = null;
            defaultStyleContext = null;
            defaultStyleInflater = null;
            defaultStyleAsyncInflater = null;
        }
        super.onDestroy();
    }

    @Override
    @Deprecated
    public Intent getIntent() {
        // Marked deprecated to point callers to getImgLyIntent, which wraps the same intent.
        return super.getIntent();
    }

    /**
     * Gets the Immutable ImgLy Intent
     *
     * @return The Intent used to start setting up the editor
     */
    @Override
    public ImgLyIntent getImgLyIntent() {
        if (imgLyIntent != null) {
            return imgLyIntent;
        }
        // Created lazily from the raw intent on first use and then cached.
        return imgLyIntent = ImgLyIntent.create(super.getIntent());
    }

    /**
     * Read the {@link StateHandler}
     *
     * @return True if the {@link StateHandler} was created new
     */
    public boolean readStateHandler() {
        // Returns true only for the call that actually created the handler; later calls return
        // false.
        final boolean notAlreadyLoaded;

        // The fair lock ensures that only one thread creates the handler when several call this at
        // once.
        stateHandlerLock.lock();

        if (stateHandler == null) {
            IMGLYProduct product = getProduct();
            SettingsList settingsList = getImgLyIntent().internal_getSettingsList();
            // Subclasses that return a product from getProduct get a product-specific handler; the
            // base class returns null.
            if (product == null) {
                stateHandler = new StateHandler(this, settingsList);
            } else {
                stateHandler = new StateHandler(this, product, settingsList);
            }
            notAlreadyLoaded = true;
        } else {
            notAlreadyLoaded = false;
        }

        stateHandlerLock.unlock();


        return notAlreadyLoaded;
    }

    protected IMGLYProduct getProduct() {
        return null;
    }

    /**
     * Gets the {@link StateHandler} used in the editor
     *
     * @return The {@link StateHandler} used in the editor
     */
    @Override
    public StateHandler getStateHandler() {
        // The unlocked null check skips locking once the handler exists; readStateHandler checks
        // again under the lock.
        if (stateHandler == null) {
            readStateHandler();
        }
        return stateHandler;
    }

    @Override
    protected void onRestoreInstanceState(@NotNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Gets the current {@link AssetConfig} used in the editor
     *
     * @return The current {@link AssetConfig} used in the editor
     */
    @Override
    public AssetConfig getConfig() {
        return getStateHandler().getStateModel(AssetConfig.class);
    }

    /**
     * Gets the activity that is behind the context
     *
     * @return The current {@link Activity}
     */
    @Override
    public ImgLyActivity getActivity() {
        return this;
    }

    /**
     * Find view by id
     */
    public <ViewClass extends View> ViewClass findView(int id) {
        return findViewById(id);
    }

    /**
     * Interface definition for a callback to be invoked when startActivityForResult is done.
     */
    public interface OnActivityResult {
        /**
         * Called when a activity result comes.
         *
         * @param resultCode The result code returned by the started activity.
         * @param data       The Intent returned by the started activity.
         */
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * Can start an activity for a result directly from a background thread.
     * The callback runs on a worker thread.
     *
     * @param intent   activity intent to be started
     * @param callback the callback that will be executed
     */
    @AnyThread
    public void getActivityResult(final Intent intent, final OnActivityResult callback) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                // Each call gets a new request code, so several pending requests can each keep
                // their own callback.
                int id = nextActivityResultId++;
                activityResultHashMap.put(id, callback);
                // Runs on the main thread because startActivityForResult and the map are used
                // there; the callback itself later runs on a worker.
                startActivityForResult(intent, id);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // remove() makes each callback run at most once. Codes this activity did not register find
        // nothing and are logged.
        final OnActivityResult onActivityResultCallback = activityResultHashMap.remove(requestCode);
        if (onActivityResultCallback != null) {
            // The callback runs as a sequenced worker task, not on the main thread.
            ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("onActivityResult") {
                @Override
                public void run() {
                    onActivityResultCallback.onActivityResult(resultCode, data);
                }
            });
        } else {
            Log.e("IMGLY", "OnActivityResult callback is null");
        }
    }

    /**
     * A {@link ContextThemeWrapper} that holds its activity only weakly
     */
    public static class ImgLyContextThemeWrapper extends ContextThemeWrapper implements ImgLyContext {

        /**
         * Holding the activity weakly keeps wrappers from keeping a finished activity in memory.
         * Every delegate below assumes the activity is still alive.
         */
        private final WeakReference<ImgLyActivity> context;

        public ImgLyContextThemeWrapper(ImgLyActivity base, int themeResId) {
            super(base, themeResId);
            this.context = new WeakReference<>(base);
        }

        @Override
        public ImgLyIntent getImgLyIntent() {
            return context.get().getImgLyIntent();
        }

        @Override
        public StateHandler getStateHandler() {
            return context.get().getStateHandler();
        }

        @Override
        public AssetConfig getConfig() {
            return context.get().getConfig();
        }

        @Override
        public ImgLyActivity getActivity() {
            return context.get();
        }

        @Override
        public LayoutInflater getInflater() {
            // Returns the activity's current defaults, so a later setTheme call is seen through
            // existing wrappers.
            return context.get().defaultStyleInflater;
        }

        @Override
        public AsyncLayoutInflater getAsyncInflater() {
            return context.get().defaultStyleAsyncInflater;
        }

        @Override
        public LayoutInflater createStyledInflater(int theme) {
            return context.get().createStyledInflater(theme);
        }

        @Override
        public ImgLyContextThemeWrapper createStyledContext(int themeID) {
            return context.get().createStyledContext(themeID);
        }
    }
}
