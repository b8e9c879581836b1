/*
 * Describes one parameter of an operation and writes it, and whole operation descriptions, as JSON
 * text built by hand. toString writes name, type and label, and adds default, options and optional
 * only when they are set. toOperationJson joins the parameters' toString output into an object
 * with a name, an optional label and a parameters array.
 */
package prirotor.server.impl;

public final class OperationParameter {

    private final String name;
    private final String type;
    private final String label;
    public String defaultValue;
    public String[][] options;

    public static String toOperationJson(final String name, final String label,
                                         final OperationParameter... parameters) {
        String def = "";
        // Each parameter is prefixed with a comma, and the leading comma is cut on the next line.
        // At least one parameter is needed: with none, def is empty and substring(1) throws.
        for (final OperationParameter p : parameters) def += "," + p;
        final String params = def.substring(1);
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"name\":\"").append(name).append("\",");
        if (label != null) {sb.append("\"label\":\"").append(label).append("\",");}
        sb.append("\"parameters\":[").append(params).append("]");
        sb.append("}");
        return sb.toString();
    }

    public boolean optional = false;

    public OperationParameter(final String name, final String type, final String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"name\":\"").append(name).append("\",");
        sb.append("\"type\":\"").append(type).append("\",");
        sb.append("\"label\":\"").append(label).append("\"");
        if (defaultValue != null) {
            sb.append(",\"default\":\"").append(defaultValue).append("\"");
        }
        if (options != null) {
            sb.append(",\"options\":{");
            for (final String[] option : options) {
                // Each option row supplies a key at index 0 and a value at index 1, and the
                // trailing comma after the last pair is removed next.
                sb.append("\"").append(option[0]).append("\":\"").append(option[1]).append("\",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
        }
        if (optional) {
            // Written as the string "true", not as a JSON boolean.
            sb.append(",\"optional\":\"true\"");
        }
        sb.append("}");
        return sb.toString();

    }


}
