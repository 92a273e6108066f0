package atg.portal.gear.xmlprotocol;

import atg.apache.xpath.XPathAPI;
import atg.apache.xpath.objects.XObject;
import atg.core.net.URLUtils;
import atg.core.util.StringUtils;

import java.util.ArrayList;

import javax.servlet.jsp.PageContext;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//-----------------------------------------------------------------------------
// class XPathBaseAdaptor
//-----------------------------------------------------------------------------

public abstract class XPathBaseAdaptor extends XmlConversationAdaptor {

	// -------------------------------------
	// final Constants
	// -------------------------------------
	public static String CLASS_VERSION = "$Id: //app/portal/version/10.0.3/xmlprotocol/classes.jar/src/atg/portal/gear/xmlprotocol/XPathBaseAdaptor.java#2 $$Change: 651448 $";

	public static String ADAPTOR_DESCRIPTION = "Base class for auto-generated adaptors";

	public static String ADAPTOR_VERSION = "1.0";

	/**
	 * XPath to determine if error occured while loading or parsing document
	 * returns a node list if unparsable e.g. "/health-news/@error-code |
	 * /feed/@error-code "
	 * 
	 * Note: this is separate from the authentication error processing which
	 * only occurs when an authentication request is issued.
	 */

	public static String XPATH_RESPONSE_ERROR_MSG;

	/**
	 * XPath to determine if authentication error occured returns an integer
	 * e.g. "/health-news/status/text()"
	 */
	public static String XPATH_AUTHENTICATION_STATUS;

	/**
	 * XPath to determine if authentication error occured returns a string
	 * e.g."/health-news/status=401/Reason/text()"
	 */
	public static String XPATH_AUTHENTICATION_ERROR_MSG;

	/**
	 * XPath to extract session identifier returned from authentication request
	 * returns a string e.g. "/health-news/SID/text()"
	 */
	public static String XPATH_SESSION_ID;

	/**
	 * XPath to return nodelist of category names e.g."/health-news/FOLDER/@titleno
	 * folders | /feed/@title"
	 */
	public static String XPATH_CATEGORY_NAMES;

	/**
	 * XPath to return nodelist of category ids
	 * e.g."/health-news/FOLDER/@id | //channel/ID"
	 */
	public static String XPATH_CATEGORY_IDS;

	/**
	 * XPath to extract bookmarks from the last headlines request
	 * returns a nodelist e.g. "/feed/x-xmlprotocol/create/modified"
	 */
	public static String XPATH_BOOKMARKS;
	
	public static int AUTHENTICATION_STATUS_OK = 0;

	public final static int STATUS_OK = 0;
	public final static int STATUS_FAIL = -1;
  
  public final static int AUTH_STATEFULL = 1;
  public final static int AUTH_STATELESS = 2;
  public final static int AUTH_NONE      = 3;
  
  public static String USER_ID = "USER_ID";
  public static String PASSWORD = "PASSWORD";
  public static String CATEGORIES_BEGIN = "FOLDER_ID";
  public static String CATEGORIES_END  = "";
  public static String NUM_HEADLINES = "NUM_HEADLINES";
  public static String BOOKMARKS = "BOOKMARKS";
  public static String ARTICLE_ID = "ARTICLE_ID";
  public static String SESSION_ID = "SESSION_ID";
  
  public static String BOOKMARKS_SEPARATOR = ",";
  
  public static String HEADLINES_PARAMS = "";
  public static String CATEGORY_PARAMS = "";
  public static String ARTICLE_PARAMS = "";
  public static String AUTHENTICATE_PARAMS = "";
  public static int AUTHENTICATION_TYPE = AUTH_STATEFULL;

  /**
   * Return authentication type
   */
  protected int getAuthenticationType() {
    return AUTHENTICATION_TYPE;
  }
  // -------------------------------------
	// Member Variables
	// -------------------------------------	

  String mAuthenticationUrl;
  String mCategoriesUrl;
  String mHeadlinesUrl;
  String mArticleUrl;

  public String getAuthenticationUrl() {
    return mAuthenticationUrl;
  }

  public void setAuthenticationUrl(String pAuthenticationUrl) {
    mAuthenticationUrl = pAuthenticationUrl;
  }

  public String getCategoriesUrl() {
    return mCategoriesUrl;
  }

  public void setCategoriesUrl(String pCategoriesUrl) {
    mCategoriesUrl = pCategoriesUrl;
  }

  public String getHeadlinesUrl() {
    return mHeadlinesUrl;
  }

  public void setHeadlinesUrl(String pHeadlinesUrl) {
    mHeadlinesUrl = pHeadlinesUrl;
  }

  public String getArticleUrl() {
    return mArticleUrl;
  }

  public void setArticleUrl(String pArticleUrl) {
    mArticleUrl = pArticleUrl;
  }

  protected static final int XMLPROTOCOL_XPATHBASEADAPTOR_SESSION_ID = 0;
  private String mSid;

  // -------------------------------------
	// General XML Process functions
	// -------------------------------------

  public void init(PageContext pPageContext) throws Exception {
    super.init(pPageContext);
  }

  /**
   * Looks up the session id in the HTTP session if not already known
   */
  private boolean
      getAuthenticated()
  {
    if (mSid == null)
    {
      // Reads the value stored by authenticate() under the literal key joined with the provider's
      // authentication url, not the numeric constant of the same name.
      mSid = (String) mPageContext.getSession()
          .getAttribute("XMLPROTOCOL_XPATHBASEADAPTOR_SESSION_ID" + getAuthenticationUrl());
      if (isLoggingDebug()) {
        logDebug(getName() + ": looking up session id, found: " + (mSid != null));
      }
      // A missing id leaves mSid null so the next call checks the session again.
      if (mSid == null) return false;
    }
    return true;
  }

  /**
   * Authenticates a user using the last session information */
  public int
      authenticate() throws ConversationException
  {

    // Stateless and no-authentication modes report success without contacting the service, using
    // the same value a successful stateful login returns.
    if ((getAuthenticationType() == AUTH_STATELESS)||(getAuthenticationType() == AUTH_NONE))
    {
      return AUTH_STATEFULL;
    }
    else
    {
      if ((getUserID() != null) && (getPassword() != null))
      {
        return authenticate(this.mUserID, this.mPassword);
      }
      else
      {
        throw new ConversationException("User Name or password not set");
      }
    }
  }

  /**
   * Authenticates a user using provided information
   */
  public int authenticate(String pUserID, String pPassword) throws ConversationException {
    Node theNode;

    try {
      // Repeats the mode check so callers of this overload also skip the request when no login is
      // needed.
      if ((getAuthenticationType() == AUTH_STATELESS)||(getAuthenticationType() == AUTH_NONE)) return AUTH_STATEFULL;

      // Build up the authentication query string
      StringBuffer queryString = new StringBuffer();
      queryString.append("?" + USER_ID + "=" + URLUtils.escapeUrlString(pUserID));
      // This tests the parameter name PASSWORD, not the password value, so setting PASSWORD to an
      // empty name drops the password from the query.
      if (!StringUtils.isEmpty(PASSWORD)) {
        queryString.append("&" + PASSWORD + "=" + URLUtils.escapeUrlString(pPassword));
      }
      if (!StringUtils.isEmpty(AUTHENTICATE_PARAMS)) {
        queryString.append("&" + AUTHENTICATE_PARAMS);
      }

      // connect to service and get result
      String theUrl = getAuthenticationUrl() + queryString.toString();
      Document theResponse = connect(theUrl);
      if (theResponse == null) // authentication error
      {
        if (isLoggingError())
          logDebug(getName() + ": error authenticating - no document received from the provider service");
        // 0 is the failure result; callers treat any value other than AUTH_STATEFULL as not logged
        // in.
        return 0;
      }

      XPathAPI xp = new XPathAPI();

      // get status result
      XObject xo = xp.eval(theResponse.getDocumentElement(), XPATH_AUTHENTICATION_STATUS);
      // -1 stays when the status XPath yields neither a string nor a node set, which never equals
      // AUTHENTICATION_STATUS_OK unless that is set to -1.
      int theStatusCode = -1;
      if (xo.getType() == XObject.CLASS_STRING) {// has status
        theStatusCode = Integer.parseInt(xo.str());
      } else if (xo.getType() == XObject.CLASS_NODESET) {
        xo.nodeset();
        NodeList ns = xo.nodelist();
        // When several nodes match, the last one wins; a non-numeric value throws
        // NumberFormatException, which is not caught here.
        for (int x = 0; x < (ns.getLength()); x++) {
          theNode = ns.item(x);
          if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            theStatusCode = Integer.parseInt(((Attr) theNode).getNodeValue());
          } else {
            // Element nodes are read through their first child, so an empty element would fail
            // with a NullPointerException.
            theStatusCode = Integer.parseInt(((Element) ns.item(x)).getFirstChild().getNodeValue());
          }
        }
      }

      if (theStatusCode == AUTHENTICATION_STATUS_OK) // success
      {
        if (isLoggingDebug())
          logDebug(getName() + ": successful authentication");
        // get session id result
        xo = xp.eval(theResponse.getDocumentElement(), XPATH_SESSION_ID);
        if (xo.getType() == XObject.CLASS_STRING) // has the session id inside
                                                  // it
        {
          mSid = xo.str();
        } else if (xo.getType() == XObject.CLASS_NODESET) {
          xo.nodeset();
          NodeList ns = xo.nodelist();
          for (int x = 0; x < (ns.getLength()); x++) {
            theNode = ns.item(x);
            if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
              mSid = ((Attr) theNode).getNodeValue();
            } else {
              mSid = ((Element) ns.item(x)).getFirstChild().getNodeValue();
            }
          }
        }
        // Stored in the HTTP session so later adaptor instances for the same user and provider find
        // it in getAuthenticated() without logging in again.
        mPageContext.getSession().setAttribute("XMLPROTOCOL_XPATHBASEADAPTOR_SESSION_ID" + getAuthenticationUrl(), mSid);
        return AUTH_STATEFULL;
      } else // have error authenticating
      {
        StringBuffer strBuff = new StringBuffer();
        xo = xp.eval(theResponse.getDocumentElement(), XPATH_AUTHENTICATION_ERROR_MSG);
        if (xo.getType() == XObject.CLASS_STRING) // has the error message
        {
          strBuff.append(xo.str() + "\n");
        } else if (xo.getType() == XObject.CLASS_NODESET) {
          xo.nodeset();
          NodeList ns = xo.nodelist();
          for (int x = 0; x < (ns.getLength()); x++) {
            theNode = ns.item(x);
            if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
              strBuff.append(((Attr) theNode).getNodeValue() + "\n");
            } else {
              strBuff.append(((Element) ns.item(x)).getFirstChild().getNodeValue() + "\n");
            }
          }
        }

        if (isLoggingDebug()) {
          logDebug(getName() + ": error authenticating with thea service provider \n Code: " + theStatusCode
              + "\nMessage(s): \n" + strBuff.toString());
        }
        return 0;
      }
    } catch (TransformerException e) {
      throw new ConversationException(e);
    }
  } // end of authenticate()

  // -------------------------------------
	// XML access functions
	// -------------------------------------	
	Document mXMLHeadlines;

	public Document getXMLHeadlines() {
		return mXMLHeadlines;
	}

	private void setXMLHeadlines(Document pXMLHeadlines) {
		mXMLHeadlines = pXMLHeadlines;
	}

	Document mXMLCategories;

	public Document getXMLCategories() {
		return mXMLCategories;
	}

	private void setXMLCategories(Document pXMLCategories) {
		mXMLCategories = pXMLCategories;
	}

	/**
   * Get category names as a string array
   */
  public String[] getCategoryNames()
  {
    return getCategoryItems(XPATH_CATEGORY_NAMES);
  } // end of getCategoryNames()

  /**
   * Get category ids as a string array
   */
  public String[] getCategoryIDs()
  {
    return getCategoryItems(XPATH_CATEGORY_IDS);
  }

  protected String[] getCategoryItems(String pExpression)
  {
    try
    {
      // Returns null until retrieveCategories has stored a document.
      if (mXMLCategories == null) return (null);
      XPathAPI xp = new XPathAPI();
      XObject xo = xp.eval(mXMLCategories, pExpression);
      Node theNode;
      String theCategories[] = null;
      
      // A non-node-set result, such as a string, yields null rather than an empty array.
      if (xo.getType() == XObject.CLASS_NODESET) {
        xo.nodeset();
        NodeList ns = xo.nodelist();
        theCategories = new String[ns.getLength()];
        for (int x = 0; x < (ns.getLength()); x++) {
          theNode = ns.item(x);
          if(theNode.getNodeType() == Node.ATTRIBUTE_NODE){
            theCategories[x] = ((Attr)theNode).getNodeValue();
          } else{
            theCategories[x] = ((Element) ns.item(x)).getFirstChild().getNodeValue();
            
          }
        }
      }
      return theCategories;
    } catch (TransformerException e) {
      if (isLoggingError()) {
        logError(getName() + ": Error parsing category names:", e);
      }
      return null;
    }
  } // end of getCategoryItems()

  // -------------------------------------
  // XML access functions
	// -------------------------------------	
	Document mXMLArticle;

	public Document getXMLArticle() {
		return mXMLArticle;
	}

	private void setXMLArticle(Document pXMLArticle) {
		mXMLArticle = pXMLArticle;
	}

	String mBookmarks = "";

	public String getBookmarks() {
		return mBookmarks;
	}

	public void setBookmarks(String pBookmarks) {
		mBookmarks = pBookmarks;
	}

	// -------------------------------------
	// General Access Functions
	// -------------------------------------	  

  public
      void retrieveHeadlines() throws ConversationException
  {
    retrieveHeadlines(null);
  }
  
  public void retrieveHeadlines(ArrayList pParameterList) throws ConversationException {
    // set cache expiration from config
    mRequestCacheExpiration = mAdaptorConfig.getCacheHeadlines();

    Document theResponse;
        
    if (pParameterList != null) { // there are passed in parameter
      int paramSize = pParameterList.size();
      String theValue;
      for (int i=0; i<paramSize; i++) {
        theValue = (String)pParameterList.get(i);
        if(theValue.startsWith("categories=")){
          // Only the categories value is URL-escaped; numHeadlines and bookmarks values are passed
          // through as given. Entries are rewritten in place, so the caller's list is changed.
          pParameterList.set(i,CATEGORIES_BEGIN + "=" + URLUtils.escapeUrlString(theValue.substring(theValue.indexOf("=")+1)) + CATEGORIES_END);
        } else if (theValue.startsWith("numHeadlines=")){
          pParameterList.set(i,NUM_HEADLINES + "=" + theValue.substring(theValue.indexOf("=")+1));
        } else if (theValue.startsWith("bookmarks=")){
          pParameterList.set(i,BOOKMARKS + "=" +theValue.substring(theValue.indexOf("=")+1));
        } else {
					// Unrecognised entries are kept as they are, already in "name=value" form.
					pParameterList.set(i,theValue);// add to parameter list
				}
			}
      if (!StringUtils.isEmpty(HEADLINES_PARAMS)) {
				// The component-level parameters are added to the caller's list, so reusing the
				// same list adds them again on every call.
				pParameterList.add(HEADLINES_PARAMS);// add to parameter list
			}
      				
			theResponse = retrieveHandler(pParameterList, getHeadlinesUrl()); // get document						
		} else { // no parameters passed in
			//check whether there are parameters defined in component
      if (!StringUtils.isEmpty(HEADLINES_PARAMS)) {
        pParameterList = new ArrayList();
        pParameterList.add(HEADLINES_PARAMS);
        theResponse = retrieveHandler(pParameterList, getHeadlinesUrl());
			}
			else { // there is nothing to pass in	
				theResponse = retrieveHandler(null, getHeadlinesUrl());
			}
		}

		/*********************************************************************	 
		 * Check if doc is Null and Get Bookmark and Set XML Feed Doc         *
		 *********************************************************************/
		if (theResponse != null) {
			try {
				XPathAPI xp = new XPathAPI();

        // Get bookmarks
        XObject xo = xp.eval(theResponse, XPATH_BOOKMARKS);
				if (xo.getType() == XObject.CLASS_NODESET) {
					xo.nodeset();
					NodeList ns = xo.nodelist();
					StringBuffer theBooks = new StringBuffer();
					Node theNode;
					// All nodes but the last get a trailing separator and the last is appended
					// alone, so three bookmarks "a","b","c" give "a,b,c" with no trailing comma.
					for (int x = 0; x < (ns.getLength() - 1); x++) {
            theNode = ns.item(x);
            if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
              theBooks.append(((Attr) theNode).getNodeValue() + BOOKMARKS_SEPARATOR);
            } else {
              theBooks.append(((Element) ns.item(x)).getFirstChild().getNodeValue() + BOOKMARKS_SEPARATOR);
            }
          }

          // An empty node set leaves the previous bookmarks unchanged rather than clearing them.
          if (ns.getLength() >= 1) {
            theNode = ns.item(ns.getLength() - 1);
            if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
              theBooks.append(((Attr) theNode).getNodeValue());
            } else {
              theBooks.append(((Element) ns.item(ns.getLength() - 1)).getFirstChild().getNodeValue());
            }
            setBookmarks(theBooks.toString());
          }
				}
      } catch (TransformerException e) {
        if (isLoggingError()) {
          logError("Error reading bookmarks: ", e);
        }
			}
      // set the headlines
      setXMLHeadlines(theResponse);
		}
  }

  public
      void retrieveCategories() throws ConversationException
  {
    retrieveCategories(null);
  }
  
  /**
   * Will retrieve the categories based on passed in parameter list and store the result in the XML document of Categories
   */
  // retrieveCategories with array of paramters
  public
      void retrieveCategories(ArrayList pParameterList) throws ConversationException
  {
    Document theResponse;
    // set cache expiration from config
    mRequestCacheExpiration = mAdaptorConfig.getCacheCategories();
    
		if (pParameterList == null) // there are no parameter passed in
		{
      if (!StringUtils.isEmpty(CATEGORY_PARAMS)) // there are parameters defined in component
      {
        pParameterList = new ArrayList();
        pParameterList.add(CATEGORY_PARAMS);
			}
		}

		else { // there are parameters passed in
      if (!StringUtils.isEmpty(CATEGORY_PARAMS)) {
				// As with headlines, the caller's list gains CATEGORY_PARAMS on each call.
				pParameterList.add( CATEGORY_PARAMS);
			}
		}
		theResponse = retrieveHandler(pParameterList, getCategoriesUrl());
		/*******************************************************************
		 * Check if doc is Null and Set XML Feed Doc * *
		 *******************************************************************/
		if (theResponse != null) {
			setXMLCategories(theResponse);
		}
  }

  public
      void retrieveArticle(String pArticleID) throws ConversationException
  {
    retrieveArticle(pArticleID, null);
  }
  
  public void retrieveArticle(String pArticleID,ArrayList pParameterList) throws ConversationException {

    Document theResponse;

    if (pParameterList == null) // there are no parameter passed in
		{
      pParameterList = new ArrayList();    
		} 

    // add article id to url
    pParameterList.add(ARTICLE_ID + "=" + URLUtils.escapeUrlString(pArticleID));
    
    // check whether there are preset params in the component
    if (!StringUtils.isEmpty(ARTICLE_PARAMS)) {
			pParameterList.add(ARTICLE_PARAMS);
    }

    // set cache expiration from config
    mRequestCacheExpiration = mAdaptorConfig.getCacheArticles();
    
    theResponse = retrieveHandler(pParameterList, getArticleUrl()); // get document

    /*******************************************************************
		 * Check if doc is Null and Set XML Feed Doc * *
		 *******************************************************************/
		if (theResponse != null) {
			setXMLArticle(theResponse);
		}
  }

  /**
   * Retrieves a document from the given url, authenticating first if required
   */
  private Document retrieveHandler(ArrayList pParameterList, String pUrl) throws ConversationException {
    // for stateful authentication make sure the user is logged in,
    // retrying the configured number of times
    int n;

    if (getAuthenticationType() == AUTH_STATEFULL) {
      if (!getAuthenticated()) {
        n = 1;
        while (n <= (mNumRetries)) {
          if (isLoggingDebug())
            logDebug(getName() + ": trying to authenticate attempt " + n);
          // authenticate() returns AUTH_STATEFULL on success and 0 on failure; a retry loop of
          // zero mNumRetries never calls it and falls straight to the exception.
          if (authenticate() == AUTH_STATEFULL) {
            if (isLoggingDebug())
              logDebug(getName() + ": authenticate success");
            break;
          }
          n++;
        }
        // Success is judged by mSid being set, either by authenticate() or found in the HTTP
        // session, not by the return value of the last attempt.
        if (!(getAuthenticated()))
        {
          throw new ConversationException(getName() + ": maximum retries to authenticate exceeded");
        }
      }
    }
    StringBuffer cacheIDParams = new StringBuffer();
    StringBuffer queryString = new StringBuffer();


    if (getAuthenticationType() == AUTH_STATELESS) {
      queryString.append("?" + USER_ID + "=" + URLUtils.escapeUrlString(getUserID()));
    } else if (getAuthenticationType() == AUTH_STATEFULL) {
    queryString.append("?" + SESSION_ID + "=" + mSid);
    } else {      queryString.append("?");    }

    if (pParameterList != null) {
      cacheIDParams.append(makeUrlParams(pParameterList));
      queryString.append(makeUrlParams(pParameterList));
    }

    n = 1;

    // The session id is appended unescaped, while the user id and article id are escaped;
    // parameters from makeUrlParams follow directly after the first parameter.
    String theUrl = pUrl + queryString.toString();
    if (isLoggingDebug())
      logDebug(getName() + ": url attempting to get: " + pUrl);

    // With mNumRetries of 0 the loop never runs and the method always throws.
    while (n <= (mNumRetries)) {
      // get document
      Document theResponse = connect(theUrl, theUrl);

      if (theResponse != null) {
        int status = getStatusCode(theResponse);

        if (status == STATUS_OK)
          return (theResponse);
        else {
          if (isLoggingDebug())
            logDebug(getName() + ": error retrieving document from the service: \n Code: " + status);
          // A response whose error XPath matches triggers a fresh authenticate() before the next
          // attempt; for stateless or no authentication that call returns at once without
          // contacting the service.
          authenticate();
          if (getAuthenticationType() == AUTH_STATEFULL) theUrl = pUrl + "?" + SESSION_ID + "=" + mSid + cacheIDParams;
          // continue document retry
        }
      }

      if (isLoggingDebug())
      {
        logDebug(getName() + ": document retry retrieval attempt " +n);
      }
      n++;
    }

    if (isLoggingError())
      logError(getName() + ": error retrieving document - maximum retries exceeded.");

    throw new ConversationException(getName() + ": error retrieving document - maximum retries exceeded");
  }

  public boolean
      supportsMultipleCategories()
  {
    return true;
  }

  /**
   * Documents with error markers return STATUS_FAIL (-1) instead of an expiration, so they are not
   * cached for the configured time.
   */
  protected long shouldCache(Document theResponse)
  {
    int status = getStatusCode(theResponse);

    if (status == STATUS_OK)
    {
      return mRequestCacheExpiration;
    }
    else
    {
      return (STATUS_FAIL);
    }
  }

  private int getStatusCode(Document pDoc) {
    Node theNode;

    try {
      XPathAPI xp = new XPathAPI();
      // check if the response contains errors
      XObject xo = xp.eval(pDoc, XPATH_RESPONSE_ERROR_MSG);

      // Any result other than a node set counts as failure, so XPATH_RESPONSE_ERROR_MSG must
      // select nodes.
      if (xo.getType() != XObject.CLASS_NODESET)
      {
        return (STATUS_FAIL);
      }

      NodeList ns = xo.nodelist();

      if (ns.getLength() <= 0) // an empty node set means no errors
      {
        return (STATUS_OK);
      }

      // log each error message
      if (isLoggingError()) {
        for (int x = 0; x < (ns.getLength()); x++) {
          theNode = ns.item(x);
          if (theNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            logError(((Attr) theNode).getNodeValue());
          } else {
            logError(((Element) ns.item(x)).getFirstChild().getNodeValue());
          }
        }
      }
      return (STATUS_FAIL);
    } catch (TransformerException e) {
      if (isLoggingError()) {
        logError(getName() + ": Error parsing response status", e);
      }
      return (STATUS_FAIL);
    }
  }

} // end XPathBaseAdaptor class
