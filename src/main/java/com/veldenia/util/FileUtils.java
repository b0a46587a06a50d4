package com.veldenia.util;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class FileUtils {

  /**
   * @return the files (not folders) in dir, oldest change first, then by name; empty when there
   *     are none
   */
  public static LinkedList<File> getSortedFiles(File dir) {
    LinkedList<File> files = new LinkedList<>();
    File[] listed = dir.listFiles();
    if (listed != null) {
      for (File file : listed) {
        if (file.isFile()) {
          files.add(file);
        }
      }
    }
    Collections.sort(files, new Comparator<File>() {
      public int compare(File a, File b) {
        int byTime = Long.compare(a.lastModified(), b.lastModified());
        return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
      }
    });
    return files;
  }

  /**
   * Joins the parts that are not empty with "/": {"a", "", "b"} gives "a/b".
   */
  public static String joinPaths(String[] parts) {
    StringBuilder path = new StringBuilder();
    for (String part : parts) {
      if (part != null && !part.isEmpty()) {
        if (path.length() > 0) {
          path.append('/');
        }
        path.append(part);
      }
    }
    return path.toString();
  }
}
