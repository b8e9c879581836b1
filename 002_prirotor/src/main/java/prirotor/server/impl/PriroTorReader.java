/*
 * Reads geometries from a PriroTor dataset inside a bounding box and feeds them to a GeometrySink,
 * each tagged with a category label. The constructor reads all settings from a ConfigNode. Each
 * apply call opens the database and maps the box onto the dataset's integer grid using the
 * per-axis factors. It then iterates the objects and derives a label from the configured
 * attribute. It dispatches on the base type to emit points, rings or line strings, scaling grid
 * coordinates back by the same factors.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class PriroTorReader extends Operation {
	private final String database;
    private final String key;
    private final String dataset;
    private final String className;
    private final int level;
    private final String categoryAttribute;

    private final double lineRadius;
    private final double pointRadius;

    /**
     * database, dataset and class are read without defaults. key and categoryAttribute default to
     * empty, level to 0 and both radii to 0.0.
     */
    public PriroTorReader(ConfigNode ctx) throws ConfigException2 {

        this.database = ctx.getValue("database");
        this.dataset = ctx.getValue("dataset");
        this.key = ctx.getValue("key", "");

        this.className = ctx.getValue("class");
        this.level = ctx.getValue("level", 0);

        this.categoryAttribute = ctx.getValue("categoryAttribute", "");

        this.lineRadius = ctx.getValue("lineRadius", 0.0);
        this.pointRadius = ctx.getValue("pointRadius", 0.0);
    }

    @Override
    public void apply(Envelope2 bounds, GeometrySink geometry) {
        try {
            long start = System.currentTimeMillis();

            // The database is opened anew on every apply call, with the configured key.
            GeoDatabase rdb = GeoDatabase.create(database, this.key);
            GeoDataset ds = rdb.getDataset(this.dataset);

            double scale0 = ds.getFactor(0);
            double scale1 = ds.getFactor(1);

            // Bounds are divided by the factors and rounded; for example x = 10.4 with factor 0.5
            // gives 20.8, which becomes grid 21.
            int[] min = new int[] {(int)Math.round(bounds.x/scale0), (int)Math.round(bounds.y/scale1)};
            int[] max = new int[] {(int)Math.round(bounds.getMaxX()/scale0), (int)Math.round(bounds.getMaxY()/scale1)};

            GeoIterator iter = ds.getIterator(className, min, max, level);

            // A single GeoObject is refilled by each iter.next call rather than allocated per
            // object.
            GeoObject go = iter.createGeoObject();

            int[] geometryTemp = new int[2];
            PointArray points = new PointArray();
            IntArray rings = new IntArray();

            ArrayList<double[]> coordinateTemp = new ArrayList<double[]>();
            ArrayList<double[]> extraTemp = new ArrayList<double[]>();

            // Short.MAX_VALUE marks "no category attribute". Otherwise the attribute id is looked
            // up once, before the loop, from the class found by name.
            short attribIndex = Short.MAX_VALUE;
            if(this.categoryAttribute.length() > 0) {
            	attribIndex = ds.classObjectByName(this.className).getAttributeId(this.categoryAttribute);
            }

            int objectCount = 0;

            while(iter.next(go)) {
            	// Counted before the type dispatch, so objects with an unhandled base type still
            	// add to the logged total.
            	objectCount++;

            	String category;
            	if(attribIndex == Short.MAX_VALUE) {
            		// No category attribute configured
            		category = "data";
            	}
            	else {
            		DataObject od = go.getSubobject(attribIndex);
            		ClassObject cls = od.getClassObject();
            		// Strings are quoted with newlines turned into spaces, so "a\nb" becomes "a b"
            		// in quotes. Enumeration names are also quoted, and arrays give "[]".
            		if(cls.isString()) category = "\"" + od.getString().replace('\n', ' ') + "\"";
            		else if(cls.isEnumeration()) category = "\"" + od.getEnumerationString() +"\"";
            		else if(cls.isArray()) category = "[]";
            		else if(cls.isPrimitive()) {
            			// The primitive type code chooses the getter used to print the value; any
            			// code not listed yields "Unknown type".
            			switch(cls.getPrimitiveType()) {
                        case 0:
                            category = Integer.toString(od.getInt());
                            break;
                        case 2:
                            category = Short.toString(od.getShort());
                            break;
                        case 4:
                            category = Byte.toString(od.getByte());
                            break;
                        case 6:
                            category = od.getBoolean() ? "true" : "false";
                            break;
                        case 9:
                            category = Float.toString(od.getFloat());
                            break;
                        case 10:
                            category = Double.toString(od.getDouble());
                            break;
                        case 11:
                            category = "<>";
                            break;
                        default:
                            category = "Unknown type";
                    }
            		}
            		else category = "unknown";
            	}

            	// The base type code selects how geometry is extracted; codes not listed emit
            	// nothing.
            	switch(go.getClassObject().getBaseType()) {
            	case 1:
            	case 4:
            	case 7: {
            		go.pointGeometry(geometryTemp);
            		// Grid coordinates are scaled back per axis; grid (21, 40) with factors 0.5
            		// and 2.0 gives (10.5, 80.0).
            		geometry.addPoint(geometryTemp[0]*scale0, geometryTemp[1]*scale1, this.pointRadius, category);
            		break;
            	}
            	case 2:
            	case 5:
            	case 8: {
            		go.lineGeometry(points);
            		// The whole point array is split into one scaled array per axis and passed
            		// with lineRadius.
            		geometry.addRings(scaleAxis(points, 0, scale0), scaleAxis(points, 1, scale1), this.lineRadius, category);
            		break;
            	}
            	case 6:
            	case 9: {
            		go.complexGeometry(points, rings);
            		// The lists are reused across objects, so they are emptied before each complex
            		// geometry.
            		coordinateTemp.clear();
            		extraTemp.clear();
            		// rings holds end offsets: ring i spans from the previous end (0 for the
            		// first) up to rings[i], exclusive. For example rings [4, 9] gives ranges 0–4
            		// and 4–9.
            		for(int i = 0; i < rings.size(); i++) {
            			int start_i = (i == 0) ? 0 : rings.get(i-1);
            			int end_i = rings.get(i);

            			coordinateTemp.add(scaleRange(points, start_i, end_i, 0, scale0));
            			extraTemp.add(scaleRange(points, start_i, end_i, 1, scale1));
            		}
            		geometry.addLineStrings(coordinateTemp, extraTemp, category);
            		break;
            	}
            	default: {
            		// unknown - ignore it
            	}
            	}
            }
            // Logs the object count and elapsed milliseconds to standard output once iteration
            // ends.
            System.out.println("Loaded " + objectCount + " objects from PriroTor dataset " + this.dataset + " in " + (System.currentTimeMillis()-start) + "ms");
        }
        catch (RaveException e) {
            // apply declares no checked exceptions, so RaveException is rethrown unchecked with
            // the original as cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies indices start up to end (exclusive) of one axis, multiplied by scale. end below start
     * makes the array size negative and throws.
     */
    private static double[] scaleRange(PointArray points, int start, int end, int axis, double scale) {
        double[] result = new double[end-start];
        for(int i = 0; i < end-start; i++) result[i] = (points.get(axis, i+start) * scale);
        return result;
    }

    private double[] scaleAxis(PointArray points, int axis, double scale) {
        return scaleRange(points, 0, points.size(), axis, scale);
    }
}
