// Stand-in for the platform's StringUtils: only what the adaptor calls.
package atg.core.util;

public class StringUtils {

  /** True for null or "" */
  public static boolean isEmpty(String pString) {
    return pString == null || pString.length() == 0;
  }
}
