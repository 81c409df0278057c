package com.fennoza.logging;

import org.slf4j.Marker;

/**
 * Gives access to the markers of the log categories. The actual markers are
 * created as soon as the enum LogCategory is initialized.
 */
public class MarkerFactory {

  private MarkerFactory() {
    // Throwing rather than leaving the body empty also stops instantiation through reflection.
    throw new IllegalAccessError(
        "Utility class constructor should not be called");
  }

  /**
   * Method that returns the logging marker for a given {@link LogCategory}
   *
   * @param logCategory A logging category.
   * @return A logging marker.
   */
  public static Marker of(final LogCategory logCategory) {
    // A null logCategory throws NullPointerException.
    return logCategory.getMarker();
  }
}
