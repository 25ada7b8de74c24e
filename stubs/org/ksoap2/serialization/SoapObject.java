/*
 * Stand-in for ksoap2-android's SoapObject: a SOAP request element with its parameters;
 * toString() gives the element as XML.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /**
     * This stub's toString writes the element as escaped XML, whereas ksoap2's SoapObject gives a
     * name{property=value; } summary and leaves the XML to the envelope's serializer.
     */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + namespace + "\">");
        for (PropertyInfo property : properties) {
            xml.append('<').append(property.name).append('>');
            if (property.value != null) {
                xml.append(property.value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            xml.append("</").append(property.name).append('>');
        }
        return xml.append("</").append(name).append('>').toString();
    }
}
