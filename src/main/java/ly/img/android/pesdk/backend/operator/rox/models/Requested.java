package ly.img.android.pesdk.backend.operator.rox.models;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * What an operation is asked to render: a region of the image at a size, for the preview or for the export.
 */
public interface Requested {

  /**
   * @return true for the preview chain, false for the export chain
   */
  boolean isPreviewMode();

  /**
   * @return the region of the image to render, in image pixels
   */
  MultiRect getRegion();

  /**
   * @return the width in pixels of the texture that answers the request
   */
  int getWidth();

  /**
   * @return the height in pixels of the texture that answers the request
   */
  int getHeight();

  /**
   * @return the transformation of the image the layers are drawn with, or null for none
   */
  Transformation getTransformation();
}
