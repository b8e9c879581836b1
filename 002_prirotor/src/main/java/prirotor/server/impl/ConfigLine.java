package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One parsed entry of the form name;type;owner;comment, with every field trimmed.
 */
public final class ConfigLine {

    /**
     * Extracted user name from the line
     */
    @NonNull
    public final String name;

    /**
     * Extracted type of key from the line
     */
    @NonNull
    public final String type;

    /**
     * Extracted owner from the line
     */
    @NonNull
    public final String owner;

    /**
     * Extracted comment from the line
     */
    @NonNull
    public final String comment;

    ConfigLine(@NonNull String line) {
        // Trailing empty fields are dropped by split, so "a;;;" yields only the name; missing
        // fields become "", and fields after the fourth are ignored.
        this(line.split(";"));

    }

    private ConfigLine(@NonNull String... elements) {
        name = elements.length > 0 ? elements[0].trim() : "";
        type = elements.length >= 2 ? elements[1].trim() : "";
        owner = elements.length >= 3 ? elements[2].trim() : "";
        comment = elements.length >= 4 ? elements[3].trim() : "";
    }

}
