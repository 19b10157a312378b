package cli;

/**
 * Parametr wiersza poleceń: -nazwa lub -nazwa wartość
 */
public class Option {
    final String name;
    /**
     * When true, the option takes the next argument as its value.
     */
    final boolean hasValue;
    final String description;

    public Option(String name, boolean hasValue, String description) {
        this.name = name;
        this.hasValue = hasValue;
        this.description = description;
    }
}
