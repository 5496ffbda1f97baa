package it.calsarix.comeintomycar;

/** A wrapper class for the constants needed when accessing the maps API. */
public final class Manifest {
  /**
   * Full permission name: the app package plus the MAPS_RECEIVE suffix.
   */
  public static final class permission {
    /**
     * Allows an application to receive the private MAPS_RECEIVE messages from the
     * Android Maps infrastructure.
     */
    public static final String MAPS_RECEIVE = "it.calsarix.comeintomycar.permission.MAPS_RECEIVE";
  }
}
