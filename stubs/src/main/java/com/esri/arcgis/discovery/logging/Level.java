/*
 * Stand-in for the outside library's log levels, most severe first.
 */
package com.esri.arcgis.discovery.logging;

public class Level {

  public static final Level SEVERE = new Level("SEVERE", 1000);
  public static final Level WARNING = new Level("WARNING", 900);
  public static final Level INFO = new Level("INFO", 800);
  public static final Level FINE = new Level("FINE", 500);
  public static final Level VERBOSE = new Level("VERBOSE", 400);
  public static final Level DEBUG = new Level("DEBUG", 300);

  private static final Level[] LEVELS = { SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG };

  private final String name;
  private final int value;

  private Level(String name, int value) {
    this.name = name;
    this.value = value;
  }

  public static Level parse(String name) {
    for (Level level : LEVELS) {
      if (level.name.equalsIgnoreCase(name)) {
        return level;
      }
    }
    throw new IllegalArgumentException("Unknown log level: " + name);
  }

  public int intValue() {
    return value;
  }

  @Override
  public String toString() {
    return name;
  }
}
