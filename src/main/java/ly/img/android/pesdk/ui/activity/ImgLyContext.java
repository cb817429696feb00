package ly.img.android.pesdk.ui.activity;

import android.content.res.Resources;
import android.view.LayoutInflater;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Interface that describes a context of the editor
 */
public interface ImgLyContext {
    /**
     * @see ImgLyActivity#getResources()
     */
    Resources getResources();

    /**
     * @see ImgLyActivity#getImgLyIntent()
     */
    ImgLyIntent getImgLyIntent();

    /**
     * @see ImgLyActivity#getStateHandler()
     */
    StateHandler getStateHandler();

    /**
     * @see ImgLyActivity#getConfig()
     */
    AssetConfig getConfig();

    /**
     * @see ImgLyActivity#getActivity()
     */
    ImgLyActivity getActivity();

    /**
     * @see ImgLyActivity#getInflater()
     */
    LayoutInflater getInflater();

    /**
     * @see ImgLyActivity#getAsyncInflater()
     */
    AsyncLayoutInflater getAsyncInflater();

    /**
     * @see ImgLyActivity#createStyledInflater(int)
     */
    LayoutInflater createStyledInflater(int theme);

    /**
     * @see ImgLyActivity#createStyledContext(int)
     */
    ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(int themeID);
}
