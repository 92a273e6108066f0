package atg.portal.gear.xmlprotocol;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

//-----------------------------------------------------------------------------
// class XmlConversationAdaptor
//-----------------------------------------------------------------------------

/**
 * Base of the adaptors through which a portal page talks to a remote XML content provider over HTTP
 */
public abstract class XmlConversationAdaptor {

  // -------------------------------------
  // Member Variables
  // -------------------------------------

  static final Logger sLogger = Logger.getLogger(XmlConversationAdaptor.class.getName());

  /** Documents by cache id, shared by all adaptor instances since a page makes one per request */
  static final Map<String, CachedDocument> sCache = new ConcurrentHashMap<String, CachedDocument>();

  protected PageContext mPageContext;
  protected AdaptorConfig mAdaptorConfig;
  /**
   * Read only by the default shouldCache(); nothing in this class sets it, so it stays 0 unless a
   * subclass does.
   */
  protected long mRequestCacheExpiration;
  protected int mNumRetries;
  protected String mUserID;
  protected String mPassword;

  public void init(PageContext pPageContext) throws Exception {
    mPageContext = pPageContext;
  }

  public void setAdaptorConfig(AdaptorConfig pAdaptorConfig) {
    mAdaptorConfig = pAdaptorConfig;
  }

  public void setNumRetries(int pNumRetries) {
    mNumRetries = pNumRetries;
  }

  public String getUserID() {
    return mUserID;
  }

  public void setUserID(String pUserID) {
    mUserID = pUserID;
  }

  public String getPassword() {
    return mPassword;
  }

  public void setPassword(String pPassword) {
    mPassword = pPassword;
  }

  public String getName() {
    return getClass().getName();
  }

  // -------------------------------------
  // Logging
  // -------------------------------------

  public boolean isLoggingDebug() {
    return sLogger.isLoggable(Level.FINE);
  }

  public boolean isLoggingError() {
    return sLogger.isLoggable(Level.SEVERE);
  }

  public void logDebug(String pMessage) {
    sLogger.fine(pMessage);
  }

  public void logError(String pMessage) {
    sLogger.severe(pMessage);
  }

  public void logError(String pMessage, Throwable pError) {
    sLogger.log(Level.SEVERE, pMessage, pError);
  }

  // -------------------------------------
  // Connection
  // -------------------------------------

  /**
   * Joins "name=value" entries, each preceded by "&", to follow the first parameter of a query
   */
  protected String makeUrlParams(ArrayList pParameterList) {
    // Every entry gets a leading "&" and is appended unescaped: [categories=a, numHeadlines=2]
    // gives "&categories=a&numHeadlines=2", and an empty list gives "".
    StringBuffer params = new StringBuffer();
    for (Object theParam : pParameterList) {
      params.append("&" + theParam);
    }
    return params.toString();
  }

  /**
   * Gets the url and parses the answer, never from the cache; null when that fails
   */
  protected Document connect(String pUrl) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pUrl);
    } catch (Exception e) {
      if (isLoggingError()) {
        logError(getName() + ": error getting " + pUrl, e);
      }
      return null;
    }
  }

  /**
   * As connect(pUrl), but answers from the cache under pCacheID while the entry is fresh, and
   * stores a new document for as many milliseconds as shouldCache() returns
   */
  protected Document connect(String pUrl, String pCacheID) {
    CachedDocument theCached = sCache.get(pCacheID);
    // An entry whose expiry equals now counts as expired. Expired entries are never removed, only
    // replaced by a later successful fetch.
    if (theCached != null && theCached.mExpires > System.currentTimeMillis()) {
      // Every hit returns the same Document object, so callers must not change it.
      return theCached.mDocument;
    }
    // Two callers that miss at once both fetch; the later put wins.
    Document theResponse = connect(pUrl);
    // A failed fetch stores nothing and returns null, leaving any expired entry where it is.
    if (theResponse != null) {
      long expiration = shouldCache(theResponse);
      if (expiration > 0) {
        // The expiry is absolute: with 500 ms, a document fetched at time t is served from the
        // cache until t + 500.
        sCache.put(pCacheID, new CachedDocument(theResponse, System.currentTimeMillis() + expiration));
      }
    }
    return theResponse;
  }

  /**
   * Returns how many milliseconds a document is cached, 0 or less for not at all
   */
  protected long shouldCache(Document pDoc) {
    return mRequestCacheExpiration;
  }

  static class CachedDocument {
    final Document mDocument;
    final long mExpires;

    CachedDocument(Document pDocument, long pExpires) {
      mDocument = pDocument;
      mExpires = pExpires;
    }
  }
}
