package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class JsCodeBuilder {

	private static final Pattern placeholderPattern = Pattern.compile("");

	private static final Pattern exponentPattern = Pattern.compile("");

    /**
     * A list of reserved words that must not be used as identifiers
     */
    private static List<String> reservedWords = Arrays.asList(
            "", "", "", "for", "let", "new",
            "", "var", "case", "else", "enum", "eval", "false", "null", "this",
            "true", "void", "with", "break", "catch", "class", "const", "super",
            "throw", "while", "", "delete", "export", "import", "public",
            "return", "static", "switch", "typeof", "default", "extends", "finally",
            "package", "private", "continue", "debugger", "function", "arguments",
            "interface", "protected", "implements", "instanceof");

    /**
     * Contains all assignments of the variable declaration.
     */
	private final ArrayList<String> declarations = new ArrayList<>();

    /**
     * Counts the usage of variable and string names.
     * If the usage is above a certain threshold, we introduce an alias identifier
     */
	private final HashMap<String, Integer> usageCounts = new HashMap<>();

    /**
     * Maps registered names to their alias identifiers.
     */
    private final HashMap<String, String> aliases = new HashMap<>();

    /**
     * Registered values, keyed by their hash. These will be added to the declarations
     */
    private final HashMap<String, ClassTable> variables = new HashMap<>();

    /**
     * For every dataset that was configured, remember its instance.
     */
    private final HashMap<String, Attribute> datasets = new HashMap<>();

    /**
     * Counter for generating identifiers.
     */
	private int identifierCounter = 0;


    public final String namespace;

    public final String tileUrl;

    /**
     * Name of the variable containing the server url
     */
    public final String serverUrl;

    /**
     * Name of the variable containing the map
     */
    public final String mapVar;

    /**
     * Name of the variable containing the vector tile prefix URL
     */
    public final String vecUrl;

	public JsCodeBuilder() {
		namespace = nextIdentifier();
        tileUrl = nextIdentifier();
        serverUrl = nextIdentifier();
        mapVar = nextIdentifier();
        vecUrl = nextIdentifier();
	}

    protected JsCodeBuilder(@NonNull String namespace, @NonNull String tileUrl, @NonNull String serverUrl, @NonNull String mapVar, @NonNull String vecUrl) {
        this.namespace = namespace;
        this.tileUrl = tileUrl;
        this.serverUrl = serverUrl;
        this.mapVar = mapVar;
        this.vecUrl = vecUrl;
    }

    /**
     * Generates code which assigns an expression to a variable
     */
	public final void addAssignment(@NonNull String name, String value) {
		declarations.add(name + "=" + value);
	}

    /**
     * Collects all the remaining parts:
     * <ul>
     *     <li>Aliased strings that are used more than once</li>
     *     <li>Registered value assignments</li>
     *     <li>Datasets that are used more than once</li>
     * </ul>
     * @return The final variable declaration
     */
	public @NonNull final String buildVarDeclaration() {
        // Sort the registered names by usage count, most used first
        ArrayList<String> commonKeys = new ArrayList<>(usageCounts.keySet());
        commonKeys.sort((a, b) -> {
            if (a == null || b == null) {
                return 0;
            }

            return (usageCounts.get(b)).compareTo(usageCounts.get(a));
        });

        ArrayList<String> scriptBuilders = new ArrayList<>();


        for (String commonKey : commonKeys) {
            // Only names used at least twice are aliased
            Integer aliasCount = usageCounts.get(commonKey);
            if (aliasCount == null || aliasCount < 2) {
                break;
            }

            // Remember the alias, resolveAliases replaces the name by it
            String alias = nextIdentifier();
            aliases.put(commonKey, alias);
            scriptBuilders.add(alias + "=" + commonKey);

        }

        // Append the alias declarations
        declarations.addAll(scriptBuilders);

        // Add the registered value declarations
		for (ClassTable errorValue : variables.values()) {
            addAssignment(errorValue.errorValue, errorValue.toString());
        }

        // Declare the datasets that are used more than once
		for (Attribute attr : datasets.values()) {
			if (attr.count > 1) {
				declarations.add(attr.getValue2());
			}
		}

        if (declarations.isEmpty()) {
            return "";
        }
        return "var " + StringUtils.join(declarations, ",") + ";";
	}

    /**
     * Formats a string as a quoted string literal. This might register the resulting string.
     * @return a valid javascript expression of type string
     */
    public @NonNull String quoteString(@NonNull String value) {
        return registerName("\'" + StringEscapeUtils.escapeEcmaScript(value) + "\'");
    }

    /**
     * Returns a literal representation of a boolean
     * @param b the boolean value
     * @return the literal
     */
    public @NonNull String booleanLiteral(boolean b) {
        return toJsBoolean(b);
    }

    public static @NonNull String toJsBoolean(boolean b) {
        return b ? "!0" : "!1";
    }

    /**
     * Formats a number according to JavaScript syntax rules and registers the result.
     * Also, removes the leading "0" of decimal values less than 1.
     * @param value a number
     * @return a valid javascript expression of type string
     */
    public @NonNull String numberLiteral(double value) {
        return registerName(toJsNumber(value));
    }


    /**
     * Creates a short string representation for a numeric value inside javascript
     * code.
     * @return The optimized decimal string
     */
    public static @NonNull String toJsNumber(double value) {
        if ((long)value == value) {
            String valueStr = String.valueOf((long)value);

            Matcher matcher;
            if (value >= 1000.0D && (matcher = exponentPattern.matcher(valueStr)).find()) {
                return matcher.replaceFirst("" + matcher.group(0).length());
            }

            return valueStr;
        }

        String oldValueStr = String.valueOf(value);
        if (oldValueStr.contains("")) {
            return oldValueStr.replace("", "");
        }

        // Drop the leading zero
        if (oldValueStr.startsWith("0.")) {  // 0.xxx
            return oldValueStr.substring(1);
        }

        return oldValueStr;
    }

    /**
     * Registers a name for later aliasing and counts its uses.
     * @return The name, marked for alias resolution
     */
    public @NonNull String registerName(@NonNull String name) {
        Integer count = usageCounts.get(name);
        if (count == null) {
            usageCounts.put(name, 1);
        }
        // Further uses are only counted for names longer than four characters
        else if (name.length() > 4) {
            usageCounts.put(name, ++count);
        }

        return "" + name + '\u0007';
    }

    /**
     * Replaces all marked names in the code by their aliases.
     */
    public @NonNull String resolveAliases(@NonNull String code) {
        Matcher symbolMatcher = placeholderPattern.matcher(code);
        StringBuffer aliased = new StringBuffer(code.length());

        while (symbolMatcher.find()) {
            String key = symbolMatcher.group(1);

            // Use the key itself if it has no alias
            String alias = aliases.get(key);
            if (alias == null) {
                alias = key;
            }

            symbolMatcher.appendReplacement(aliased, Matcher.quoteReplacement(alias));
        }
        symbolMatcher.appendTail(aliased);

        return aliased.toString();
    }

    /**
     * Generates the next free identifier, skipping reserved words
     * @return The identifier
     */
    private @NonNull String nextIdentifier() {
        String id;
        do {
            int t = identifierCounter++;
            if (t == 0) {
                id = String.valueOf("_$abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(0));
            } else {
                StringBuilder idBuilder = new StringBuilder();
                for (; t != 0; t /= 54) {
                    idBuilder.append("_$abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(t % 54));
                }
                id = idBuilder.reverse().toString();
            }

        } while (reservedWords.contains(id));

        return id;
    }

    /**
     * Registers a value, or returns the already registered value with the same hash
     */
    public final @NonNull ClassTable registerVariable(@NonNull ClassTable errorValue) {
        String key = String.valueOf(errorValue.hash);
        if (!variables.containsKey(key)) {
            variables.put(key, errorValue);

            // A new value gets its own variable name
            errorValue.errorValue = nextIdentifier();
        } else {
            return variables.get(key);
        }

        return errorValue;
    }

    /**
     * Registers a dataset under a given name. This can only occur once.
     */
    public final @NonNull String registerDataset(@NonNull Attribute instance, @NonNull String datasetName) throws ConfigException2 {
        Attribute exists = datasets.put(datasetName, instance);
        if (exists != null) {
            throw new ConfigException2("A dataset with the name '" + datasetName + "' already exists");
        }

        String identifier = nextIdentifier();

        return identifier;
    }

    /**
     * Returns the dataset registered under the given name, or null.
     */
    public final @Nullable Attribute getDataset(@NonNull String datasetName) {
        return datasets.get(datasetName);
    }
}
