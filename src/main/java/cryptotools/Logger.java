package cryptotools;

/**
 * Wypisuje komunikaty programu na standardowe wyjście
 */
public class Logger {
    public static void log(String message) {
        // Messages go to standard output, not standard error.
        System.out.println(message);
    }
}
