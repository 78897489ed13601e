/*
 * Reads command-line arguments in order through one cursor, argp; each match method consumes what
 * it matches, so callers test options one after another until more() is false.
 */
package obnotor.util;

public class CLOptions {
    String[] args;
    int argp = 0;
    String lastArg;
    String usage;

    public CLOptions(String[] args, String usage) {
        this.args = args;
        this.usage = usage;
    }

    public boolean more() {
        return argp < args.length;
    }

    public String next() {
        // usage() exits the program, so running past the last argument never returns.
        if (argp >= args.length)
            usage();
        return args[argp++];
    }

    public boolean withoutArg(String form) {
        if (argp < args.length && args[argp].equals(form)) {
            ++argp;
            return true;
        }
        return false;
    }

    public boolean withArg(String form) {
        if (argp < args.length && args[argp].equals(form)) {
            // A flag given last with no value ends the program through usage().
            if (++argp >= args.length) {
                System.err.println("*** option " + form + " requires an argument");
                usage();
            }
            lastArg = args[argp++];
            return true;
        }
        return false;
    }

    public boolean stickyArg(String form) {
        return false;
    }

    public String getArg() {
        return lastArg;
    }

    public int getIntArg() {
        // Throws NumberFormatException when the last value is not a number, or when no value has
        // been read yet.
        return Integer.parseInt(lastArg);
    }

    public void usage() {
        System.err.print("usage: ");
        if (usage != null)
            System.err.println(usage);
        else
            System.err.println("?");
        System.exit(1);
    }
}
