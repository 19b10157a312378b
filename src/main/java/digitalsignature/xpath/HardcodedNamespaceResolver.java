/*
 * Maps XPath prefixes to namespace URIs for DSXPath. The ds and xades prefixes take constants from
 * DigitalSignature, two more prefixes map to fixed URIs, and reverse lookups return null.
 */
package digitalsignature.xpath;

import digitalsignature.DigitalSignature;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class HardcodedNamespaceResolver implements NamespaceContext {

     /**
      * This method returns the uri for all prefixes needed.
      * @param prefix prefix to look up
      * @return uri
      */
    public String getNamespaceURI(String prefix) {
        // A null prefix throws. Any prefix not listed is returned unchanged as its own URI, so
        // "foo" resolves to the namespace "foo".
        if(prefix == null) throw new IllegalArgumentException("No prefix provided!");
            if (prefix.equals("ds")) return DigitalSignature.DSIG_NS;
            else if (prefix.equals("xades")) return DigitalSignature.XADES_NS;
            else if (prefix.equals("xades2")) return "http://uri.etsi.org/01903/v1.1.1#";
            else if (prefix.equals("ppZP")) return "http://crd.gov.pl/xml/schematy/ppzp/";
            else return prefix;
    }

    public String getPrefix(String namespaceURI) { return null; }

    public Iterator getPrefixes(String namespaceURI) { return null; }

}
