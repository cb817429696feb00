package ly.img.android.pesdk.backend.operator.rox.models;

/**
 * A request as it is handed upstream, to the operation before the one that asks.
 */
public interface RequestI {

  /**
   * @return the request as the operation that answers it reads it
   */
  Requested asRequested();
}
