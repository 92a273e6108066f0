package atg.portal.gear.xmlprotocol;

/**
 * The settings of one adaptor instance: how long, in milliseconds, each kind of document is cached
 */
public class AdaptorConfig {

  /**
   * Package-private and 0 until set; the example's setUp sets each to 60000, one minute.
   */
  long mCacheHeadlines;
  long mCacheCategories;
  long mCacheArticles;

  public long getCacheHeadlines() {
    return mCacheHeadlines;
  }

  public void setCacheHeadlines(long pCacheHeadlines) {
    mCacheHeadlines = pCacheHeadlines;
  }

  public long getCacheCategories() {
    return mCacheCategories;
  }

  public void setCacheCategories(long pCacheCategories) {
    mCacheCategories = pCacheCategories;
  }

  public long getCacheArticles() {
    return mCacheArticles;
  }

  public void setCacheArticles(long pCacheArticles) {
    mCacheArticles = pCacheArticles;
  }
}
