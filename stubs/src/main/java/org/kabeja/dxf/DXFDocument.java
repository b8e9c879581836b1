/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFDocument (Kabeja is served by no registry): a DXF
 * drawing read from its group code / value pairs: the layers of the LAYER table, the blocks of the
 * BLOCKS section and the entities of the ENTITIES section, each entity on its layer. Read are the
 * entity types LINE, POINT, CIRCLE, ARC, TEXT, MTEXT, POLYLINE (with its VERTEX records),
 * LWPOLYLINE, INSERT, SPLINE and MLINE; any other type is kept by its type and common groups only.
 * Coordinates are taken as written: entities whose extrusion direction is not +Z are not turned
 * into world coordinates.
 */
package org.kabeja.dxf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kabeja.parser.ParseException;

public class DXFDocument {

    private final Map<String, DXFLayer> layers = new LinkedHashMap<String, DXFLayer>();
    private final Map<String, DXFBlock> blocks = new LinkedHashMap<String, DXFBlock>();

    private int[] codes;
    private String[] values;
    private int pos;

    private DXFDocument() {
    }

    public Iterator<DXFLayer> getDXFLayerIterator() {
        return layers.values().iterator();
    }

    public Iterator<DXFBlock> getDXFBlockIterator() {
        return blocks.values().iterator();
    }

    /**
     * Reads a drawing from the text of an ASCII DXF file; used by org.kabeja.parser.Parser.
     *
     * @throws NumberFormatException where a group code or a number is not one
     */
    public static DXFDocument read(String text) throws ParseException {
        DXFDocument doc = new DXFDocument();
        doc.split(text);
        boolean sections = false;
        while (doc.pos < doc.codes.length) {
            if (doc.is(0, "EOF")) {
                break;
            }
            if (doc.is(0, "SECTION") && doc.pos + 1 < doc.codes.length && doc.codes[doc.pos + 1] == 2) {
                sections = true;
                String name = doc.values[doc.pos + 1];
                doc.pos += 2;
                if (name.equals("TABLES")) {
                    doc.readLayers();
                } else if (name.equals("BLOCKS")) {
                    doc.readBlocks();
                } else if (name.equals("ENTITIES")) {
                    doc.readEntities(null);
                }
                doc.skipTo("ENDSEC");
            }
            doc.pos++;
        }
        if (!sections) {
            throw new ParseException("No DXF section found");
        }
        return doc;
    }

    /** Splits the text into its group codes and values. */
    private void split(String text) {
        String[] lines = text.split("\r\n|\n|\r", -1);
        int n = lines.length / 2;
        codes = new int[n];
        values = new String[n];
        for (int i = 0; i < n; i++) {
            codes[i] = Integer.parseInt(lines[2 * i].trim());
            String value = lines[2 * i + 1];
            // text keeps its spaces, other values are trimmed
            values[i] = codes[i] == 1 || codes[i] == 3 ? value : value.trim();
        }
    }

    private boolean is(int code, String value) {
        return codes[pos] == code && values[pos].equals(value);
    }

    /** Moves to the next group 0 with the given value, or to the end. */
    private void skipTo(String value) {
        while (pos < codes.length && !is(0, value)) {
            pos++;
        }
    }

    /** Moves past the current group and to the next group 0. */
    private void nextRecord() {
        pos++;
        while (pos < codes.length && codes[pos] != 0) {
            pos++;
        }
    }

    /** Reads the LAYER entries of the TABLES section, up to its ENDSEC. */
    private void readLayers() {
        while (pos < codes.length && !is(0, "ENDSEC")) {
            if (is(0, "LAYER")) {
                int start = pos;
                nextRecord();
                for (int i = start + 1; i < pos; i++) {
                    if (codes[i] == 2) {
                        layer(values[i]);
                    }
                }
            } else {
                nextRecord();
            }
        }
    }

    private DXFLayer layer(String name) {
        DXFLayer layer = layers.get(name);
        if (layer == null) {
            layer = new DXFLayer(name);
            layers.put(name, layer);
        }
        return layer;
    }

    /** Reads the blocks of the BLOCKS section, up to its ENDSEC. */
    private void readBlocks() {
        while (pos < codes.length && !is(0, "ENDSEC")) {
            if (is(0, "BLOCK")) {
                DXFBlock block = new DXFBlock();
                int start = pos;
                nextRecord();
                for (int i = start + 1; i < pos; i++) {
                    if (codes[i] == 2) {
                        block.name = values[i];
                    }
                }
                readEntities(block.entities);
                blocks.put(block.name, block);
            }
            nextRecord();
        }
    }

    /**
     * Reads entities up to ENDBLK or ENDSEC, into the given list, or onto their layers where it
     * is null.
     */
    private void readEntities(List<DXFEntity> into) {
        DXFPolyline openPolyline = null;
        boolean attributes = false;
        while (pos < codes.length && !is(0, "ENDSEC") && !is(0, "ENDBLK")) {
            if (codes[pos] != 0) {
                pos++;
                continue;
            }
            String type = values[pos];
            DXFEntity entity = create(type);
            int start = pos;
            nextRecord();
            for (int i = start + 1; i < pos; i++) {
                entity.group(codes[i], values[i]);
            }

            if (type.equals("VERTEX") && openPolyline != null) {
                openPolyline.vertexRecord((DXFVertex) entity);
                continue;
            }
            if (type.equals("SEQEND")) {
                openPolyline = null;
                attributes = false;
                continue;
            }
            if (type.equals("ATTRIB") && attributes) {
                continue; // the attributes of an insert
            }
            openPolyline = type.equals("POLYLINE") ? (DXFPolyline) entity : null;
            attributes = type.equals("INSERT") && ((DXFInsert) entity).attributesFollow;
            if (into != null) {
                into.add(entity);
            } else {
                layer(entity.getLayerName()).add(entity);
            }
        }
    }

    private static DXFEntity create(String type) {
        switch (type) {
            case "LINE":
                return new DXFLine();
            case "POINT":
                return new DXFPoint();
            case "CIRCLE":
                return new DXFCircle();
            case "ARC":
                return new DXFArc();
            case "TEXT":
                return new DXFText();
            case "MTEXT":
                return new DXFMText();
            case "POLYLINE":
                return new DXFPolyline();
            case "VERTEX":
                return new DXFVertex();
            case "LWPOLYLINE":
                return new DXFLWPolyline();
            case "INSERT":
                return new DXFInsert();
            case "SPLINE":
                return new DXFSpline();
            case "MLINE":
                return new DXFMLine();
            default:
                return new DXFEntity(type);
        }
    }
}
