// Stand-in for the platform's copy of Xalan's XObject: only what the adaptor calls, handed on to xalan.
package atg.apache.xpath.objects;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class XObject {

  public static final int CLASS_STRING = org.apache.xpath.objects.XObject.CLASS_STRING;
  public static final int CLASS_NODESET = org.apache.xpath.objects.XObject.CLASS_NODESET;

  private final org.apache.xpath.objects.XObject mXObject;

  public XObject(org.apache.xpath.objects.XObject pXObject) {
    mXObject = pXObject;
  }

  public int getType() {
    return mXObject.getType();
  }

  public String str() {
    return mXObject.str();
  }

  public NodeIterator nodeset() throws TransformerException {
    return mXObject.nodeset();
  }

  public NodeList nodelist() throws TransformerException {
    return mXObject.nodelist();
  }
}
