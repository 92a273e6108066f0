// Stand-in for the platform's copy of Xalan's XPathAPI: only what the adaptor calls, handed on to xalan.
package atg.apache.xpath;

import atg.apache.xpath.objects.XObject;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class XPathAPI {

  /** Evaluates pExpression with pContextNode as the context and namespace node */
  public XObject eval(Node pContextNode, String pExpression) throws TransformerException {
    return new XObject(org.apache.xpath.XPathAPI.eval(pContextNode, pExpression));
  }
}
