/*
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2-android is not served on Maven Central):
 * a SOAP 1.1 envelope that writes its outgoing body and reads the body of the answer.
 */
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    /**
     * The version is ignored in this stub, whereas ksoap2 keeps it and picks the envelope
     * namespaces from it.
     */
    public SoapEnvelope(int version) {
    }

    public String write() {
        return "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + bodyOut + "</soap:Body></soap:Envelope>";
    }

    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        Element content = firstElement(body);
        if (content != null && "Fault".equals(content.getLocalName())) {
            throw new IOException(content.getTextContent());
        }
        bodyIn = content;
    }

    protected static Element firstElement(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }
}
