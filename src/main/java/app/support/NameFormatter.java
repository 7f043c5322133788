package app.support;

/**
 * A person's name as shown beside their comments: trimmed, with inner runs of spaces made one.
 */
public class NameFormatter {

    /**
     * null gives "". Any whitespace run, tabs included, becomes one space, e.g. " Ann\t Lee "
     * gives "Ann Lee".
     */
    public String format(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }
}
