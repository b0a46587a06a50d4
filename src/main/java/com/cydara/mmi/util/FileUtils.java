package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File and stream helpers.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Closes the stream, logging instead of throwing; null is ignored.
   */
  public static void closeQuitely(Closeable closeable, Logger logger) {

    if (closeable == null) {

      return;
    }

    try {

      closeable.close();

    } catch (IOException e) {

      if (logger != null) {

        logger.error("FileUtils : close failed", e);
      }
    }
  }

  /**
   * Copies a file, or a folder with everything in it.
   */
  public static void copyFolder(File source, File target, Logger logger) throws IOException {

    if (source.isDirectory()) {

      target.mkdirs();
      String[] names = source.list();

      for (String name : names == null ? new String[0] : names) {

        copyFolder(new File(source, name), new File(target, name), logger);
      }

    } else {

      writeToFile(new FileInputStream(source), target, logger);
    }
  }

  /**
   * Creates the folder and its parents.
   *
   * @param clean true to delete what the folder holds first
   */
  public static void createDirectory(File dir, boolean clean) {

    if (clean) {

      deleteDirectory(dir);
    }

    dir.mkdirs();
  }

  public static void createDirectory(String path, boolean clean) {

    createDirectory(new File(path), clean);
  }

  /**
   * Deletes the folder with everything in it.
   */
  public static void deleteDirectory(File dir) {

    File[] children = dir.listFiles();

    for (File child : children == null ? new File[0] : children) {

      if (child.isDirectory()) {

        deleteDirectory(child);

      } else {

        child.delete();
      }
    }

    dir.delete();
  }

  public static void deleteFile(File file) {

    if (file != null) {

      file.delete();
    }
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] readBytes(InputStream in, Logger logger) throws IOException {

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {

      copy(in, out);

    } finally {

      closeQuitely(in, logger);
    }

    return out.toByteArray();
  }

  public static byte[] readFileData(File file, Logger logger) throws IOException {

    return readBytes(new FileInputStream(file), logger);
  }

  /**
   * @return the file's text (UTF-8), or "" when it cannot be read
   */
  public static String readFileStringData(String path, Logger logger) {

    try {

      return new String(readFileData(new File(path), logger), StandardCharsets.UTF_8);

    } catch (IOException e) {

      if (logger != null) {

        logger.error("FileUtils : cannot read %s", path, e);
      }

      return "";
    }
  }

  /**
   * Writes the stream to the file, creating its folder, and closes both.
   */
  public static void writeToFile(InputStream in, File file, Logger logger) throws IOException {

    File parent = file.getParentFile();

    if (parent != null) {

      parent.mkdirs();
    }

    writeToFile(in, new FileOutputStream(file), null, logger);
  }

  /**
   * Copies the stream to the output, then the additional data if any, and closes both.
   */
  public static void writeToFile(InputStream in, OutputStream out, byte[] additionalData,
      Logger logger) throws IOException {

    try {

      copy(in, out);

      if (additionalData != null) {

        out.write(additionalData);
      }

    } finally {

      closeQuitely(in, logger);
      closeQuitely(out, logger);
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {

    byte[] buffer = new byte[16384];

    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {

      out.write(buffer, 0, read);
    }
  }
}
