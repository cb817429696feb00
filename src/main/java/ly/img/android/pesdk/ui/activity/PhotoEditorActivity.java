package ly.img.android.pesdk.ui.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import kotlin.Unit;

import ly.img.android.IMGLYProduct;
import ly.img.android.R;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.EditorSaveState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher;

/**
 * The photo editor: its preview and a button that saves the result and hands it back to the app that started it.
 *
 * @see PhotoEditorBuilder
 */
public class PhotoEditorActivity extends ImgLyActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imgly_activity_photo_editor);
        findViewById(R.id.imgly_save_button).setOnClickListener(view -> onSave());
    }

    @Override
    protected IMGLYProduct getProduct() {
        return IMGLYProduct.PESDK;
    }

    /**
     * Exports the result to the output the settings name. Started for a broadcast, the export goes on in the
     * RenderService after the editor closes; else the editor closes with the result once the export is done, or at
     * once without an export when the source is broken.
     */
    protected void onSave() {
        StateHandler stateHandler = getStateHandler();
        // Only the export inside the activity is skipped for a broken source; a broadcast export
        // still goes to the RenderService.
        if (resultBroadcastAction == null && stateHandler.getStateModel(LoadState.class).isSourceBroken()) {
            // A broken source gives the preview no image to render the export with.
            finishWithResult(null);
            return;
        }
        // The photo editor saves with its own save settings, also when the app set none.
        stateHandler.getStateModel(PhotoEditorSaveSettings.class);
        EditorSaveState saveState = stateHandler.getStateModel(EditorSaveState.class);
        // Nothing below runs until prepareOutputUri calls back.
        saveState.prepareOutputUri(this, () -> {
            if (resultBroadcastAction != null) {
                // The service is started and the state told before the editor closes.
                RenderServiceDispatcher.startExport(this, stateHandler, resultBroadcastAction, resultBroadcastPermission);
                saveState.notifyExportStartedInBackground();
                finish();
            } else {
                // The activity closes only from this callback, with the result uri; sourceUri is
                // not used.
                saveState.saveResult(this, (handler, sourceUri, resultUri) -> finishWithResult(resultUri), null);
            }
            // A Kotlin function type returning Unit needs Unit.INSTANCE returned from Java.
            return Unit.INSTANCE;
        });
    }

    private void finishWithResult(@Nullable Uri resultUri) {
        // A null uri reports DONE_WITHOUT_EXPORT, as for a broken source.
        EditorSDKResult.Builder result = createResult(resultUri != null
                ? EditorSDKResult.Status.EXPORT_DONE
                : EditorSDKResult.Status.DONE_WITHOUT_EXPORT);
        result.setResultUri(resultUri);
        setResult(RESULT_OK, result.getIntent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED with a CANCELED result, and nothing is saved.
        setResult(RESULT_CANCELED, createResult(EditorSDKResult.Status.CANCELED).getIntent());
        finish();
    }

    private EditorSDKResult.Builder createResult(EditorSDKResult.Status status) {
        StateHandler stateHandler = getStateHandler();
        EditorSDKResult.Builder result = new EditorSDKResult.Builder(status);
        result.setProduct(stateHandler.getProduct());
        result.setSourceUri(stateHandler.getStateModel(LoadSettings.class).getSource());
        result.setSettingsList(getImgLyIntent().internal_getSettingsList());
        return result;
    }
}
