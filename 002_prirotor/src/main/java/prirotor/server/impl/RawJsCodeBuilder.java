package prirotor.server.impl;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Alternative JS generator, which does not use any compression features.
 * Names are neither registered nor aliased, and literals are not shortened.
 */
public final class RawJsCodeBuilder extends JsCodeBuilder {

    public RawJsCodeBuilder() {
        super("mivalor.config", "", "serverUrl", "map", "vecUrl");
    }

    @Override
    public @NonNull final String quoteString(@NonNull String value) {
        return "\'" + StringEscapeUtils.escapeEcmaScript(value) + "\'";
    }

    @Override
    public @NonNull final String booleanLiteral(boolean b) {
        return String.valueOf(b);
    }

    @Override
    public @NonNull final String numberLiteral(double value) {
        return String.valueOf(value);
    }

    @Override
    public @NonNull final String registerName(@NonNull String name) {
        return name;
    }

    @Override
    public @NonNull final String resolveAliases(@NonNull String code) {
        return code;
    }
}
