/*
 * Stand-in for the outside library class com.saturn.commons.utils.file.FileUtils, which no
 * registry serves: only the member that EnvironmentMojo calls, written from that caller.
 */
package com.saturn.commons.utils.file;

import java.io.File;

public class FileUtils {

  /**
   * Searches folder and all its subfolders for a file whose name equals fileName, ignoring case.
   * Returns null when there is none.
   */
  public static File findFile(File folder, String fileName) {
    File[] files = folder.listFiles();
    if (files == null) {
      return null;
    }
    for (File file : files) {
      File found = file.isDirectory() ? findFile(file, fileName)
          : file.getName().equalsIgnoreCase(fileName) ? file : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
