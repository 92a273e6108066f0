// The example start. An adaptor for the provider stand-in, as a generated one would be, and a main that does
// the hosting portal page's part: it makes the page context, the config and the adaptor, and calls it.
// Arguments: address user password categories numHeadlines articleId

import atg.portal.gear.xmlprotocol.AdaptorConfig;
import atg.portal.gear.xmlprotocol.ConversationException;
import atg.portal.gear.xmlprotocol.XPathBaseAdaptor;

import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.jsp.PageContext;

import org.springframework.mock.web.MockPageContext;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Sets only the XPath expressions; every request is made through inherited methods.
 */
public class ExampleAdaptor extends XPathBaseAdaptor {

  static {
    // These are inherited static fields, so once this class is initialized the values hold for
    // every XPathBaseAdaptor subclass in the JVM.
    XPATH_RESPONSE_ERROR_MSG = "/provider/@error";
    XPATH_AUTHENTICATION_STATUS = "/provider/status";
    XPATH_AUTHENTICATION_ERROR_MSG = "/provider/reason";
    XPATH_SESSION_ID = "/provider/sid";
    XPATH_CATEGORY_NAMES = "/provider/folder/@title";
    XPATH_CATEGORY_IDS = "/provider/folder/@id";
    // Bookmarks are the modified values of the headlines returned; sending them back as bookmarks
    // leaves those headlines out of the next answer.
    XPATH_BOOKMARKS = "/provider/headline/@modified";
  }

  /** Sets up pAdaptor for the stand-in at pAddress, as the page does, caching each document for a minute */
  public static ExampleAdaptor setUp(ExampleAdaptor pAdaptor, PageContext pPageContext, String pAddress,
      String pUser, String pPassword) throws Exception {
    AdaptorConfig config = new AdaptorConfig();
    // 60000 ms is one minute, for each kind of document.
    config.setCacheCategories(60000);
    config.setCacheHeadlines(60000);
    config.setCacheArticles(60000);
    pAdaptor.setAdaptorConfig(config);
    pAdaptor.setAuthenticationUrl(pAddress + "/login");
    pAdaptor.setCategoriesUrl(pAddress + "/categories");
    pAdaptor.setHeadlinesUrl(pAddress + "/headlines");
    pAdaptor.setArticleUrl(pAddress + "/article");
    pAdaptor.setUserID(pUser);
    pAdaptor.setPassword(pPassword);
    // With 3, an article the provider refuses is asked for three times, as the test counts.
    pAdaptor.setNumRetries(3);
    pAdaptor.init(pPageContext);
    return pAdaptor;
  }

  public static void main(String[] args) throws Exception {
    ExampleAdaptor adaptor = setUp(new ExampleAdaptor(), new MockPageContext(), args[0], args[1], args[2]);
    try {
      adaptor.retrieveCategories();
      String[] names = adaptor.getCategoryNames();
      String[] ids = adaptor.getCategoryIDs();
      // Names and ids are read as parallel arrays, one pair per folder, in the provider's order.
      for (int i = 0; i < ids.length; i++) {
        System.out.println("category " + ids[i] + ": " + names[i]);
      }
      ArrayList<String> params = new ArrayList<>(Arrays.asList("categories=" + args[3], "numHeadlines=" + args[4]));
      adaptor.retrieveHeadlines(new ArrayList<>(params));
      System.out.println("headlines: " + text(adaptor.getXMLHeadlines()));
      System.out.println("bookmarks: " + adaptor.getBookmarks());
      // The second request sends back the bookmarks of the first, so it lists only headlines not
      // shown yet.
      params.add("bookmarks=" + adaptor.getBookmarks());
      adaptor.retrieveHeadlines(params);
      System.out.println("headlines left: " + text(adaptor.getXMLHeadlines()));
      adaptor.retrieveArticle(args[5]);
      System.out.println("article: " + text(adaptor.getXMLArticle()));
    } catch (ConversationException e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Serializes through DOM Level 3 Load and Save; the cast throws ClassCastException where the
   * implementation lacks it.
   */
  static String text(Document pDoc) {
    return ((DOMImplementationLS) pDoc.getImplementation()).createLSSerializer().writeToString(pDoc);
  }
}
