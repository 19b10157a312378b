/*
 * Checks the arguments against the Option list from setOptions and maps each matched option name
 * to its value, or to null for a flag. Call parse after setOptions and before the check and get
 * methods, which only read that map.
 */
package cli;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parser parametrów wiersza poleceń
 */
public class Usage {
    private String[] args;
    private ArrayList<Option> options = new ArrayList<>();
    private HashMap<String, String> given = new HashMap<>();

    public Usage(String[] args) {
        this.args = args;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    /**
     * Odczytuje parametry; przy nieznanym parametrze lub braku wartości wyświetla pomoc i rzuca wyjątek
     */
    public void parse() throws Exception {
        for (int i = 0; i < args.length; i++) {
            Option option = null;
            // The loop does not stop at a match, so if two Options share a name, the later one is
            // used.
            for (Option o : options) {
                if (args[i].equals("-" + o.name)) {
                    option = o;
                }
            }
            // Only a value-taking option in last place fails here. Otherwise the next argument is
            // taken unchecked, so "-pkcs12 -kspass" stores "-kspass" as the value.
            if (option == null || (option.hasValue && i + 1 == args.length)) {
                printUsage();
                throw new Exception(option == null ? "Nieznany parametr " + args[i] : "Brak wartości parametru " + args[i]);
            }
            // A repeated option overwrites its earlier value.
            given.put(option.name, option.hasValue ? args[++i] : null);
        }
    }

    private void printUsage() {
        System.out.println("Parametry:");
        for (Option o : options) {
            System.out.println(" -" + o.name + (o.hasValue ? " <wartość>" : "") + "\n\t" + o.description);
        }
    }

    public boolean checkOption(String name) {
        return given.containsKey(name);
    }

    public String getOption(String name) {
        return given.get(name);
    }

    /**
     * The default applies only when the option is absent; a flag that was given returns null.
     */
    public String getOptionValue(String name, String defaultValue) {
        return given.getOrDefault(name, defaultValue);
    }
}
