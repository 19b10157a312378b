package digitalsignature.keys;

import cryptotools.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Holds one keystore and the key and certificate read from it by alias. An init method must run
 * first; otherwise the getters for keys and showAliases throw.
 */
public class Keys {

    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
    private X509Certificate certificate = null;
    private X509Certificate[] certificateChain = null;

    private KeyStore ks;

    /**
     * Inicjalizacja KeyStore'a przechowywanego w pliku PKC12
     * 
     * @param pfxFile ścieżka do pliku w formacie PKCS#12
     * @param password hasło do KeyStore'a
     * @throws KeyStoreException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException 
     */
    public void initKeyStorePKCS12(String pfxFile, String password) throws KeyStoreException, FileNotFoundException,
            IOException, NoSuchAlgorithmException, CertificateException {
        ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream pfx = new FileInputStream(pfxFile)) {
            // The stream is closed by try-with-resources once load returns or fails.
            ks.load(pfx, password.toCharArray());
        }
    }

    /**
     * Inicjalizacja KeyStore'a przechowywanego w CyptoTokenie HSM ERACOM
     * 
     * @param provider obiekt klasy Provider reprezentujący obsługę HSM
     * @param password hasło dostępu do HSM
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void initKeyStoreHSM(Provider provider, String password) throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException {
        // The provider must be registered under its name, otherwise getInstance throws
        // NoSuchProviderException.
        ks = KeyStore.getInstance("CRYPTOKI", provider.getName());
        // A null stream loads the keystore from the token itself; the password is the token login.
        ks.load(null, password.toCharArray());
    }

    /**
     * Uzyskuje pary kluczy z KeyStor'a PKCS#12
     * 
     * @param alias ałias certyfikatu (pary kluczy) który zostanie zaczytany z KS
     * @param password hasło do KeyStore'a
     * @throws Exception
     */
    public void getKeysFromPKCS12File(String alias, String password) throws Exception {
        if (ks == null) {
            throw new Exception("Niezainicjowany KeyStore");
        }

        // isKeyEntry is false both for unknown aliases and for certificate-only entries, so both
        // are rejected.
        if (ks.isKeyEntry(alias)) {
            privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
            certificate = (X509Certificate) ks.getCertificate(alias);
        } else {
            throw new Exception("Nie znaleziono aliasu " + alias + " w KeyStorze");
        }
    }

    /**
     * Uzyskuje pary kluczy z urządzenia HSM
     *
     * @param alias ałias certyfikatu (pary kluczy) który zostanie zaczytany z KS
     * @param password hasło do HSM
     * @throws Exception
     */
    public void getKeysFromHSM(String alias, String password) throws Exception {
        if (ks == null) {
            throw new Exception("Niezainicjowany KeyStore");
        }

        if (ks.isKeyEntry(alias)) {
            certificate = (X509Certificate) ks.getCertificate(alias);
            privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
        } else {
            throw new Exception("Nie znaleziono aliasu " + alias + " w KeyStorze");
        }
    }

    /**
     * Wyświetla aliasy skojarzone z posiadanymi w KeyStore'rze pares kluczy oraz certyfikatami
     * 
     * @throws KeyStoreException
     * @throws Exception
     */
    public void showAliases() throws KeyStoreException, Exception {
        if (ks == null) {
            throw new Exception("Niezainicjowany KeyStore");
        }

        // Output is the keystore type, its entry count, then one alias per line.
        Logger.log(ks.getType());
        Logger.log("Rozmiar KeyStore'a: " + ks.size() + "\n");

        for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
            Logger.log("" + en.nextElement());
        }
    }

    public PublicKey getPublic() {
        return publicKey;
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
