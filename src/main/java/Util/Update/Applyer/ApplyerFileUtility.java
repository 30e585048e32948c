package Util.Update.Applyer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations used by the update applyer.
 */
public class ApplyerFileUtility {

  // ...........................................................................
  /**
   * Copies from into to, replacing to when it exists and creating its missing
   * parent directories.
   */
  public static void copyFile(File from, File to) throws IOException {
    // Resolving to an absolute path first gives a bare name such as "x.jar" a parent directory,
    // where getParentFile would otherwise return null.
    File parent = to.getAbsoluteFile().getParentFile();
    if (parent != null)
      Files.createDirectories(parent.toPath());
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  // ...........................................................................
  /**
   * Removes the file; a file that does not exist is left as it is.
   */
  public static void deleteFile(File file) throws IOException {
    // File.delete returns false for a non-empty directory, so such a directory raises an error
    // here instead of being skipped quietly.
    if (file.exists() && !file.delete())
      throw new IOException("Cannot delete " + file.getAbsolutePath());
  }

  // ...........................................................................
  /**
   * Returns the name without one pair of surrounding double quotes.
   */
  public static String unquoteName(String name) {
    // The length check stops a lone quote, which both starts and ends with a quote, from reaching
    // substring(1, 0), which would throw.
    if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
      return name.substring(1, name.length() - 1);
    return name;
  }

}
