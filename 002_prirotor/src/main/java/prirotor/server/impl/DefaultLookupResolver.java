/*
 * Maps a plain resource name to its newest versioned key in the registry, where versions follow
 * the name as .major or .major.minor. resolve picks the key collection by object type, keeps the
 * keys that start with the input plus a dot, and takes the minimum under keyOrder, which puts
 * newer versions first.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Pattern;

final class DefaultLookupResolver implements ValueResolver{
    
    private final static Pattern prefixPattern = Pattern.compile("^[^.]+\\.");
    /**
     * Orders by the number after the first dot, highest first, then keys with a minor number
     * before those without, then minor highest first; nulls and keys with an empty first number go
     * last. For foo.10, foo.2.1 and foo.2 the order is foo.10, foo.2.1, foo.2, so foo.10 is
     * chosen.
     */
    private final static Comparator<String> keyOrder = (a, b) -> {
        if (a == null) return 1;
        if (b == null) return -1;
        // remove leading part
        String[] aa = prefixPattern.matcher(a).replaceFirst("").split("\\.");
        String[] bb = prefixPattern.matcher(b).replaceFirst("").split("\\.");
        if (aa.length <= 0 || aa[0].isEmpty()) return 1;
        if (bb.length <= 0 || bb[0].isEmpty()) return -1;
        Integer ai = Integer.valueOf(aa[0]);
        Integer bi = Integer.valueOf(bb[0]);
        int d = bi.compareTo(ai);
        if (d != 0) return d;
        if ((d = bb.length - aa.length) != 0) return d;
        if (aa.length == 1) return d; // no subversion
        ai = Integer.valueOf(aa[1]);
        bi = Integer.valueOf(bb[1]);
        return bi.compareTo(ai);
    };
    
    private final ServiceRegistry registry;
    
    DefaultLookupResolver(ServiceRegistry registry) {
        this.registry = registry;
    }
    
    @Override
    public final String resolve(String objectType, final String input) {
        Collection<String> collection;
        switch (objectType) {
            case "geocode": {
                collection = registry.geocodes.keySet();
                break;
            }
            case "geometry": {
                collection = registry.geometries.keySet();
                break;
            }
            case "iplookup": {
                collection = registry.iplookups.keySet();
                break;
            }
            case "route": {
                collection = registry.getRouteIds();
                break;
            }
            default: {
                return input;
            }
        }
        // filter matching keys
        HashSet<String> keys = new HashSet<>();
        for (String key : collection) {
            if (key.startsWith(input + "."))
                keys.add(key);
        }
        
        // With no versioned key the input is returned as given, so an unversioned name still works
        // as an exact key.
        if (keys.isEmpty())
            return input;
        return Collections.min(keys, keyOrder);
    }
}
