package cryptotools.provider;

import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

/**
 * Dostawcy JCE urządzeń HSM
 */
public class Generator {
    /** Klasa dostawcy ze sterownika HSM ERACOM, szukana w classpath przy uruchomieniu */
    private static final String ERACOM_PROVIDER = "au.com.eracom.crypto.provider.ERACOMProvider";

    /**
     * Tworzy i rejestruje w java.security.Security dostawcę o nazwie ERACOM.&lt;slot&gt;
     */
    public static Provider getInstance(String name) throws Exception {
        // Only names like "ERACOM.1" pass. Anything else throws before the driver class is loaded.
        if (!name.matches("ERACOM\\.\\d+")) {
            throw new NoSuchProviderException("Nieobsługiwany dostawca " + name);
        }
        Provider provider = Security.getProvider(name);
        // A provider already registered under this name is reused, so each slot is created and
        // registered once.
        if (provider == null) {
            provider = (Provider) Class.forName(ERACOM_PROVIDER).getConstructor(int.class)
                    .newInstance(Integer.parseInt(name.substring(7)));
            Security.addProvider(provider);
        }
        return provider;
    }
}
