/*
 * Identifies a feature inside a layer by the feature's id and an index. Equality and hashing use
 * only those two values and ignore the owning layer, so keys from different layers with the same
 * id and index collide in hash maps.
 */
package prirotor.webmap.internal;

public final class FeatureKey {
    public final MapLayer owner;
    public final MapItem feature;
    public final int index;

    public FeatureKey(MapLayer owner, MapItem feature, int index) {
        this.owner = owner;
        this.feature = feature;
        this.index = index;
    }

    public final boolean equals(Object other) {
        if (other != null && other instanceof FeatureKey) {
            FeatureKey key;
            return this.index == (key = (FeatureKey) other).index && this.feature.getId().equals(key.feature.getId());
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return this.index + this.feature.getId().hashCode();
    }
}
