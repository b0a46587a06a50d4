package com.cydara.cueme.workbench;

import com.cydara.cueme.workbench.crypto.CryptoUtils;
import com.cydara.cueme.workbench.servicecore.EncryptionKeys;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Saves and reads the app's files: a cuemedata:// URI names a file in the user's folder, a
 * resource:// URI one in the resources folder, anything else a path. A file saved encrypted holds
 * a marker, then what CryptoUtils.encryptToStream writes (AES); a null key means the default key,
 * the device's offline key (EncryptionKeys).
 */
public class ResourceFileStore {

  private static final byte[] ENCRYPTED = {0, 'E', 'N', 'C'};

  /**
   * Writes the stream to the file and closes it.
   *
   * @param encrypt true to save the data encrypted with the key
   * @param createFolder true to create the file's folder when it is missing
   * @return true when the file was saved
   */
  public boolean saveFile(InputStream in, String path, byte[] key, boolean encrypt,
      boolean createFolder, Logger logger) {

    File file = toFile(path);

    try {

      if (createFolder) {

        file.getParentFile().mkdirs();
      }

      if (encrypt) {

        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        encrypted.write(ENCRYPTED);

        if (!CryptoUtils.encryptToStream(key == null ? EncryptionKeys.getOfflineKey() : key,
            FileUtils.readBytes(in, logger), encrypted, logger)) {

          return false;
        }

        in = new ByteArrayInputStream(encrypted.toByteArray());
      }

      FileUtils.writeToFile(in, new FileOutputStream(file), null, logger);
      return true;

    } catch (IOException e) {

      FileUtils.closeQuitely(in, logger);
      logger.error("ResourceFileStore : saveFile : cannot save %s", path, e);
      return false;
    }
  }

  /**
   * Opens a file, decrypted when it was saved encrypted; a file without the marker is decrypted
   * only when a key is given (as CryptoUtils.encryptToStream wrote it), and read as it is
   * otherwise.
   *
   * @return the stream, or null when the file cannot be read or decrypted
   */
  public InputStream readFile(String uri, byte[] key, Logger logger) {

    InputStream in = null;

    try {

      in = new BufferedInputStream(new FileInputStream(toFile(uri)));
      byte[] head = new byte[ENCRYPTED.length];
      in.mark(head.length);
      boolean marked = in.readNBytes(head, 0, head.length) == head.length
          && Arrays.equals(head, ENCRYPTED);

      if (!marked) {

        in.reset();

        if (key == null) {

          return in;
        }
      }

      return new ByteArrayInputStream(
          CryptoUtils.decryptBytes(key == null ? EncryptionKeys.getOfflineKey() : key,
              FileUtils.readBytes(in, logger), null));

    } catch (IOException | GeneralSecurityException e) {

      FileUtils.closeQuitely(in, logger);
      logger.error("ResourceFileStore : readFile : cannot read %s", uri, e);
      return null;
    }
  }

  private static File toFile(String path) {

    String lower = path.toLowerCase();

    if (lower.startsWith("cuemedata://")) {

      return new File(PathUtils.getUserBasePath(), path.substring("cuemedata://".length()));
    }

    if (lower.startsWith("resource://")) {

      return new File(PathUtils.getResourcePath(), path.substring("resource://".length()));
    }

    return new File(path);
  }
}
