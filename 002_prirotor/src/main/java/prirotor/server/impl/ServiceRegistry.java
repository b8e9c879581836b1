/*
 * Holds named services and routes in per-kind maps and looks them up through a ValueResolver,
 * which turns a requested name into the actual map key before the get. Without an explicit
 * resolver it uses DefaultLookupResolver over this registry, so a plain name finds its newest
 * versioned entry; a name that resolves to no key yields null.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public final class ServiceRegistry
{
    final HashMap<String, AbstractLocationOperation>    geometries  = new HashMap<>();
    public final HashMap<String, BatchGeocodingService> iplookups   = new HashMap<>();
    final HashMap<String, NamedField>    routes      = new HashMap<>();
    final HashMap<String, GeocodingServiceFactory>            geocodes    = new HashMap<>();
    public final ValueResolver resolver;
    
    public ServiceRegistry() {
        this(null);
    }
    
    public ServiceRegistry(ValueResolver resolver) {
        if (resolver != null)
            this.resolver = resolver;
        else
            this.resolver = new DefaultLookupResolver(this);
    }
    public final AbstractLocationOperation findGeometry(String name) { return geometries.get(resolver.resolve("geometry", name)); }
    public final NamedField findRoute(String name) { return routes.get(resolver.resolve("route", name)); }
    public final GeocodingServiceFactory findGeocode(String name) { return geocodes.get(resolver.resolve("geocode", name)); }
    public final boolean addGeometry(AbstractLocationOperation geometry) { final String name = geometry.getName(); return putIfAbsent(geometries, geometry, name); }
    public final boolean addIpLookup(BatchGeocodingService ipLookup) { final String name = ipLookup.getName(); return putIfAbsent(iplookups, ipLookup, name); }
    
    /**
     * Keeps the first item registered under a name; a duplicate name leaves the map unchanged and
     * returns false.
     */
    static <T extends NamedResource> boolean putIfAbsent(HashMap<String, T> map, T item, String name) {
        if (map.containsKey(name)) return false;
        map.put(name, item);
        return true;
    }
    /**
     * Read-only view, used by the default resolver, so callers cannot add routes through it.
     */
    public final Collection<String> getRouteIds() { return Collections.unmodifiableCollection(routes.keySet()); }
}
