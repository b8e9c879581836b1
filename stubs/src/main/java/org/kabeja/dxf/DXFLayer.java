/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFLayer (Kabeja is served by no registry): a layer of a
 * DXF drawing with the entities of its ENTITIES section, by entity type in the order read.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DXFLayer {

    private final String name;
    private final Map<String, List<DXFEntity>> entitiesByType = new LinkedHashMap<String, List<DXFEntity>>();

    DXFLayer(String name) {
        this.name = name;
    }

    /** The types (Strings) of the layer's entities. */
    public Iterator<String> getDXFEntityTypeIterator() {
        return entitiesByType.keySet().iterator();
    }

    /** The layer's entities of the given type; empty for a type it has none of. */
    public List<DXFEntity> getDXFEntities(String type) {
        List<DXFEntity> entities = entitiesByType.get(type);
        return entities == null ? new ArrayList<DXFEntity>() : entities;
    }

    void add(DXFEntity entity) {
        List<DXFEntity> entities = entitiesByType.get(entity.getType());
        if (entities == null) {
            entities = new ArrayList<DXFEntity>();
            entitiesByType.put(entity.getType(), entities);
        }
        entities.add(entity);
    }

    @Override
    public String toString() {
        return name;
    }
}
