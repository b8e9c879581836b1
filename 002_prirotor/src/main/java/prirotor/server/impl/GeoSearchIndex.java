/*
 * Gives nearest-object search and object lookup over one class of a geographic dataset, keyed by
 * an id attribute. One instance per database, dataset, class and attribute is kept in a static
 * registry and handed out by fromConfig. findNearest widens a search distance step by step and
 * calls collectCandidates, which scans grid cells through openIterator. It completes objects split
 * across cells with completeObject and keeps the closest hits in a priority queue. close releases
 * the dataset, the database and the whole registry.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;
import prirotor.Connector;
import prirotor.DataObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.PointFunctions;

public final class GeoSearchIndex {
	@NonNull
	private final GeoDatabase database;
	@NonNull
	private final GeoDataset dataset;
	@NonNull
	private final GeoCache objectCache;
	@NonNull
	private final String className;
	private final short classId;
	private final short attributeId;
	GeoMath units;
	@NonNull
	final String coordinateSystem;
	@NonNull
	private final static Map<String,GeoSearchIndex> instances = new ConcurrentHashMap<String, GeoSearchIndex>();
	
	@NonNull
	private synchronized static GeoSearchIndex getOrCreate(@NonNull String databaseName, 
			@NonNull String datasetName, 
			@NonNull String className,
			@NonNull String attributeName, 
			@Nullable SharedResources sharedResources) throws RaveException {
		// Both getOrCreate and its map are guarded, so concurrent fromConfig calls for the same
		// key get one shared instance.
		String key = databaseName+":"+datasetName+":"+className+":"+attributeName;
		GeoSearchIndex instance = instances.get(key);
		if( instance == null ) {
			instance = new GeoSearchIndex(databaseName, datasetName, className, attributeName, sharedResources);
			instances.put(key, instance);
		}
		return instance;
	}
	
	public static void clearInstances( ) {
		instances.clear();
	}
	
	@NonNull
	public static GeoSearchIndex fromConfig( @NonNull ConfigNode nd, @Nullable SharedResources sharedResources ) throws ConfigException2, RaveException {
		String dbname = nd.absolutePath(nd.getValue("database"));
		String dsetname = nd.getValue("dataset");
		String className = nd.getValue("class");
		String attributeName = nd.getValue("idAttribute");
		return getOrCreate(dbname,dsetname,className,attributeName, sharedResources);
	}
	
	private GeoSearchIndex( @NonNull String dbName, @NonNull String datasetName, @NonNull String className, @NonNull String attrName, @Nullable SharedResources sharedResources ) throws RaveException {
		database = GeoDatabase.create(dbName,null,null, sharedResources);
		dataset = database.getDataset(datasetName,true);
		@NonNull GeoDataset dset = dataset;
		{
			@NonNull
			DataObject csysObject = dset.getCoordinateSystem().getSubobject("cs");
			String cscode = "";
			// The coordinate system string becomes "name:code" from the first "cs" entry, or stays
			// empty when there is none.
			if( !csysObject.isNil() && csysObject.getArraySize()>0 ) {
				cscode = csysObject.getArrayValue(0).getSubobject("name").getString();
				cscode += ":"+csysObject.getArrayValue(0).getSubobject("code").getString();
			}
			coordinateSystem = cscode;
		}
		this.className = className;
		ClassObject classObject = dset.classObjectByName(className);
		classId = classObject.getId();
		attributeId = classObject.getAttributeId(attrName);
		objectCache = new GeoCache(database.getName(), dataset.getName(), classId, attributeId);
		{
			@NonNull
			DataObject unitsObject = dset.getCoordinateSystem().getSubobject("units");
			int unitIndex = 0;
			if( !unitsObject.isNil() && unitsObject.getArraySize()>0 ) {
				String code = unitsObject.getArrayValue(0).getSubobject("code").getString();
				// Maps the first units code to a GeoMath unit index; codes not listed keep index
				// 0.
				switch (code) {
				case "9001":
					unitIndex = 1;
					break;
				case "9002":
					unitIndex = 2;
					break;
				case "9102":
				case "9122":
					unitIndex = 0;
					break;
				}
			}
			units = new GeoMath(unitIndex);
		}
	}
	
	@Nullable
	public final GeoObject getObject2( int x, int y ) throws RaveException {
		IndexedTableIterator iter = objectCache.getTile(x, y);
		try {
			@NonNull
			DataObject obj = new DataObject();
			if( iter.advance() ) {
				iter.loadCurrentEntry(obj);
				int lowId = obj.getInt((short)1);
				int highId = obj.getInt((short)0);
				// The high word is shifted up and the low word masked as unsigned: high 1 and low
				// -1 give 0x1FFFFFFFF.
				long id = ((long)highId << 32) | (lowId & 0xFFFFFFFFL);
				GeoObject go = null;
				int timeout = 0;
				// Polls the async read every 20 ms and gives up after 1001 failed polls, about 20
				// seconds.
				while( (go=dataset.getObjectAsync(classId, id)) == null ) {
					if( timeout > 1000 ) throw new RaveException("Timeout in reading object from GeoDataset "+dataset.getName());
					try { Thread.sleep(20); } catch(InterruptedException ex) { }
					timeout++;
				}
				return completeObject( go );
			}
		} finally { iter.close(); }
		return null;
	}
	
	@NonNull
	public final Collection<SearchHit> findNearest( double x, double y, int maxDistance, int maxCount ) throws RaveException {
		PriorityQueue<SearchHit> hits = new PriorityQueue<SearchHit>();
		// Distances grow as 20, 140, 380, 860 and so on, clamped to maxDistance. Each round
		// restarts from an empty queue, and stops once enough hits are found or the maximum has
		// been searched.
		int distance = Math.min(20, maxDistance);
		int extraHits = 0;
		while( hits.size() < (maxCount + extraHits) && distance <= maxDistance ) {
			hits.clear();
			extraHits = collectCandidates(x, y, distance, maxCount, className, hits);
			if( distance == maxDistance ) break;
			distance = (distance << 1) + 100;
			if( distance>maxDistance ) distance = maxDistance;
		}
		return hits;
	}

	private int collectCandidates(double x, double y, int distance, int maxCount, @NonNull String className,
		@NonNull PriorityQueue<SearchHit> hits) throws RaveException {
		// X coordinates of both the query cell and the line points are multiplied by the latitude
		// cosine, so squared distances from closestPointOnLine are comparable in both axes.
		float mpu = (float)(1/GeoMath.unitToMeters(1, units.unitIndex));
		float cosLat = (float)units.latitudeCosine(y);
		int minX = (int)(x / getXFactor());
		int minY = (int)(y / getYFactor());
		int delX = 1+(int)(distance*mpu/cosLat/getXFactor());
		int delY = 1+(int)(distance*mpu/getYFactor());
		int extraCount = 0;

		// The acceptance radius in y-grid units starts at the search distance and shrinks to the
		// farthest kept hit once the queue overflows.
		int cDist = (int)(distance*mpu/getYFactor());
		GeoIterator iter = openIterator(className, new int[]{minX-delX, minY-delY}, new int[]{minX+delX, minY+delY});
		GeoObject go = iter.createGeoObject();
		PointArray loc = new PointArray();
		int[] ix = new int[1];
		int[] where = new int[2];
		int[] cPos = new int[]{(int)(minX*cosLat), minY};
		boolean[] exact = new boolean[]{true};
		while( iter.next(go) ) {
			GeoObject complete = completeObject( go );
			complete.lineGeometry(loc);
			for( int i = 0; i<loc.size(); i++ ) {
				loc.setX(i, (int)(loc.getX(i)*cosLat));
			}
			int dist = PointFunctions.closestPointOnLine(loc, cPos, delY, where, ix, exact);
			if( dist >=0 ) {
				int idist = (int)(Math.sqrt(dist)+0.5);
				if( idist < cDist ) {
					// Objects rebuilt by completeObject raise the allowed hit count by one each,
					// and this count is returned to findNearest for its stop test.
					if( complete != go ) extraCount++;
					hits.add(new SearchHit(complete.getInt(attributeId), Cluster2.unpackIndex(complete.getId()), idist, (double)where[0]*getXFactor()/cosLat, (double)where[1]*getYFactor(), 
						ix[0], exact[0]));
					if( hits.size()>(maxCount + extraCount) ) {
						// SearchHit ordering puts the largest distance at the queue head, so
						// remove() drops the farthest hit.
						hits.remove();
						cDist = hits.element().distance;
					}
				}
			}
		}
		return extraCount;
	}
	
	@NonNull
	private GeoIterator openIterator(@NonNull String className, int[] startPoint, int[] endPoint) throws RaveException {
		// First, try a non-blocking method, for optimum throughput
		// in case not all data blocks are readily available.
		GeoIterator iter = null;
		// Up to five non-blocking tries, 50 ms apart, accept only an iterator whose data is final.
		// After that, the blocking getIterator is used under the same lock.
		for( int i = 0; i<5; i++ ) {
			synchronized(this) {
				iter = dataset.getIteratorAsync(className, startPoint, endPoint, 0, null); // trigger background loading
				if( iter!=null && iter.isFinal(0) ) {
					break;
				}
				iter = null;
			}
			// Failed to get data, try again after slight sleep.
			try { Thread.sleep(50); } catch(InterruptedException ex) { }
		}
		if( iter==null ) {
			// If still no luck, try again, possibly losing some time in thread synchronization.
			synchronized(this) {
				iter = dataset.getIterator(className, startPoint, endPoint, 0); // Full synchronized I/O					
			}
		}
		return iter;
	}

	public final static class SearchHit implements Comparable {
		public final int attribute;
		public final int key;
		public final int distance;
		public final double x, y;
		public final int pointIndex;
		public final boolean exact;
		
		SearchHit( int valueId, int key, int distance, double x, double y, int pointIndex, boolean exact ) {
			this.attribute = valueId;
			this.distance = distance;
			this.x = x;
			this.y = y;
			this.key = key;
			this.pointIndex = pointIndex;
			this.exact = exact;
		}
		
		@Override
		public final int compareTo(@NonNull Object element) {
			SearchHit other = (SearchHit)element;
			// Reversed order: a larger distance compares as smaller, making the PriorityQueue a
			// max-heap on distance.
			return other.distance - distance;
		}
	}
	
	public final double getXFactor() {
		return dataset.getFactor(0);
	}
	
	public final double getYFactor() {
		return dataset.getFactor(1);
	}
	
	@NonNull
	private GeoObject completeObject( @NonNull GeoObject go)
			throws RaveException {
		int stack = 0;
		// Each pass widens the object's bounds by one cell on every side and reassembles it with a
		// Connector. After five passes it gives up and returns the still incomplete object.
		while( !go.isComplete() ) {
			stack++;
			if( stack > 5 ) {
				System.err.println("Could not completely connect object!");
				break;
			}
			int[] start = new int[2];
			int[] end = new int[2];
			go.getBounds(start, end);
			start[0]--;
			start[1]--;
			end[0]++;
			end[1]++;
			GeoIterator iter = openIterator(go.getClassObject().getName(), start, end);
			synchronized( this ) {
				Connector conn = new Connector(iter);
				go = conn.getObject(go.getId());
			}
		}
		return go;
	}
	
	public final void close( ) {
		// shutDownAll runs once per opener entry. The static registry is then emptied for every
		// key, so later fromConfig calls build new instances.
		for( Object p : objectCache.openers.values() ) {
			DatasetOpener.shutDownAll();
		}
		dataset.close();
		database.close();
		clearInstances();
	}
}
