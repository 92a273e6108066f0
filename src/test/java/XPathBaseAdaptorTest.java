import static atg.portal.gear.xmlprotocol.XPathBaseAdaptor.AUTH_NONE;
import static atg.portal.gear.xmlprotocol.XPathBaseAdaptor.AUTH_STATELESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import atg.portal.gear.xmlprotocol.AdaptorConfig;
import atg.portal.gear.xmlprotocol.ConversationException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.mock.web.MockPageContext;

public class XPathBaseAdaptorTest {

  final ByteArrayOutputStream mRequests = new ByteArrayOutputStream();
  final MockPageContext mPage = new MockPageContext();
  HttpServer mProvider;

  @Before
  public void startProvider() throws Exception {
    // Port 0 lets the system choose a free port, so address() reads the real port back from the
    // server.
    mProvider = ProviderStandIn.start(0, new PrintStream(mRequests, true));
  }

  @After
  public void stopProvider() {
    mProvider.stop(0);
  }

  static String address(HttpServer pProvider) {
    return "http://127.0.0.1:" + pProvider.getAddress().getPort();
  }

  /** The session attribute that keeps the stand-in's session id */
  String sessionKey() {
    // The key ends with the login URL, so adaptors for a provider at another address use another
    // session attribute.
    return "XMLPROTOCOL_XPATHBASEADAPTOR_SESSION_ID" + address(mProvider) + "/login";
  }

  ExampleAdaptor adaptor(ExampleAdaptor pAdaptor, String pPassword) throws Exception {
    return ExampleAdaptor.setUp(pAdaptor, mPage, address(mProvider), "alice", pPassword);
  }

  ExampleAdaptor adaptor(String pPassword) throws Exception {
    return adaptor(new ExampleAdaptor(), pPassword);
  }

  /**
   * The anonymous subclass forces the authentication mode and passes a null password, so these
   * adaptors can only work if they never log in.
   */
  ExampleAdaptor adaptor(final int pAuthenticationType) throws Exception {
    return adaptor(new ExampleAdaptor() {
      protected int getAuthenticationType() {
        return pAuthenticationType;
      }
    }, null);
  }

  /** How many requests that reached the stand-in contain pText */
  int requests(String pText) {
    return requests(mRequests, pText);
  }

  static int requests(ByteArrayOutputStream pRequests, String pText) {
    // The limit of -1 keeps trailing empty strings, so the number of pieces minus one counts every
    // match, even one that ends the log; for example, "a\nb\n" split on "\n" gives three pieces,
    // which is 2 matches.
    return pRequests.toString().split(Pattern.quote(pText), -1).length - 1;
  }

  static void assertFails(String pMessageEnd, ThrowingRunnable pCall) {
    String message = assertThrows(ConversationException.class, pCall).getMessage();
    // The message is passed as the assertion text so that a failure shows the actual message.
    assertTrue(message, message.endsWith(pMessageEnd));
  }

  @Test
  public void loginKeepsTheSessionIdForTheNextAdaptorOnTheSession() throws Exception {
    adaptor("wonderland").retrieveCategories();
    String sid = (String) mPage.getSession().getAttribute(sessionKey());
    assertNotNull(sid);
    ExampleAdaptor second = adaptor("wonderland");
    second.retrieveArticle("w1");
    assertNotNull(second.getXMLArticle());
    assertEquals(1, requests("/login"));
    // The trailing "&" checks that the session id is the whole SESSION_ID value.
    assertEquals(1, requests("/article?SESSION_ID=" + sid + "&"));

    ByteArrayOutputStream otherRequests = new ByteArrayOutputStream();
    HttpServer other = ProviderStandIn.start(0, new PrintStream(otherRequests, true));
    try {
      // Bob logs in at another address within the same session, so his id goes under a different
      // key.
      ExampleAdaptor.setUp(new ExampleAdaptor(), mPage, address(other), "bob", "builder").retrieveCategories();
    } finally {
      other.stop(0);
    }
    assertEquals(1, requests(otherRequests, "/categories"));
    adaptor("wonderland").retrieveArticle("w2");
    // Still one login, so bob's login did not replace alice's session id.
    assertEquals(1, requests("/login"));
  }

  @Test
  public void categoryNamesAndIdsInTheProvidersOrder() throws Exception {
    ExampleAdaptor adaptor = adaptor("wonderland");
    adaptor.retrieveCategories();
    assertArrayEquals(new String[] {"World news", "Health", "Sport"}, adaptor.getCategoryNames());
    assertArrayEquals(new String[] {"world", "health", "sport"}, adaptor.getCategoryIDs());
  }

  @Test
  public void headlinesOfTheChosenCategoriesLeaveOutTheBookmarked() throws Exception {
    ExampleAdaptor adaptor = adaptor("wonderland");
    // The bookmarks are the modified values of the two newest headlines in the chosen categories.
    adaptor.retrieveHeadlines(new ArrayList<>(Arrays.asList("categories=world,health", "numHeadlines=2")));
    assertEquals("1005,1004", adaptor.getBookmarks());
    adaptor.retrieveHeadlines(new ArrayList<>(
        Arrays.asList("categories=world,health", "numHeadlines=3", "bookmarks=1005,1004")));
    // Passing the earlier bookmarks leaves those headlines out, and only two are expected although
    // three are asked for.
    assertEquals("1002,1001", adaptor.getBookmarks());
  }

  @Test
  public void articleById() throws Exception {
    ExampleAdaptor adaptor = adaptor("wonderland");
    adaptor.retrieveArticle("h1");
    assertEquals("Doctors advise an early vaccine.",
        adaptor.getXMLArticle().getElementsByTagName("body").item(0).getTextContent());
  }

  @Test
  public void aWrongOrMissingPasswordIsRefused() throws Exception {
    ExampleAdaptor adaptor = adaptor("wrong");
    // A refused login gives 0, and retrieveCategories then fails after its retries.
    assertEquals(0, adaptor.authenticate());
    assertFails("maximum retries to authenticate exceeded", adaptor::retrieveCategories);
    assertFails("User Name or password not set", adaptor((String) null)::authenticate);
  }

  @Test
  public void statelessAndNoLoginModesNeverLogIn() throws Exception {
    adaptor(AUTH_STATELESS).retrieveCategories();
    adaptor(AUTH_NONE).retrieveArticle("w1");
    assertEquals(0, requests("/login"));
    // The "\n" ends the logged URI, so in stateless mode the categories request carries only
    // USER_ID, with no password or session id.
    assertEquals(1, requests("/categories?USER_ID=alice\n"));
    // With no login the query starts with "&" because makeUrlParams prefixes every entry, even
    // when no parameter comes before it.
    assertEquals(1, requests("/article?&ARTICLE_ID=w1\n"));
  }

  @Test
  public void errorDocumentsAreNotCachedGoodOnesAreForTheConfiguredTime() throws Exception {
    final ExampleAdaptor adaptor = adaptor(AUTH_NONE);
    assertFails("error retrieving document - maximum retries exceeded", () -> adaptor.retrieveArticle("none"));
    assertEquals(3, requests("ARTICLE_ID=none"));

    AdaptorConfig config = new AdaptorConfig();
    config.setCacheArticles(500);
    adaptor.setAdaptorConfig(config);
    adaptor.retrieveArticle("s1");
    adaptor.retrieveArticle("s1");
    // The second call within 500 ms is answered from the cache.
    assertEquals(1, requests("ARTICLE_ID=s1"));
    Thread.sleep(600);
    adaptor.retrieveArticle("s1");
    // After 600 ms the 500 ms entry has expired, so the article is fetched again.
    assertEquals(2, requests("ARTICLE_ID=s1"));
  }

  @Test
  public void aRetryAfterANewLoginSendsTheNewSessionId() throws Exception {
    mPage.getSession().setAttribute(sessionKey(), "never-issued");
    ExampleAdaptor adaptor = adaptor("wonderland");
    adaptor.retrieveCategories();
    assertEquals(3, adaptor.getCategoryIDs().length);
    Object sid = mPage.getSession().getAttribute(sessionKey());
    assertNotEquals("never-issued", sid);
    // Exactly one categories request carries the new id, so the retry after the fresh login sent
    // it instead of the planted one.
    assertEquals(1, requests("/categories?SESSION_ID=" + sid + "\n"));
  }
}
