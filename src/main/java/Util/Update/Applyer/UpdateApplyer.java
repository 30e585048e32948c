/*
 * Copies a staged update tree over an installed directory, and can back up the files it replaces
 * or removes. The command-line entry waits for a lock file to disappear and for a native library
 * to become writable. It then reads a small text file naming the version, the installed directory,
 * the update directory and an optional backup directory. Those paths build an instance whose
 * applyUpdate walks the update tree, sorting files into copies and, for names ending in .delete,
 * deletions that run first. Results and errors gather in a shared StringBuilder that is finally
 * shown on the console and, unless the console property is set, in a dialog.
 */
package Util.Update.Applyer;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Applies an update described by an update file : <br/>
 * First line -> new version name <br/>
 * Second line SOFT: [soft directory] <br/>
 * Third line : UPDATE: [update directory] <br/>
 * Fourth line (optional) : BACKUP: [backup directory]<br/>
 * <br/>
 * If a file.delete is found, then the corresponding file in the destination
 * directory is deleted
 *
 */
public class UpdateApplyer {

  /**
   * Line prefixes expected at the start of the second, third and optional fourth lines of the
   * update file; the rest of each line is used verbatim as a path.
   */
  public static final String SOFT_DIR = "SOFT:";
  public static final String UPDATE_DIR = "UPDATE:";
  public static final String BACKUP_DIR = "BACKUP:";
  private File _updateDir;
  /**
   * Installed directory; its canonical path plus a path relative to the update directory gives
   * each target file.
   */
  private File _destDir;
  /**
   * May be null, which turns off every backup.
   */
  private File _backupDir;

  public UpdateApplyer(File updateDir, File destDir, File backupDir) {
    _updateDir = updateDir;
    _destDir = destDir;
    _backupDir = backupDir;
  }

  // ...........................................................................
  public void applyUpdate(StringBuilder msg) throws IOException {

    List<File> filesToBeCopied = new ArrayList<>();
    List<File> filesToBeDeleted = new ArrayList<>();
    getFilesRec(filesToBeCopied, filesToBeDeleted, _updateDir);

    // Canonical paths on both sides keep the cut consistent: with an update directory /u, the file
    // /u/lib/a.jar yields /lib/a.jar, which is applied under a destination /s as /s/lib/a.jar.
    String updateDirPath = _updateDir.getCanonicalPath();
    int updateDirPathLength = updateDirPath.length();

    // Deletions run before copies, so a file that is both flagged with .delete and shipped anew
    // ends up as the new copy.
    for (File file : filesToBeDeleted) {
      String pathFromUpdateDir = file.getCanonicalPath().substring(
          updateDirPathLength);
      if (_backupDir != null) {
        backup(pathFromUpdateDir);
      }
      this.delete(pathFromUpdateDir, msg);
    }

    for (File file : filesToBeCopied) {
      String pathFromUpdateDir = file.getCanonicalPath().substring(
          updateDirPathLength);
      this.update(pathFromUpdateDir, msg);
    }
  }

  // ...........................................................................
  private void backup(String partialPath) throws IOException {

    File refFile = new File(_destDir.getCanonicalPath() + partialPath);

    // The relative path is mirrored under the backup directory; a destination file that does not
    // exist is skipped.
    File backupFile = new File(_backupDir.getCanonicalPath() + partialPath);

    if (refFile.exists())
      ApplyerFileUtility.copyFile(refFile, backupFile);
  }

  // ...........................................................................
  private void update(String partialPath, StringBuilder msg) throws IOException {
    // The source keeps the untouched relative path while the destination below may lose Bin
    // segments, so source and target layouts can differ.
    File newFile = new File(_updateDir.getCanonicalPath() + partialPath);

    if (!Boolean.getBoolean("TU") && !System.getProperty("os.name").toLowerCase().contains("windows")) {
      // Only whole "Bin" folders below the update directory are dropped, however many there are,
      // so "/x/Bin/a.jar" becomes "/x/a.jar" while "/x/Binaries/a.jar" and the installed folder's
      // own path stay as they are.
      partialPath = partialPath.replaceAll("/Bin(?=/)", "");
    }
    File oldFile = new File(_destDir.getCanonicalPath() + partialPath);
    // The file about to be overwritten, at its destination after the Bin rule, is copied aside
    // first; files that do not exist yet get no backup.
    if (_backupDir != null) {
      backup(partialPath);
    }
    msg.append(newFile.getAbsolutePath());
    msg.append(" -> ");
    msg.append(oldFile.getAbsolutePath());
    msg.append("\n");

    ApplyerFileUtility.copyFile(newFile, oldFile);

  }

  // ...........................................................................
  private void delete(String partialPath, StringBuilder msg) throws IOException {
    // The path comes from a .delete marker with its suffix cut, so /u/x.txt.delete removes
    // /s/x.txt.
    File oldFile = new File(_destDir.getCanonicalPath() + partialPath);
    
    ApplyerFileUtility.deleteFile(oldFile);
    msg.append("[DELETED] ");
    msg.append(oldFile.getAbsolutePath());
    msg.append("\n");
  }

  // ...........................................................................
  private static void getFilesRec(List<File> filesToBeCopied,
      List<File> filesToBeRemoved, File dir) {

    // Recursion follows every subdirectory; entries that are neither a directory nor a regular
    // file are skipped.
    File[] filesAndDirs = dir.listFiles();

    for (int i = 0; i < filesAndDirs.length; i++) {
      File file = filesAndDirs[i];
      if (file.isDirectory())
        getFilesRec(filesToBeCopied,filesToBeRemoved, file);
      else if (file.isFile()) {
        if (file.getName().endsWith(".delete")) {
          // The file is flagged as isToDelete
          String pathFileToDelete = file.getAbsolutePath();
          // Cutting the seven-character suffix maps /u/cfg/a.txt.delete to /u/cfg/a.txt; the
          // marker itself is never put in the copy list.
          pathFileToDelete = pathFileToDelete.substring(0, pathFileToDelete
              .length()
              - ".delete".length());
          File fileToDelete = new File(pathFileToDelete);
          filesToBeRemoved.add(fileToDelete);
        } else {
          filesToBeCopied.add(file);
        }
      }
    }
  }

  // ...........................................................................
  public static String applyUpdate(File updateFileForApplyer,StringBuilder msg) throws IOException {

    // Missing and zero-length files are refused before any reading.
    if (!(updateFileForApplyer.exists()))
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_NOT_FOUND_MF", updateFileForApplyer));

    if (updateFileForApplyer.length()==0)
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_EMPTY_MF", updateFileForApplyer));

    String versionLine, softLine, updateLine, backupLine;
    // Only the first four lines are read; anything after them is ignored.
    try (BufferedReader br = new BufferedReader(new FileReader(updateFileForApplyer))) {
      versionLine = br.readLine();
      softLine = br.readLine();
      updateLine = br.readLine();
      backupLine = br.readLine();
    }

    if (versionLine == null)
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_EMPTY_MF", updateFileForApplyer));

    if (softLine == null || !softLine.startsWith(SOFT_DIR))
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_DOESNOTCONTAIN_SOFT_DIR", updateFileForApplyer));

    // The text after the prefix, including any leading space, becomes the installed directory,
    // which must already exist.
    softLine = softLine.substring(SOFT_DIR.length());
    File softDir = new File(softLine);

    if (!softDir.exists())
      throw new FileNotFoundException(softDir.getAbsolutePath());

    if (updateLine == null || !updateLine.startsWith(UPDATE_DIR))
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_DOESNOTCONTAIN_UPDATE_DIR", updateFileForApplyer));

    updateLine = updateLine.substring(UPDATE_DIR.length());
    File updateDir = new File(updateLine);

    if (!updateDir.exists())
      throw new FileNotFoundException(updateDir.getAbsolutePath());

    // A fourth line is optional, but if present it must carry the BACKUP: prefix.
    if (backupLine != null && !backupLine.startsWith(BACKUP_DIR))
      throw new IOException(ResUpdateApplyer.getString(
          "UPDATE_UPDATEFILE_DOESNOTCONTAIN_BACKUP_DIR", updateFileForApplyer));
    if (backupLine != null)
      backupLine = backupLine.substring(BACKUP_DIR.length());
    File backupDir = null;
    if (backupLine != null)
      backupDir = new File(backupLine);

    UpdateApplyer updater = new UpdateApplyer(updateDir, softDir, backupDir);

    updater.applyUpdate(msg);
    
    // The first line is returned as read, for the success message.
    return versionLine;

  }

  private static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("windows");
  }

  private static boolean isMacos() {
    return System.getProperty("os.name").toLowerCase().contains("mac");
  }

  /**
   * For the base name Moca14 this gives libmoca14.dylib on macOS, Moca14.dll on Windows and
   * libmoca14.so elsewhere; the macOS test comes first.
   */
  private static String getDynamicLibraryName(String baseName) {
    if (isMacos()) {
      return "lib" + baseName.toLowerCase() + ".dylib";
    }
    return isWindows() ? baseName + ".dll" : "lib" + baseName.toLowerCase()
        + ".so";
  }

  /**
   * Returns false with a reason in msg when a wait times out or throws; otherwise it runs the
   * update file and reports success.
   */
  public static boolean applyUpdate(File lockToWait, File updateFileForApplyer,
      StringBuilder msg) throws IOException {

    try {
      int safety = 0;
      // Polls every 200 ms and gives up on the 101st sleep, so the lock may remain for about 20
      // seconds.
      while (lockToWait.exists()) {
        Thread.sleep(200);
        if (++safety > 100) {
          msg.append(ResUpdateApplyer.getString("UPDATE_LOCK_NOT_REMOVED_MF",
              updateFileForApplyer));
          return false;
        }
      }
      // Wait until the native library is no longer held by another process
      File mocaDll = new File("../Tools/Moca14/" + getDynamicLibraryName("Moca14"));
      safety = 0;
      // Waiting stops as soon as the library is absent or writable, with the same 200 ms step and
      // roughly 20 second limit.
      do {
        if (!mocaDll.exists()) {
          break;
        }
        else if (mocaDll.canWrite()) {
          break;
        }
        Thread.sleep(200);
        if (++safety > 100) {
          msg.append(ResUpdateApplyer.getString("UPDATE_LOCK_NOT_REMOVED_MF",
              updateFileForApplyer));
          return false;
        }
      }
      while(true);
    } catch (Exception e) {
      msg.append("Exception:" + e.getLocalizedMessage());
      return false;
    }
    // Exceptions from the update itself are not caught here and reach the caller.
    String newVersion = applyUpdate(updateFileForApplyer,msg);
    // Two inserts at index zero leave the success line first, then a blank line, then the per-file
    // log.
    msg.insert(0,"\n\n");
    msg.insert(0,ResUpdateApplyer.msgFormat("UPDATE_SUCCESSFUL",newVersion));
    // The update file is deleted only after a successful run, so a run that throws leaves it in
    // place.
    updateFileForApplyer.delete();
    return true;

  }

  // ...........................................................................
  // Start UpdateApplyer locktowait updatefileforapplyer
  // Start UpdateApplyer "Softs/Components/CompA" "Updates/CompA/pdating/.updyfile"

  public static void main(final String ... args) {

    // Exactly two arguments, each possibly quoted, are required; otherwise usage is shown and the
    // process exits with status 1.
    if (args.length != 2) {
      display(ResUpdateApplyer.getString("UPDATE_SYNTAX"), true);
      System.exit(1);
    }

    String lockToWait = ApplyerFileUtility.unquoteName(args[0]);
    final String updateFileForApplyer = ApplyerFileUtility.unquoteName(args[1]);

    boolean applyResult = false;
    StringBuilder sb = new StringBuilder();
    try {
      File lock = new File(lockToWait);
      final JFrame loadingFrame = new JFrame();
      JProgressBar loadingBar = new JProgressBar();
      loadingBar.setMinimumSize(new Dimension(300, 50));
      loadingBar.setPreferredSize(new Dimension(300, 50));
      loadingBar.setToolTipText(ResUpdateApplyer.getString("UPDATE_UPDATING"));
      loadingBar.setIndeterminate(true);
      loadingFrame.setTitle(ResUpdateApplyer.getString("UPDATE_UPDATING"));
      loadingFrame.getContentPane().add(loadingBar);
      loadingFrame.pack();
      loadingFrame.setLocationRelativeTo(null);
      loadingFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      // The frame is made visible on its own thread while this thread runs the update; the
      // indeterminate bar shows activity, not progress.
      Thread waitingThread = new Thread() {

        @Override
        public void run() {
          loadingFrame.setVisible(true);
        }
      };

      waitingThread.start();
      applyResult = applyUpdate(lock, new File(updateFileForApplyer),sb);
    } catch (Exception e) {
      StringWriter w = new StringWriter();
      e.printStackTrace(new PrintWriter(w));
      display(w.toString(), true);
      System.exit(1);
    }
    // A false result is shown as an error and gives exit status 1; success gives status 0.
    display(sb.toString(), !applyResult);
    System.exit(applyResult ? 0 : 1);
  }

  private static void display(String msg, boolean error) {
    if (error) {
      System.err.println(msg);
    } else {
      System.out.println(msg);
    }
    // With the console system property set to true the message goes only to standard error or
    // output; otherwise it also appears in a modal scrolling dialog.
    if (Boolean.getBoolean("console")) {
      return;
    }
    JTextArea textArea = new JTextArea(msg);
    textArea.setColumns(30);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    JScrollPane sp = new JScrollPane(textArea);
    sp.setPreferredSize(new Dimension(800, 600));

    JOptionPane.showMessageDialog(null, sp);
  }

}
