/*
 * Command-line entry point that registers the accepted options, parses the arguments and then
 * signs files, lists key-store aliases, or both. The constructor runs a fixed sequence: option
 * validation, key-store opening, then key loading and signing when sign is given, then alias
 * listing when showkeys is given. The parser, the key holder and the optional HSM provider are
 * fields shared by the private steps. The provider is set only on the HSM branch and is later
 * handed to the signer. Any failure comes out as an exception, which main logs.
 */
package digitalsignature.controller;

import cli.Option;
import cli.Usage;

import cryptotools.provider.Generator;

import digitalsignature.DigitalSignature;
import digitalsignature.keys.Keys;
import digitalsignature.xades.XAdES;
import digitalsignature.xades.XAdES_T;
import digitalsignature.xmldsig.XmlDsig;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CliController {
    private Usage usage;

    private Keys keys;
    /**
     * Stays null unless the HSM branch of initKeys runs, and initSign uses that null to decide
     * whether to pass a provider to the signer.
     */
    private Provider provider = null;

    public static void main(String[] args) {
        ArrayList<Option> options = new ArrayList<>();
        options.add(new Option("sign", false, "Podpisywanie"));
        options.add(new Option("showkeys", false, "Pokaż aliasy dostępne w KeyStore"));
        options.add(new Option("xades", false, "Format XAdES-BES"));
        options.add(new Option("xadest", false, "Format XAdES-T ze znacznikiem czasu"));
        options.add(new Option("dsig", false, "Format XmlDsig"));
        options.add(new Option("tsaurl", true, "Adres serwera znacznika czasu (tylko dla XAdES-T)"));
        options.add(new Option("in", true, "Plik który należy podpisać"));
        options.add(
                new Option("reflist", true, "Lista plików po przecinku, do których tworzyć referencje w podpisie"));
        options.add(new Option("hsm", false, "Użyj urządzenia HSM jako KeyStore"));
        options.add(new Option("slot", true, "Numer slotu w HSM z którego pobierać klucze oraz certyfikaty (domyślnie 1)"));
        options.add(new Option("pkcs12", true,
                "Ścieżka do pliku w formacie PKCS#12 zawierającego KeyStore z certyfikatem i kluczem prywatnym"));
        options.add(new Option("kspass", true, "Hasło do KeyStore'a"));
        options.add(new Option("keyalias", true, "Alias certyfikatu w KeyStore użytego do podpisu"));
        options.add(new Option("out", true, "Wyjście na jakim skrypt ma zapisać wynik. \n"
                + " system - wynik zostanie wyświetlony na ekranie\n"
                + " <nazwa_pliku> - wynik zostanie zapisany do pliku\n"
                + "Jeśli nie będzie podanego parametru to wynik zostanie zapisany w pliku wskazywanym przez parametr in lub w standardowym pliku podpis.xml.<typ_podpisu>"));
        
        try {
            new CliController(args, options);
        } catch (Exception ex) {
            // The exception is logged at SEVERE with a null message, so the stack trace is the
            // only output.
            Logger.getLogger(CliController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public CliController(String[] args, ArrayList<Option> options) throws Exception {
        usage = new Usage(args);
        usage.setOptions(options);
        // Parsing has to run before the first checkOption call, because every later step reads the
        // parsed options.
        usage.parse();

        // Validation runs before initKeys, so a bad combination of options fails before any key
        // store or device is opened.
        checkOptions();
        initKeys();

        if (usage.checkOption("sign")) {
            // Keys must come after initKeys, since each Keys lookup throws when its store was
            // never initialised. With neither hsm nor pkcs12 given, nothing is loaded.
            getKeys();
            initSign();
        }
        if (usage.checkOption("showkeys")) {
            keys.showAliases();
        }
    }

    /**
     * Rules applied in order, each throwing on failure. For example, "-sign -xadest -in a.xml"
     * without -tsaurl passes the first two checks and fails the third.
     */
    private void checkOptions() throws Exception {
        if (!usage.checkOption("sign") && !usage.checkOption("verify") && !usage.checkOption("showkeys")) {
            throw new Exception("Nie podano parametru sign ani verify");
        }

        if (usage.checkOption("sign") && !usage.checkOption("xades") && !usage.checkOption("xadest")
                && !usage.checkOption("dsig")) {
            throw new Exception("Nie podano parametru typu podpisu");
        }

        if (usage.checkOption("xadest") && !usage.checkOption("tsaurl")) {
            throw new Exception("Dla podpisu w formacie XAdES-T wymagany jest parametr -tsaurl");
        }

        // A sign run needs at least one of in or reflist; either one alone is enough.
        if (usage.checkOption("sign") && !usage.checkOption("in") && !usage.checkOption("reflist")) {
            throw new Exception("Nie podano żadnego pliku do podpisu");
        }

        if (usage.checkOption("hsm") && !usage.checkOption("slot")) {
            throw new Exception("Nie podano slotu HSM, z którego pobrać klucz i certyfikat");
        }
    }

    private void initKeys() throws Exception {
        keys = new Keys();
        if (usage.checkOption("hsm")) {
            // The provider name is a fixed prefix, a dot and the slot value, with "1" passed as
            // the fallback.
            provider = Generator.getInstance("ERACOM." + usage.getOptionValue("slot", "1"));
            // For an HSM, kspass is used as the device password when the store is loaded.
            keys.initKeyStoreHSM(provider, usage.getOption("kspass"));
        } else if (usage.checkOption("pkcs12")) {
            keys.initKeyStorePKCS12(usage.getOption("pkcs12"), usage.getOption("kspass"));
        }
    }

    private void getKeys() throws Exception {
        if (usage.checkOption("hsm")) {
            keys.getKeysFromHSM(usage.getOption("keyalias"), usage.getOption("kspass"));
        } else if (usage.checkOption("pkcs12")) {
            keys.getKeysFromPKCS12File(usage.getOption("keyalias"), usage.getOption("kspass"));
        }
    }

    private void initSign() throws Exception {
        // The branches are tested in the order dsig, xades, xadest, so if several are given the
        // first wins. checkOptions guarantees that at least one is set whenever sign is.
        DigitalSignature signer = null;
        if (usage.checkOption("dsig")) {
            signer = new XmlDsig();
            signer.setKeys(keys);
        } else if (usage.checkOption("xades")) {
            signer = new XAdES();
            signer.setKeys(keys);
        } else if (usage.checkOption("xadest")) {
            signer = new XAdES_T();
            signer.setKeys(keys);
            signer.setTSAUrl(usage.getOption("tsaurl"));
        }

        if (usage.checkOption("in"))  {
            signer.generateDocument(new File(usage.getOption("in")));
        } else {
            signer.generateDocument();
        }
        
        // The provider is passed only after the document has been generated.
        if (provider != null) {
            signer.setProvider(provider);
        }

        if (usage.checkOption("reflist")) {
            signer.setFilesRefList(usage.getOption("reflist"));
        }
        if (usage.checkOption("out")) {
            signer.setOut(usage.getOption("out"));
        }
        // Signing runs last, after the input, provider, reference list and output have all been
        // set on the signer.
        signer.sign();
    }
}
