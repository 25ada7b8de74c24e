/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: sends a SoapObject and gives back
 * the operation's result element, as its text.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() throws IOException {
        Element result = firstElement((Element) bodyIn);
        if (result == null) {
            throw new IOException("No result in the answer");
        }
        return result.getTextContent();
    }
}
