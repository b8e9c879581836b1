/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFBlock (Kabeja is served by no registry): a block of the
 * BLOCKS section, its name (2) and the entities between BLOCK and ENDBLK.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DXFBlock {

    String name = "";
    final List<DXFEntity> entities = new ArrayList<DXFEntity>();

    DXFBlock() {
    }

    public String getName() {
        return name;
    }

    public Iterator<DXFEntity> getDXFEntitiesIterator() {
        return entities.iterator();
    }
}
