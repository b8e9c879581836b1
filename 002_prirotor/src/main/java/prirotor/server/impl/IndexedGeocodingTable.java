package prirotor.server.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/**
 * A class used to query tables where some column values matches a id from another table. The class creates and stores
 * a sorted index on the hard drive. The data is loaded into memory at initialization or, if lazy, when used the first
 * time.
 */
public class IndexedGeocodingTable extends ElementQuery
{
	private static final String[] baseColumns = { "name", "id", "parent" };

	private static final String [] aliasColumns =  { "name", "id", "parent", "aliasid" };

	/**
	 * Logger
	 */
	private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.IndexedGCTable");

	/**
	 * Matrix containing the data we use.
	 */
	@Nullable private MemoryTable index;

	/**
	 * If true, the matrix will be loaded upon request.
	 */
	private boolean lazy = false;

	/**
	 * Storage location for the matrix.
	 */
	private final String cachePath;

	/**
	 * Constructor used to initialize an indexed geocoding table.
	 *
	 * @param database Database used to generate the index
	 * @param alias An alias table (including aliases in search)
	 * @param cachePath Path to the index
	 * @param table Name of the table
	 * @param lazy If true, the index is loaded when used the first time. If false the index is loaded immediately at
	 *            module initialization.
	 * @param ext Read extra data from the table
	 * @throws Exception Errors relating to database exceptions while generating cache and IO exceptions while
	 *        saving/loading cache
	 */
	public IndexedGeocodingTable(@NonNull ConnectionPool database, boolean alias, String cachePath, String table,
		boolean lazy, boolean ext) throws Exception
	{
		super(database, alias, table, ext);
		this.lazy = lazy;
		this.cachePath = cachePath;

		if (!this.lazy)
			loadOrBuildIndex();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Data load/index creation
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Loads the cached index or, if it is missing, creates and saves it.
	 *
	 * @throws Exception Database errors while creating the index and IO errors while saving or loading it.
	 */
	private void loadOrBuildIndex() throws Exception
	{
		File cache = new File(cachePath);

		if (!cache.exists())
		{
			logger.info("Cached index " + cachePath + " not found. Creating new!");

			// Compute number of rows to load
			int length;
			// Reads the row count first so the memory table can be allocated at its final size.
			PreparedStatement ct = getDatabase().prepareCachedStatement(4, getTableName(), getScheme(), null);
			try (ResultSet r = ct.executeQuery())
			{
				r.next();
				length = r.getInt(1);
			}
			finally
			{
				getDatabase().release(ct);
			}

			// Load data
			String []columns = this.isAlias() ? aliasColumns : baseColumns;
			MemoryTable index2 = new MemoryTable(columns.length,length,columns);
			PreparedStatement ls = getDatabase().prepareStatement(this.isAlias() ? 6 : 5,
				getTableName(),getScheme(),null);
			try (ResultSet r = ls.executeQuery())
			{
				index2.loadColumn(r,new CharBits("55544333"),0);
			} finally
			{
				getDatabase().closeAndRelease(ls);
			}

			// Sort on name
			index2.sortRows(0);
			index2.buildSortIndex(1);

			// Save data
			cache.getParentFile().mkdirs();
			index2.save(new FileOutputStream(cachePath));
			
			index = index2;
			logger.info("Cached index " + cachePath + " created with " + length + " entries.");
		}
		else
		{
			logger.debug("Loading cached index " + cachePath);

			// Load the data
			index = new MemoryTable(cachePath);
		}
	}

	private void ensureIndex() throws RaveException
	{
		// For a non-lazy table the index was built in the constructor, so no locking is needed.
		if (lazy)
		{
			synchronized (this)
			{
				// Checked inside the lock so concurrent first callers build or load the index only
				// once.
				if (index == null)
				try
				{
					loadOrBuildIndex();
				} catch (Exception e)
				{
					throw new RaveException("Failed to load/create index "+cachePath+"("+e+")");
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Search code
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Tries to find and return an element whose id equals the input id.
	 *
	 * @param id The id of the requested element.
	 * @param params Search parameters.
	 * @return Returns an AddressItem object.
	 * @throws RaveException if no element with the id exists.
	 */
	@Override @NonNull public final AddressItem getElement(int id, SearchParams params)
		throws RaveException
	{
		ensureIndex();
		assert index != null;
		//Find the row of the element:
		int row = index.findSorted(id);
		
		// findSorted returns -1 when the id is absent.
		if (row == -1)
			throw new RaveException("Address item id not found: " + id);
		
		int parentid = index.getValue(row, 2);
		
		//No name supplied
		return new AddressItem(id, "noname", null, parentid, 0, (short)0);
		
	}

	@Override
	public final void searchByPrefix(@NonNull String name, @NonNull StreetName p, @NonNull SearchParams params,
			@NonNull ArrayList<AddressItem> found) throws RaveException
	{
		ensureIndex();
		assert index != null;

		boolean checkCombined = false;

		int count = 0;
		
		int maxDepth = params.getMaxDepth();
		
		boolean done;
		int key = index.lookups[0].encode(name);
		int encodedCombined = 0;

		// The combined "name parent" form is only tried when it still fits in the lookup's encoded
		// length.
		if (params.wordBased && p.parent != null && index.lookups[0].chars.length() > name.length() + 1)
		{
			checkCombined = true;
		}

		if (checkCombined)
		{
			encodedCombined = index.lookups[0].encode(name + ' ' + p.parent.name);
		}

		do
		{
			done = true;

			String start = name.substring(0,Math.min(maxDepth, name.length()));
			int key2 = index.lookups[0].encode(start);

			// If the name is shorter than maxDepth the prefix length is 32, otherwise maxDepth.
			int len = index.lookups[0].encodeLength(maxDepth > name.length() ? 32 : maxDepth);

			int row = index.findRow(key2);
			int test = 0;

			while ((row = index.nextMatch(row, key2, len)) != -1)
			{
				// Past 10000 candidates, the items added in this pass are removed and the search
				// repeats with a one-character-deeper prefix.
				if (++test >= 10000)
				{
					//We found too many matches. Try again using a deeper search
					done = false;
					while (count > 0)
					{
						found.remove(found.size() - 1);
						--count;
					}
					++maxDepth;

					// Stops at three times the configured depth, leaving found without any items
					// from this call.
					if (maxDepth >= params.getMaxDepth() * 3)
						return; // Give up, as there are too many matching elements
					break;
				}

				// Compute similarity
				int val = index.getValue(row, 0);
				float weight = index.lookups[0].similarity(key, val);

				//Check if the combined string is even better:
				if (checkCombined)
					weight = Math.max(weight, index.lookups[0].similarity(encodedCombined, val));
				
				// Only matches strictly above the partial weight are kept.
				if (weight <= params.getPartialWeight())
					continue;

				int id = index.getValue(row, 1);
				int parentid = index.getValue(row, 2);

				AddressItem element = new AddressItem(id,"",p,parentid,weight,(short)0);
				if (alias)
				{
					// Alias hits get flag 512 and the alias id from the fourth column, which only
					// the alias layout has.
					element.flags = (short)512;
					element.aliasId = index.getValue(row, 3);
				}
				found.add(element);
				count++;
			}

		} while (!done);
	}
}
