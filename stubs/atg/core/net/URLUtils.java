// Stand-in for the platform's URLUtils: only what the adaptor calls, handed on to java.net.URLEncoder.
package atg.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {

  /** Escapes a value for a URL query */
  public static String escapeUrlString(String pString) {
    try {
      return URLEncoder.encode(pString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
