package atg.portal.gear.xmlprotocol;

/**
 * Thrown when a conversation with the content provider fails
 */
public class ConversationException extends Exception {

  public ConversationException(String pMessage) {
    super(pMessage);
  }

  /**
   * The message becomes the cause's toString(), as Exception(Throwable) sets it.
   */
  public ConversationException(Throwable pCause) {
    super(pCause);
  }
}
