/*
 * Holds a fixed piece of generated code and returns it unchanged from render.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public class StaticCodeFragment implements Renderable {
    private final @NonNull String code;

    public StaticCodeFragment(@NonNull String code) {
        this.code = code;
    }

    @Override
    public @NonNull String render() {
        return code;
    }
}
