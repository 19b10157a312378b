/*
 * Zastępnik sterownika JCE urządzenia HSM ERACOM na potrzeby testów i prób: dostawca "ERACOM.<slot>" z KeyStore
 * "CRYPTOKI", którego zawartością jest plik PKCS#12 z właściwości systemowej eracom.token, i z podpisem SHA256withRSA JDK.
 */
package au.com.eracom.crypto.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class ERACOMProvider extends Provider {

    public ERACOMProvider(int slot) {
        super("ERACOM." + slot, "1.0", "Zastępnik sterownika HSM ERACOM");
        put("KeyStore.CRYPTOKI", Token.class.getName());
        put("Signature.SHA256withRSA", "sun.security.rsa.RSASignature$SHA256withRSA");
    }

    public static class Token extends KeyStoreSpi {
        private final KeyStore token;

        public Token() throws KeyStoreException {
            token = KeyStore.getInstance("PKCS12");
        }

        public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException,
                java.security.NoSuchAlgorithmException {
            try (InputStream file = new FileInputStream(System.getProperty("eracom.token"))) {
                token.load(file, password);
            }
        }

        public Key engineGetKey(String alias, char[] password) {
            return call(() -> token.getKey(alias, password));
        }

        public Certificate engineGetCertificate(String alias) {
            return call(() -> token.getCertificate(alias));
        }

        public Enumeration<String> engineAliases() {
            return call(token::aliases);
        }

        public int engineSize() {
            return call(token::size);
        }

        public boolean engineIsKeyEntry(String alias) {
            return call(() -> token.isKeyEntry(alias));
        }

        private interface Call<T> {
            T run() throws Exception;
        }

        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // Nieużywane przez program
        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
