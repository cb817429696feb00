package ly.img.android.pesdk.utils

import android.content.res.AssetFileDescriptor
import android.net.Uri
import ly.img.android.IMGLY

/**
 * The rest of the path is the asset name. For example, path /android_asset/fonts/a.ttf opens the
 * asset fonts/a.ttf.
 */
private const val ASSET_PATH = "/android_asset/"

/**
 * Whether this Uri points into the app's assets (`file:///android_asset/...`).
 */
fun Uri.isAssetResource() = scheme == "file" && path?.startsWith(ASSET_PATH) == true

/**
 * The file descriptor of the asset this Uri points to, or null if it isn't an asset.
 */
fun Uri.getAssetResourceFileDescriptor(): AssetFileDescriptor? =
  if (isAssetResource()) IMGLY.getAppContext().assets.openFd(path!!.substring(ASSET_PATH.length)) else null

/**
 * The query parameter [name] as an Int, or null when it is missing or no number.
 */
fun Uri.paramInt(name: String): Int? = getQueryParameter(name)?.toIntOrNull()
