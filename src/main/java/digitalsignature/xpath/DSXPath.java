/*
 * Locates nodes of one signature inside a DOM document by XPath, with every query anchored at the
 * ds:Signature element whose Id equals the id given to the constructor. The ds and xades prefixes
 * are resolved through the namespace context installed in the constructor, so a query matches only
 * when the document uses the URIs that resolver returns. Each getter compiles its expression
 * afresh and evaluates it as XPathConstants.NODE, which returns the first match in document order
 * or null when there is none.
 */
package digitalsignature.xpath;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DSXPath {

    private XPathFactory factory = XPathFactory.newInstance();
    /**
     * Each instance gets its own XPath object, because javax.xml.xpath does not make XPath objects
     * thread-safe.
     */
    private XPath xpath = factory.newXPath();
    private Document doc = null;
    private String signatureId = null;

    public DSXPath(Document doc, String signatureId) {
        // The namespace context has to be set before any expression is compiled; otherwise the ds
        // and xades prefixes in every query would be unresolved.
        xpath.setNamespaceContext(new HardcodedNamespaceResolver());
        this.doc = doc;
        this.signatureId = signatureId;
    };

    /*
     * Zwraca element <ds:Signature> szukanej sygnatury
     */
    public Node getSignatureElement() throws XPathExpressionException {
        // The signature id is inserted between single quotes. For an id of Sig1 this gives
        // //ds:Signature[@Id='Sig1'], which searches the whole document at any depth.
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca element <ds:SignatureValue> szukanej sygnatury
     */
    public Node getSignatureValueElement() throws XPathExpressionException {
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']/ds:SignatureValue")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <QualifyingProperties> zgodnie ze standardem XAdES
     */
    public Node getQualifyingPropertiesElement() throws XPathExpressionException {
        // QualifyingProperties is searched for only as a direct child of a ds:Object inside the
        // matched signature, so a signature without it yields null.
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']"
                                            + "/ds:Object/xades:QualifyingProperties")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <SignedProperties> zgodnie ze standardem XAdES
     */
    public Node getSignedPropertiesElement() throws XPathExpressionException {
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']"
                                                + "/ds:Object/xades:QualifyingProperties/xades:SignedProperties")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <X509Certificate> zgodnie ze standardem W3C XMLDSig
     */
    public Node getX509CertificateElement() throws XPathExpressionException {
        // This returns the certificate carried in KeyInfo, while getSigningCertificateElement
        // returns the XAdES reference to that certificate inside SignedProperties.
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']"
                                                + "/ds:KeyInfo/ds:X509Data/ds:X509Certificate")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <SigningCertificate> zgodnie ze standardem XAdES
     */
    public Node getSigningCertificateElement() throws XPathExpressionException {
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']/"
                                                + "ds:Object/xades:QualifyingProperties/xades:SignedProperties"
                                                + "/xades:SignedSignatureProperties/xades:SigningCertificate")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <SigningTime> zgodnie ze standardem XAdES
     */
    public Node getSigningTimeElement() throws XPathExpressionException {
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']"
                                                + "/ds:Object/xades:QualifyingProperties/xades:SignedProperties"
                                                + "/xades:SignedSignatureProperties/xades:SigningTime")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <SignedInfo> zgodnie ze standardem W3C XMLDSig
     */
    public Node getSignedInfoElement() throws XPathExpressionException {
        // SignedInfo is the part the signature value is calculated over, and it is a direct child
        // of ds:Signature.
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']/ds:SignedInfo")
                .evaluate(doc, XPathConstants.NODE);
    }

    /*
     * Zwraca <EncapsulatedTimeStamp> zprzechwyconych odpowiedzi TSA
     */
    public Node getEncapsulatedTimeStampElement() throws XPathExpressionException {
        // The path runs through UnsignedProperties, so it returns null for any signature that
        // carries no SignatureTimeStamp.
        return (Node) xpath.compile("//ds:Signature[@Id='"+ signatureId +"']/ds:Object"
                                                 + "/xades:QualifyingProperties/xades:UnsignedProperties"
                                                 + "/xades:UnsignedSignatureProperties/xades:SignatureTimeStamp"
                                                 + "/xades:EncapsulatedTimeStamp")
                .evaluate(doc, XPathConstants.NODE);
    }
}
