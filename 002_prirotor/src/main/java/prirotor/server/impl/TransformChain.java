/*
 * Rewrites a query term through up to eight AddressSubstitutor stages, one per type index 0 to 7,
 * each built from the config sub-nodes named by AddressSubstitutor.typeName. apply runs the stages
 * in index order on one shared buffer, so each stage sees the earlier stages' output, and types
 * with no entries leave a null slot that is skipped.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class TransformChain {

    @NonNull String name = "";
    private final @NonNull AddressSubstitutor[] transforms;

    public TransformChain(@NonNull ConfigNode xml) throws Exception {
        name = xml.getValue("name", name);

        transforms = new AddressSubstitutor[8];
        for (int i = 0; i < 8; i++) {
            ConfigNode subNode = xml;
            ConfigNode[] entries;
            if ((entries = subNode.getSubNodes(AddressSubstitutor.typeName(i))) != null && entries.length > 0) {
                transforms[i] = new AddressSubstitutor(entries, i);
            }
        }
    }

    public final @NonNull String apply(@NonNull String queryTerm) {
        StringBuilder sb = new StringBuilder(queryTerm);
        for (AddressSubstitutor t: transforms) {
            if (t != null) {
                t.applyRules(sb);
            }
        }
        return sb.toString();
    }

}
