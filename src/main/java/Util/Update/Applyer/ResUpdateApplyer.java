package Util.Update.Applyer;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message texts of the update applyer, read from the UpdateApplyerTexts
 * bundle of this package. The forms with an argument fill {0} with it.
 */
public class ResUpdateApplyer {

  /**
   * The bundle is loaded once, when the class is first used; if it is missing, that first use
   * fails.
   */
  private static final ResourceBundle _bundle = ResourceBundle
      .getBundle("Util.Update.Applyer.UpdateApplyerTexts");

  // ...........................................................................
  public static String getString(String key) {
    return _bundle.getString(key);
  }

  // ...........................................................................
  public static String getString(String key, Object arg) {
    return msgFormat(key, arg);
  }

  // ...........................................................................
  public static String msgFormat(String key, Object arg) {
    // MessageFormat treats single quotes in the bundle text as escapes, so a literal apostrophe
    // there must be written twice.
    return MessageFormat.format(getString(key), arg);
  }

}
