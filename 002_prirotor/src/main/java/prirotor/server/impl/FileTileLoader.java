package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import prirotor.RaveException;
import prirotor.misc.EventReceiver;

/**
 * Tile loader which reads tiles from files.
 */
public final class FileTileLoader extends TileLoader {
	
	private static final Logger log = Logger.get ("prirotor.TileLoader");
	
	/** Cache used to speed up file access. Contains known files. */
	private final Hashtable knownFiles = new Hashtable ();
	
	private final LocalTileLoaderConnection source;
	
	/** Creates a file loader object. */
	public FileTileLoader (String directory, String layerName) throws RaveException {
		// An append value of 0 is passed to LocalTileLoaderConnection.open.
		this (directory, layerName, 0);
	}
	
	public FileTileLoader (String directory, String layerName, long append) throws RaveException {
		source = LocalTileLoaderConnection.open (directory, layerName, append);
	}
	
	@Override
	public final boolean supportsDynamicData () {
		return false;
	}

	/**
	 * Reads the root file 1.rlib of the table and passes it to the callback.
	 */
	@Override
	public final void loadRoot (String table, ReaderCallback callback) {
		try {
			InputStream reader = openFile(source.table+'/'+table+'/'+"1.rlib");
			try {
				// When there is no layerName the stream is read as is. Otherwise it is decrypted
				// with table, row 1 and column 0.
				callback.onSource (source.layerName==null
					? new InputStreamSource (reader)
					: new DecryptingInputStream (reader, table, 1, 0, source.layerName));
			} finally {
				// The stream is closed after the callback returns, so the callback has to consume
				// the source synchronously.
				reader.close ();
			}
		} catch (Throwable e) {
			log.error ("getRoot failed: "+e.getMessage ());
			// Errors are reported to the callback rather than thrown.
			callback.onError (e.getMessage ());
		}
	}
	
	@Override
	public final void loadDynamicData (
		String state,
		StreamProcessor parser,
		String[] keys, 
		String[] values,
		Object objects,
		EventReceiver receiver) throws RaveException
	{
		throw new RaveException ("loadDynamicData not implemented for file based access");	
	}
	
	/**
	 * Reads the tile file of the entry and expands it.
	 */
	@Override
	protected final void loadTile (CacheEntry node) throws IOException, RaveException {
		try {
			switch (node.state) {
			case 2:
				String table = node.owner.dataset.getName ();
				// The file name comes from the entry's row, and the column gives a byte offset
				// within that file (see readTile).
				String row = node.row+".rlib";
				String value = source.table+"/"+table+"/"+row;
				try {
					readTile (node, table, openFile (value));
				} catch (IOException e) {
					// The file can not be read; expand without data.
					expandTile (node, null);
				} catch (Exception e) {
					log.error ("error when reading "+value, e);
					expandTile (node, null);
				} 
				break;
			case 3:
				throw new RaveException ("Unexpected job status: 3");
			default:
				break;
			}
		} catch (Throwable e) {
			// State 5 marks the entry as failed. cancelDataset later removes such entries.
			node.state=5;
			if (node.stream!=null) {
				node.stream.close ();
				node.stream = null;
			}
			log.error ("TileLoader", e);
		}
	}
	
	private void readTile (CacheEntry node, String table, InputStream ins) throws IOException, RaveException {
		try {
			// The return value of skip is not checked, so a short file may leave the stream before
			// the intended offset.
			ins.skip (node.column); 
			expandTile (node, createReader (table, node, ins));
		} finally {
			ins.close ();
		}
	}
	
	private InputStreamSource createReader (String table, CacheEntry node, InputStream ins) {
		return source.layerName==null
			? new InputStreamSource (ins)
			: new DecryptingInputStream (ins, table, node.row, node.column, source.layerName);
	}
	
	/**
	 * Opens a file. A file which is not known yet can not be opened while a
	 * file with the same path plus ".tmp" exists.
	 */
	private InputStream openFile (String path) throws IOException {
		try {
			// Hashtable.contains checks values, and since keys and values are equal here it works
			// like containsKey.
			if (!knownFiles.contains (path)) {
				// A ".tmp" sibling means the file is still being written, so an unknown file is
				// treated as absent.
				if (source.fileSystem.exists2 (path+".tmp")) {
					throw new IOException ("File not found: "+path);
				}
				if (source.fileSystem.exists2 (path)) {
					knownFiles.put (path, path);
				}
			}
			return source.fileSystem.openRead (path);
		} catch (IOException e) {
			// Any failure forgets the path, so the ".tmp" check runs again on the next access.
			knownFiles.remove (path);
			throw e;
		}
	}
	
	@Override
	public final void removeSource (String location) {}

	@Override
	public final TileLoaderConnection getSource () {
		return source;
	}

	@Override
	protected final void flush () {
		source.close ();
	}
}
