/*
 * Runs UpdateApplyer end to end inside a JUnit temporary folder. Helpers build a soft tree, an
 * update tree and an update file whose first line is a version, followed by SOFT:, UPDATE: and
 * optionally BACKUP: lines. Each test then calls applyUpdate and checks the files, the message
 * buffer or the IOException thrown. Tests that pass a lock file that does not exist expect it not
 * to block the update. One test sets the TU system property and clears it in a finally block, so
 * later tests in the same JVM never see it.
 */
package Util.Update.Applyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateApplyerTest {

  /**
   * The rule gives each test a fresh, empty root directory and removes it afterwards.
   */
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  // ...........................................................................
  private File write(String path, String text) throws IOException {
    // Creates the parent directories first, because Files.write does not; an existing file is
    // overwritten.
    File file = dir(path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private String read(String path) throws IOException {
    return new String(Files.readAllBytes(dir(path).toPath()),
        StandardCharsets.UTF_8);
  }

  private File dir(String path) {
    return new File(_tmp.getRoot(), path);
  }

  /**
   * Version "v", no BACKUP: line; every call rewrites the same u.upd.
   */
  private File updateFileWithoutBackup() throws IOException {
    return write("u.upd", "v\nSOFT:" + dir("soft") + "\nUPDATE:"
        + dir("update"));
  }

  // ...........................................................................
  @Test
  public void appliesUpdateWithDeletionsAndBackup() throws IOException {
    write("soft/lib/a.jar", "old");
    write("soft/lib/b.jar", "gone");
    write("update/lib/a.jar", "new");
    // The empty marker asks for soft/lib/b.jar to be removed; the asserts below expect the marker
    // itself not to be copied into soft.
    write("update/lib/b.jar.delete", "");
    write("update/lib/new/c.jar", "fresh");
    File updateFile = write("u.upd", "v2.0\nSOFT:" + dir("soft") + "\nUPDATE:"
        + dir("update") + "\nBACKUP:" + dir("backup") + "\n");

    StringBuilder msg = new StringBuilder();
    // dir("lock") is never created, so it does not hold the update back.
    assertTrue(UpdateApplyer.applyUpdate(dir("lock"), updateFile, msg));

    assertEquals("new", read("soft/lib/a.jar"));
    assertEquals("fresh", read("soft/lib/new/c.jar"));
    assertFalse(dir("soft/lib/b.jar").exists());
    assertFalse(dir("soft/lib/b.jar.delete").exists());
    // The backup keeps the old content of replaced and deleted files, but nothing for c.jar, which
    // is new in the update.
    assertEquals("old", read("backup/lib/a.jar"));
    assertEquals("gone", read("backup/lib/b.jar"));
    assertFalse(dir("backup/lib/new/c.jar").exists());
    // A successful update removes its update file; the failing cases below expect it kept.
    assertFalse(updateFile.exists());
    assertTrue(msg.toString(), msg.toString().startsWith(
        ResUpdateApplyer.msgFormat("UPDATE_SUCCESSFUL", "v2.0") + "\n\n"));
    assertTrue(msg.toString().contains("[DELETED] "
        + dir("soft/lib/b.jar").getCanonicalPath()));
  }

  // ...........................................................................
  @Test
  public void binSegmentIsDroppedOutsideWindowsUnlessTU() throws IOException {
    // The expected Bin handling holds only outside Windows, so the test is skipped there.
    Assume.assumeFalse(System.getProperty("os.name").toLowerCase()
        .contains("windows"));
    write("soft/x/d.jar", "old");
    write("update/x/Bin/d.jar", "bin");

    UpdateApplyer.applyUpdate(write("u.upd", "v\nSOFT:" + dir("soft")
        + "\nUPDATE:" + dir("update") + "\nBACKUP:" + dir("backup")),
        new StringBuilder());
    // update/x/Bin/d.jar lands at soft/x/d.jar: the Bin segment is dropped from the target path.
    assertEquals("bin", read("soft/x/d.jar"));
    assertEquals("old", read("backup/x/d.jar"));
    assertFalse(dir("soft/x/Bin").exists());

    // With TU=true the same update keeps the Bin segment; this second run has no backup folder.
    System.setProperty("TU", "true");
    try {
      UpdateApplyer.applyUpdate(updateFileWithoutBackup(),
          new StringBuilder());
    } finally {
      System.clearProperty("TU");
    }
    assertEquals("bin", read("soft/x/Bin/d.jar"));
  }

  // ...........................................................................
  @Test
  public void wrongArgumentCountPrintsSyntaxAndExits1() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin"
        + File.separator + "java";
    File err = _tmp.newFile("err.txt");
    // A child JVM runs the main class from target/classes with the single argument "onlyOne", a
    // wrong count; only stderr goes to err.txt.
    Process process = new ProcessBuilder(java, "-Dconsole=true", "-cp",
        new File("target/classes").getAbsolutePath(),
        UpdateApplyer.class.getName(), "onlyOne").redirectError(err).start();

    assertEquals(1, process.waitFor());
    assertTrue(new String(Files.readAllBytes(err.toPath()),
        StandardCharsets.UTF_8).contains(ResUpdateApplyer
        .getString("UPDATE_SYNTAX")));
  }

  // ...........................................................................
  @Test
  public void badUpdateFilesAreRefusedAndChangeNothing() throws IOException {
    write("soft/a.jar", "old");
    write("update/a.jar", "new");
    String soft = "SOFT:" + dir("soft");
    String update = "UPDATE:" + dir("update");

    assertRefused(dir("missing.upd"), "not found");
    assertRefused(write("empty.upd", ""), "is empty");
    assertRefused(write("nosoft.upd", "v\n" + update + "\n"), "SOFT:");
    assertRefused(write("noupdate.upd", "v\n" + soft + "\n"), "UPDATE:");
    // BAK: is not an accepted keyword, so the refusal must mention BACKUP:.
    assertRefused(write("badbackup.upd", "v\n" + soft + "\n" + update
        + "\nBAK:" + dir("b") + "\n"), "BACKUP:");
    assertRefused(write("nofolder.upd", "v\n" + soft + "\nUPDATE:"
        + dir("nowhere") + "\n"), "nowhere");

    // All five written .upd files still exist (missing.upd was never created), so a refused update
    // keeps its file.
    assertEquals(5, _tmp.getRoot().list((d, n) -> n.endsWith(".upd")).length);
    assertEquals("old", read("soft/a.jar"));
    assertFalse(dir("b").exists());
  }

  /**
   * Passes only if applyUpdate throws an IOException whose message contains reason; a normal
   * return fails the test.
   */
  private void assertRefused(File updateFile, String reason) {
    try {
      UpdateApplyer.applyUpdate(dir("lock"), updateFile, new StringBuilder());
      fail(updateFile + " was applied");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  // ...........................................................................
  @Test
  public void fileThatCannotBeDeletedStopsTheUpdate() throws IOException {
    write("soft/dir/inside.txt", "kept");
    // The marker targets a folder that still holds a file; the expected error names that folder's
    // canonical path.
    write("update/dir.delete", "");
    File updateFile = updateFileWithoutBackup();
    try {
      UpdateApplyer.applyUpdate(dir("lock"), updateFile, new StringBuilder());
      fail("a non-empty folder was deleted");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(dir("soft/dir")
          .getCanonicalPath()));
    }
    assertTrue(updateFile.exists());
  }

  // ...........................................................................
  @Test
  public void quotedArgumentsAreUnquoted() {
    assertEquals("a b/c.upd", ApplyerFileUtility.unquoteName("\"a b/c.upd\""));
    assertEquals("c.upd", ApplyerFileUtility.unquoteName("c.upd"));
    // A lone quote has length 1, below the minimum of 2, so it is returned unchanged.
    assertEquals("\"", ApplyerFileUtility.unquoteName("\""));
  }

  // ...........................................................................
  @Test
  public void lockThatStaysGivesUp() throws IOException {
    write("soft/a.jar", "old");
    write("update/a.jar", "new");
    File updateFile = updateFileWithoutBackup();
    StringBuilder msg = new StringBuilder();

    // _tmp.newFile creates the lock and nothing removes it, so applyUpdate returns false, and the
    // buffer holds only the lock message formatted with the update file.
    assertFalse(UpdateApplyer.applyUpdate(_tmp.newFile("lock"), updateFile,
        msg));
    assertEquals(ResUpdateApplyer.getString("UPDATE_LOCK_NOT_REMOVED_MF",
        updateFile), msg.toString());
    assertEquals("old", read("soft/a.jar"));
    assertTrue(updateFile.exists());
  }

}
