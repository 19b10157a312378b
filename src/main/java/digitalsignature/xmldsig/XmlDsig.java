/*
 * Produces a plain XML-DSig signature. Unlike the XAdES signers it adds no signing time and no
 * signed-properties reference, only the certificate, an enveloped reference to the input when that
 * file exists, and one reference per listed file, then signs with SHA256withRSA and renders.
 */
package digitalsignature.xmldsig;

import digitalsignature.DigitalSignature;

import java.io.File;
import java.util.Iterator;

public class XmlDsig extends DigitalSignature {

    @Override
    public void sign() throws Exception {
        buildSignaturePattern("XmlDsig");
        setCertificate(keys.getCertificate());
        if (in != null && in.exists()) {
            addReference(ENVELOPED_TRANSFORM, "SHA256"); // Dodawanie referencji do podpisywanego dokumentu XML.
        }
        if (filesRefList.size() > 0) {
            Iterator rfI = filesRefList.iterator();
            while (rfI.hasNext()) {
                addFileReference("SHA256", (File)rfI.next());
            }
        }
        calculateSignatureValue("SHA256withRSA");
        render();
    }
}
