/*
 * Builds an XML signature by inserting a ds:Signature template from the resources either into a
 * parsed input document or into an empty one, where it becomes the root. It then fills in the
 * certificate, signing time, references, signature value and an optional RFC 3161 time stamp;
 * subclasses choose the steps in sign(). generateDocument and then buildSignaturePattern must run
 * first, because every later step goes through doc and xpath. References must be complete before
 * calculateSignatureValue, which signs ds:SignedInfo, and the time stamp must come after it,
 * because it hashes ds:SignatureValue.
 */
package digitalsignature;

import digitalsignature.keys.Keys;
import digitalsignature.xpath.DSXPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Podpis XML budowany według wzorca z zasobów: referencje, wartość podpisu, znacznik czasu i zapis wyniku
 */
public abstract class DigitalSignature {
    public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String SIGNED_PROPS_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    public static final String ENVELOPED_TRANSFORM = DSIG_NS + "enveloped-signature";

    /** Identyfikatory algorytmów XMLDSig dla nazw algorytmów JCA */
    private static final Map<String, String> ALGORITHMS = Map.of("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256",
            "SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

    static {
        // Runs once when the class loads, so the Santuario library is initialised before any
        // Canonicalizer.getInstance call.
        Init.init();
    }

    protected Keys keys;
    protected File in;
    protected ArrayList<File> filesRefList = new ArrayList<>();

    private Document doc;
    private DSXPath xpath;
    private Provider provider;
    private String tsaUrl;
    /**
     * "system" sends the output to standard output, any other value is a file path, and null falls
     * back to the input file or a default name in render.
     */
    private String out;
    private String signatureType;

    public abstract void sign() throws Exception;

    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    public void setTSAUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setOut(String out) {
        this.out = out;
    }

    /**
     * @param list lista plików po przecinku, do których zostaną dodane referencje
     */
    public void setFilesRefList(String list) {
        // Names are not trimmed, so "a.txt, b.bin" gives a second path starting with a space. An
        // empty string adds one File with an empty path.
        for (String name : list.split(",")) {
            filesRefList.add(new File(name));
        }
    }

    /**
     * Wczytuje podpisywany dokument XML, do którego zostanie dołączony podpis
     */
    public void generateDocument(File in) throws Exception {
        doc = newDocumentBuilder().parse(in);
        // Keeping the input lets render default to writing back over this same file.
        this.in = in;
    }

    /**
     * Tworzy pusty dokument, którego korzeniem będzie podpis
     */
    public void generateDocument() throws Exception {
        // in stays null here, so render names the output podpis.xml.<type>.
        doc = newDocumentBuilder().newDocument();
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the lookups and elements built with DSIG_NS below.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    /**
     * Wstawia do dokumentu element ds:Signature ze wzorca patterns/&lt;name&gt;.xml
     */
    protected void buildSignaturePattern(String name) throws Exception {
        Element pattern = newDocumentBuilder()
                .parse(DigitalSignature.class.getResourceAsStream("patterns/" + name + ".xml")).getDocumentElement();
        // If the document has a root, the signature becomes its last child (enveloped). In an
        // empty document it becomes the root itself (detached).
        Node root = doc.getDocumentElement() != null ? doc.getDocumentElement() : doc;
        root.appendChild(doc.importNode(pattern, true));
        xpath = new DSXPath(doc, pattern.getAttribute("Id"));
        // Used by render for the default file name; for example, the name XAdES_BES gives
        // podpis.xml.XAdES_BES.
        signatureType = name;
    }

    protected void setCertificate(X509Certificate certificate) throws Exception {
        byte[] encoded = certificate.getEncoded();
        xpath.getX509CertificateElement().setTextContent(base64(encoded));
        Element signingCertificate = (Element) xpath.getSigningCertificateElement();
        // Only templates that contain a signing-certificate block get its SHA-256 digest of the
        // DER encoding, the issuer in RFC 2253 form and the serial number in decimal.
        if (signingCertificate != null) {
            setText(signingCertificate, "DigestValue", base64(MessageDigest.getInstance("SHA256").digest(encoded)));
            setText(signingCertificate, "X509IssuerName", certificate.getIssuerX500Principal().getName());
            setText(signingCertificate, "X509SerialNumber", certificate.getSerialNumber().toString());
        }
    }

    protected void setSigningTime() throws Exception {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        xpath.getSigningTimeElement().setTextContent(Instant.now().toString());
    }

    protected void addReferenceSignedProperties(String digest, String type) throws Exception {
        Element signedProperties = (Element) xpath.getSignedPropertiesElement();
        // The digest covers the canonical SignedProperties as they are now, so the certificate and
        // signing time must be set before this call.
        appendReference("#" + signedProperties.getAttribute("Id"), type, null, digest, canonicalize(signedProperties));
    }

    /**
     * Referencja do podpisywanego dokumentu, którego skrót liczony jest bez elementu podpisu
     */
    protected void addReference(String transform, String digest) throws Exception {
        Node signature = xpath.getSignatureElement();
        Node parent = signature.getParentNode();
        Node next = signature.getNextSibling();
        // The signature is detached so that the whole-document digest leaves it out, matching what
        // an enveloped-signature transform removes on verification. insertBefore with a null next
        // sibling appends, which puts the signature back in place when it was last.
        parent.removeChild(signature);
        byte[] document = canonicalize(doc);
        parent.insertBefore(signature, next);
        appendReference("", null, transform, digest, document);
    }

    protected void addFileReference(String digest, File file) throws Exception {
        // The path is used verbatim as the URI, and the raw bytes are hashed with no transform, so
        // a verifier must resolve the same path.
        appendReference(file.getPath(), null, null, digest, Files.readAllBytes(file.toPath()));
    }

    private void appendReference(String uri, String type, String transform, String digest, byte[] data)
            throws Exception {
        // Each reference is appended to the end of SignedInfo, so the order of the add calls fixes
        // the order of the references.
        Element reference = appendElement(xpath.getSignedInfoElement(), "Reference");
        reference.setAttribute("URI", uri);
        if (type != null) {
            reference.setAttribute("Type", type);
        }
        if (transform != null) {
            appendElement(appendElement(reference, "Transforms"), "Transform").setAttribute("Algorithm", transform);
        }
        // ALGORITHMS maps only SHA256 and SHA256withRSA.
        appendElement(reference, "DigestMethod").setAttribute("Algorithm", ALGORITHMS.get(digest));
        appendElement(reference, "DigestValue").setTextContent(base64(MessageDigest.getInstance(digest).digest(data)));
    }

    private Element appendElement(Node parent, String name) {
        return (Element) parent.appendChild(doc.createElementNS(DSIG_NS, "ds:" + name));
    }

    /**
     * Podpisuje kluczem prywatnym (w HSM przez jego dostawcę) kanoniczną postać ds:SignedInfo
     */
    protected void calculateSignatureValue(String algorithm) throws Exception {
        Element signedInfo = (Element) xpath.getSignedInfoElement();
        ((Element) signedInfo.getElementsByTagNameNS(DSIG_NS, "SignatureMethod").item(0))
                .setAttribute("Algorithm", ALGORITHMS.get(algorithm));
        // Without a provider, JCA picks the first one that supports the algorithm; with one (for
        // example an HSM), both the key and the signing stay with that provider.
        Signature signature = provider == null ? Signature.getInstance(algorithm)
                : Signature.getInstance(algorithm, provider);
        signature.initSign(keys.getPrivate());
        signature.update(canonicalize(signedInfo));
        xpath.getSignatureValueElement().setTextContent(base64(signature.sign()));
    }

    /**
     * Pobiera z serwera TSA (RFC 3161) znacznik czasu dla kanonicznej postaci ds:SignatureValue
     */
    protected void setSignatureTimeStamp() throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to put its certificate in the token, so the token can be checked without a
        // separate certificate.
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA256").digest(canonicalize(xpath.getSignatureValueElement())),
                new BigInteger(64, new SecureRandom()));

        HttpURLConnection connection = (HttpURLConnection) URI.create(tsaUrl).toURL().openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream body = connection.getOutputStream()) {
            body.write(request.getEncoded());
        }
        TimeStampResponse response = new TimeStampResponse(connection.getInputStream());
        // validate throws if the response does not match the request, for example by imprint or by
        // the random 64-bit nonce. A matching response can still carry a refusal status with no
        // token, which is handled next.
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new Exception("Serwer znacznika czasu odrzucił żądanie: " + response.getStatusString());
        }
        xpath.getEncapsulatedTimeStampElement().setTextContent(base64(response.getTimeStampToken().getEncoded()));
    }

    /**
     * Zapisuje dokument bez zmian: na ekran (-out system), do pliku -out, do pliku -in lub do podpis.xml.&lt;typ&gt;
     */
    protected void render() throws Exception {
        // The output is chosen in order: standard output for "system", then the -out path, then
        // the input file, then podpis.xml.<signatureType>. newTransformer() is the identity
        // transform, so the tree is written without any reformatting.
        StreamResult result = "system".equals(out) ? new StreamResult(System.out)
                : new StreamResult(new File(out != null ? out : in != null ? in.getPath() : "podpis.xml." + signatureType));
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), result);
    }

    private static byte[] canonicalize(Node node) throws Exception {
        ByteArrayOutputStream c14n = new ByteArrayOutputStream();
        // Inclusive canonicalisation without comments is used for every digest, the signed
        // ds:SignedInfo and the time-stamp imprint.
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(node, c14n);
        return c14n.toByteArray();
    }

    private static void setText(Element parent, String localName, String text) {
        // Only the first matching descendant in the ds namespace is set.
        parent.getElementsByTagNameNS(DSIG_NS, localName).item(0).setTextContent(text);
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
