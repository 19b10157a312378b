/*
 * Runs CliController.main end to end, capturing standard output and the message of each exception
 * logged by the controller. It then checks the printed text, the error messages and the signatures
 * produced. Before each test, a temporary directory gets a small document and two reference files.
 * Signatures are validated with the JDK XMLSignature API against the certificate of alias podpis
 * in store.p12, and time-stamp tokens with BouncyCastle against the TSA certificate.
 */
package digitalsignature;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import digitalsignature.controller.CliController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tsa.TsaServer;

class CliControllerTest {
    /**
     * This store and password are used both to sign and to look up the verifying key.
     */
    static final String STORE = "src/test/resources/store.p12";
    static final String PASS = "haslo123";

    @TempDir
    Path dir;
    String doc;
    String files;
    String printed;
    String logged;

    @BeforeEach
    void files() throws Exception {
        doc = Files.writeString(dir.resolve("doc.xml"), "<dokument><tresc>Ala ma kota</tresc></dokument>").toString();
        // The result is a comma-joined pair of paths for -reflist. b.bin holds bytes 0, 1, 2, so
        // changing the last byte later breaks only its digest.
        files = Files.writeString(dir.resolve("a.txt"), "plik A") + ","
                + Files.write(dir.resolve("b.bin"), new byte[] {0, 1, 2});
    }

    /** Uruchamia program, zapamiętując wypisany tekst i komunikat zalogowanego wyjątku */
    void run(String... args) {
        Logger log = Logger.getLogger(CliController.class.getName());
        logged = null;
        // The filter keeps the thrown message of each record and returns false, so nothing is
        // printed. logged is reset first, so it stays null when a run logs nothing.
        log.setFilter(record -> {
            logged = record.getThrown().getMessage();
            return false;
        });
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, UTF_8));
        // The finally block restores System.out and the filter even if main throws. printed is set
        // only when main returns.
        try {
            CliController.main(args);
        } finally {
            System.setOut(stdout);
            log.setFilter(null);
        }
        printed = buffer.toString(UTF_8);
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    static X509Certificate certificate(String store, String alias, String password) throws Exception {
        return (X509Certificate) KeyStore.getInstance(new File(store), password.toCharArray()).getCertificate(alias);
    }

    /** Walidacja podstawowa podpisu przez weryfikator JDK */
    static boolean valid(Document signed) throws Exception {
        NodeList all = signed.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            // Fails the test on any SHA-1 algorithm attribute. Every Id is registered as a DOM ID
            // so that "#Id" references such as the one to SignedProperties resolve.
            assertFalse(((Element) all.item(i)).getAttribute("Algorithm").endsWith("sha1"));
            if (((Element) all.item(i)).hasAttribute("Id")) {
                ((Element) all.item(i)).setIdAttribute("Id", true);
            }
        }
        DOMValidateContext context = new DOMValidateContext(certificate(STORE, "podpis", PASS).getPublicKey(),
                signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // The working directory is the base for references that are plain file paths.
        context.setBaseURI(new File("").toURI().toString());
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    void showKeysListsAliasesOfPkcs12() {
        run("-showkeys", "-pkcs12", STORE, "-kspass", PASS);
        // Expected format: the keystore type, a size line, a blank line, then one alias per line.
        assertEquals("PKCS12\nRozmiar KeyStore'a: 1\n\npodpis\n", printed);
    }

    @Test
    void wrongOptionsAreRefusedAndLogged() {
        // Each row holds the expected logged message first and the arguments after it; copyOfRange
        // drops the message before running.
        String[][] cases = {
            {"Nieznany parametr -verify", "-verify"},
            {"Brak wartości parametru -pkcs12", "-showkeys", "-pkcs12"},
            {"Niezainicjowany KeyStore", "-showkeys"},
            {"Nie podano parametru sign ani verify", "-pkcs12", STORE, "-kspass", PASS},
            {"Nie podano parametru typu podpisu", "-sign", "-in", doc},
            {"Dla podpisu w formacie XAdES-T wymagany jest parametr -tsaurl", "-sign", "-xadest", "-in", doc},
            {"Nie podano żadnego pliku do podpisu", "-sign", "-dsig"},
            {"Nie podano slotu HSM, z którego pobrać klucz i certyfikat", "-showkeys", "-hsm"},
            {"Nie znaleziono aliasu brak w KeyStorze", "-sign", "-dsig", "-in", doc, "-pkcs12", STORE, "-kspass", PASS,
                "-keyalias", "brak"},
        };
        for (String[] c : cases) {
            run(java.util.Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0], logged);
        }
        // A missing value also prints usage, listed here by its -kspass line.
        run("-showkeys", "-pkcs12");
        assertTrue(printed.contains("-kspass <wartość>\n\tHasło do KeyStore'a"), printed);
    }

    @Test
    void xmlDsigEnvelopedWithFileReferences() throws Exception {
        run("-sign", "-dsig", "-in", doc, "-reflist", files, "-pkcs12", STORE, "-kspass", PASS, "-keyalias", "podpis");
        Document signed = parse(new FileInputStream(doc));
        // Three references: one for the whole document and one for each of a.txt and b.bin.
        assertEquals(3, signed.getElementsByTagNameNS("*", "Reference").getLength());
        assertTrue(valid(signed));

        // The first child of dokument is tresc, so this edits the signed text in memory, and
        // validation must fail.
        signed.getDocumentElement().getFirstChild().setTextContent("Ala ma psa");
        assertFalse(valid(signed));
        // The document is parsed again unchanged, so only the new byte in b.bin causes the
        // failure.
        Files.write(dir.resolve("b.bin"), new byte[] {0, 1, 3});
        assertFalse(valid(parse(new FileInputStream(doc))));
    }

    @Test
    void xadesBesDetachedToDefaultFile() throws Exception {
        // With neither -in nor -out, the signature is the root of a new file with the default name
        // in the working directory; finally removes that file.
        File out = new File("podpis.xml.XAdES_BES");
        try {
            run("-sign", "-xades", "-reflist", files, "-pkcs12", STORE, "-kspass", PASS, "-keyalias", "podpis");
            Document signed = parse(new FileInputStream(out));
            assertEquals("Signature", signed.getDocumentElement().getLocalName());
            assertEquals(3, signed.getElementsByTagNameNS("*", "Reference").getLength());
            assertTrue(valid(signed));
        } finally {
            out.delete();
        }
    }

    @Test
    void xadesTWithTimeStampFromTsa() throws Exception {
        // Port 0 takes any free port. The server is stopped after the first run so that the second
        // run cannot connect.
        HttpServer tsa = TsaServer.start(0);
        String url = "http://localhost:" + tsa.getAddress().getPort() + "/";
        String out = dir.resolve("out.xml").toString();
        String[] args = {"-sign", "-xadest", "-tsaurl", url, "-in", doc, "-reflist", files, "-out", out,
            "-pkcs12", STORE, "-kspass", PASS, "-keyalias", "podpis"};
        try {
            run(args);
        } finally {
            tsa.stop(0);
        }
        Document signed = parse(new FileInputStream(out));
        assertTrue(valid(signed));

        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(
                signed.getElementsByTagNameNS("*", "EncapsulatedTimeStamp").item(0).getTextContent())));
        ByteArrayOutputStream c14n = new ByteArrayOutputStream();
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS)
                .canonicalizeSubtree(signed.getElementsByTagNameNS("*", "SignatureValue").item(0), c14n);
        // Recomputes SHA-256 over the canonical SignatureValue and compares it with the message
        // imprint of the token.
        assertTrue(MessageDigest.isEqual(MessageDigest.getInstance("SHA256").digest(c14n.toByteArray()),
                token.getTimeStampInfo().getMessageImprintDigest()));
        X509Certificate tsaCertificate = certificate(TsaServer.KEYSTORE, "tsa", new String(TsaServer.PASSWORD));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));

        new File(out).delete();
        run(args);
        // The failed request is logged, and no output file is written.
        assertTrue(logged.contains("Connection refused"), logged);
        assertFalse(new File(out).exists());
    }

    @Test
    void hsmKeysAndSigningThroughProvider() throws Exception {
        // Points eracom.token at the test store before HSM slot 1 is selected.
        System.setProperty("eracom.token", STORE);
        run("-showkeys", "-hsm", "-slot", "1", "-kspass", PASS);
        assertEquals("CRYPTOKI\nRozmiar KeyStore'a: 1\n\npodpis\n", printed);

        run("-sign", "-xades", "-hsm", "-slot", "1", "-keyalias", "podpis", "-kspass", PASS, "-in", doc,
                "-out", "system");
        assertTrue(valid(parse(new ByteArrayInputStream(printed.getBytes(UTF_8)))));

        // A wrong password has to end in a logged error that mentions "password".
        run("-showkeys", "-hsm", "-slot", "1", "-kspass", "zle");
        assertTrue(logged.contains("password"), logged);
    }
}
