/*
 * Follows the same steps as the XAdES-BES signer but on the XAdES_T template, adding a signature
 * time stamp before rendering.
 */
package digitalsignature.xades;

import digitalsignature.DigitalSignature;

import java.io.File;
import java.util.Iterator;

public class XAdES_T extends DigitalSignature {

    @Override
    public void sign() throws Exception {
        buildSignaturePattern("XAdES_T");
        setCertificate(keys.getCertificate());
        setSigningTime();
        addReferenceSignedProperties("SHA256", SIGNED_PROPS_TYPE);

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
        // The time stamp is requested only after the signature value exists, because a XAdES-T
        // time stamp covers that value.
        setSignatureTimeStamp();
        render();
    }
}
