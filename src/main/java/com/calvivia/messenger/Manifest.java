package com.calvivia.messenger;

public final class Manifest {
  /**
   * Custom permission names, each prefixed with the application id.
   */
  public static final class permission {
    /**
     * Permission to receive remote notifications from the push
     *       notification service.
     */
    public static final String C2D_MESSAGE = "com.calvivia.azercellmessenger.permission.C2D_MESSAGE";
  }
}
