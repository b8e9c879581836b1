/*
 * Iterates the leaf entries of a file-backed tree of Cluster2 nodes whose keys begin with, or
 * equal, a query string. Inner nodes hold an IndexEntry table whose rows carry a key, a
 * shared-prefix length and a child index; leaves hold a LeafEntry table. The constructor
 * upper-cases the query and calls positionAtTop to fix topCluster, matchLength and keyPrefix. The
 * first advance uses setFirst and setEnd to find the start and stop positions, and later calls
 * walk from leaf to leaf through parent links. All search helpers share the scratch objects
 * entryData and keyBuffer.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.DataObject;
import prirotor.RaveException;

// Iterates over the leaf entries of a prefix index whose keys match a given prefix.
public final class IndexedTableIterator
{
    private static final Logger logger = Logger.get("prirotor.IndextedTableIterator");

    // Gets initialized to null so that we can handle the base case in advance().
    private ClassTable2 currentTable;

    // The 1-based index of the current entry in currentTable.
    private int entryIndex;

    // The current cluster, or null if the iterator has not even looked for this yet (the base-case only).
    private Cluster2 currentCluster;

    // This is the end cluster where iteration should stop.
    private Cluster2 endCluster;
    /**
     * Compared against the 1-based entryIndex while inside endCluster; iteration stops once
     * entryIndex reaches it.
     */
    private int endIndex;
    /**
     * Set by positionAtTop when the top index table has no rows; advance then returns false on
     * every call.
     */
    private boolean exhausted = false;

    /**
     * Valid only after advance has returned true; entryIndex is 1-based, so it is shifted to the
     * 0-based row the DataObject expects.
     */
    public final void loadCurrentEntry(DataObject obj)
    {
        obj.assign(currentTable, currentCluster, (short)2, entryIndex-1, (short)1, null);
    }

    // Will advance the current cluster reference, and make the data that descibes the table re
    // set and ready.
    public final boolean advance() throws RaveException
    {
        // A null currentTable marks the first call. setFirst may set endCluster itself when
        // nothing matches, and in that case setEnd is skipped.
        if ( currentTable == null )
        {
            if (exhausted) return false;
            // This is the base-case, we need to find the first and the last cluster used for iteration.
            endCluster = null;
            setFirst(topCluster, matchLength);
            if (endCluster == null) setEnd(topCluster, matchLength);
        }

        // Rows are counted from 1 up to offsets[0], so going past the count means the current leaf
        // is used up.
        entryIndex++;
        if ( entryIndex > currentTable.offsets[0] )
        {
            if ( currentCluster == endCluster ) return false;
            // Walk up while the current node is the last child of its parent.
            Cluster2 currentLink = currentCluster;
            while ( currentLink.parent != null && currentLink.parent.children.length == currentLink.index+1 ) currentLink = currentLink.parent;

            Cluster2 currentRoot = currentLink.parent;
            // Reaching the root without a later sibling means the walk has run past the last leaf.
            if ( currentRoot == null ) throw new Error("Fatal, no next cluster");
            short currentIndex = (short)(currentLink.index+1);

            // At this point, root is the node that we need to look at were we add one to the index,
            // and then keep going until we hit a leaf node.
            Cluster2 nextRoot = currentRoot;
            Cluster2 nextChild = loadChild(nextRoot, currentIndex, false);

            // Follows child 0 down to a node with no children, which is the leftmost leaf of the
            // next subtree.
            while ( nextChild.children.length > (short)0 )
            {
                nextRoot = nextChild;
                currentIndex = 0;
                nextChild = loadChild(nextChild, (short)0, false);
            }

            // At this point nextChild should be a leaf table.
            entryData.init(nextRoot.findTable(indexEntryType), nextRoot, currentIndex);
            // The index row that points at the new leaf supplies that leaf's shared key prefix:
            // its byte field 2 gives how many leading characters of its key are kept in keyPrefix.
            entryData.getSubobjectInto((short)0, keyBuffer);
            byte matchSize = entryData.getByte((short)2);
            keyPrefix = keyBuffer.getString().substring(0, matchSize);
            currentCluster = nextChild;

            currentTable = currentCluster.findTable(leafEntryType);
            entryIndex = 1; // entryIndex: 1 is the same as index: 0 in a table.
        }

        // Stop once the end position has been reached.
        if ( currentCluster == endCluster && entryIndex >= endIndex ) return false;

        // In exact mode, a stored leaf key plus keyPrefix that is longer than the query ends the
        // iteration; for example, query "AB" with keyPrefix "A" and stored key "BC" gives 2+1 > 2,
        // so advance returns false.
        if ( exactMatch )
        {
            entryData.init(currentTable, currentCluster, entryIndex-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( keyBuffer.getArraySize()+keyPrefix.length() > upperKey.length ) return false;
        }

        return true;
    }

    /**
     * Scratch objects reused by every lookup; each call overwrites what the previous one left in
     * them.
     */
    private final DataObject entryData  = new DataObject();
    private final DataObject keyBuffer  = new DataObject();

    /**
     * True when the query had no trailing '*'.
     */
    private final boolean    exactMatch;
    private final char[] upperKey;
    private final String initialPrefix;
    /**
     * Set to null by close, so that close runs its body only once.
     */
    private DatasetOpener pageCache;
    private final RlibFileCache dataFile;

    /**
     * Leading characters shared by the keys under the current node, taken from the parent's index
     * row.
     */
    private String keyPrefix = "";
    /**
     * Length of that shared prefix as found by positionAtTop; the first advance hands it to
     * setFirst and setEnd.
     */
    private int matchLength;
    /**
     * Node where positionAtTop stopped; setFirst and setEnd descend from here.
     */
    Cluster2 topCluster;
    private final short leafEntryType;
    private final short indexEntryType;

    IndexedTableIterator(Cluster2 startCluster, String prefix, DatasetOpener pageCache, RlibFileCache dataFile) throws RaveException {
        this.dataFile = dataFile;
        this.pageCache = pageCache;

        entryIndex = 0;
        endIndex = 0;
        currentTable = null;

        int prefixLength = prefix.length();
        // A trailing '*' switches to prefix mode: "ab*" gives upperKey "AB" with exactMatch false,
        // while "ab" gives the same key with exactMatch true.
        if ( prefixLength > 0 && prefix.charAt(prefixLength - 1) == '*' )
        {
            prefixLength--;
            exactMatch = false;
        }
        else
        {
            exactMatch = true;
        }

        // Put the prefix into a char[] to enable character set adjustments.
        this.upperKey = new char[prefixLength];
        for ( int i=0; i<upperKey.length; i++ )
        {
            char ch = prefix.charAt(i);
            // Lower-case ASCII letters drop by 32, so 'q' (113) becomes 'Q' (81); characters 224
            // to 254, except 247, are shifted the same way.
            if ( ch >= 'a' && ch <= 'z' ) ch -= 32;
            else if ( ch >= (char)224 && ch <= (char)254 && ch != (char)247 ) ch -= 32;
            upperKey[i] = ch;
        }

        // findTable uses these two ids to tell leaf nodes from index nodes.
        leafEntryType = startCluster.dataset.getClassIdByName("LeafEntry");
        indexEntryType = startCluster.dataset.getClassIdByName("IndexEntry");

        // Moves the cluster position and finds the first matching leaf cluster.
        topCluster = null;
        DatasetOpener.registerHandle(this);
        // Loading with setTop records the loaded node as topCluster, and positionAtTop's result
        // then replaces it.
        Cluster2 positionedCluster = loadChild(startCluster, (short)0, true);
        topCluster = positionAtTop(positionedCluster);
        // Keeps the prefix found at positioning, because advance overwrites keyPrefix whenever it
        // moves to another leaf.
        this.initialPrefix = keyPrefix;
    }

    @Override
    protected final void finalize() throws Throwable
    {
        // Runs close when the object is collected; the finally block still runs the superclass
        // finalizer if close throws.
        try
        {
            close();
        }
        finally
        {
            super.finalize();
        }
    }

    public final void close()
    {
        // pageCache is cleared below, so a second close, including the one from finalize, does
        // nothing.
        if ( pageCache != null )
        {
            DatasetOpener.unregisterHandle(this);
            Cluster2 root = pageCache.dataset.root;
            Cluster2 child = root.children[0];
            if ( child != null )
            {
                // Evicts the root's first child from the page cache by its recorded size; a size
                // of zero skips the eviction.
                long tableSize = pageCache.sizeOf(child);
                if ( tableSize > (long)0 ) DatasetOpener.evictFrom(child, tableSize);
            }
            pageCache = null;

            // Hand the open file over to the shared cache, or close it if the cache already has it.
            RlibFileCache file = dataFile;
            // If the file was never opened there is no handle to hand over, only stale entries to
            // evict.
            if ( file.file == null )
            {
                RlibFileCache.evictStale();
                return;
            }
            Url key = file.root.resolve(Integer.toString(file.id));
            // The check and the put happen under the map's lock, so two iterators closing at once
            // cannot both store a handle under the same key; whichever comes second closes its
            // own.
            synchronized (RlibFileCache.openFiles)
            {
                if ( RlibFileCache.openFiles.contains(key) ) file.close();
                else RlibFileCache.openFiles.put(key, file);
            }
            RlibFileCache.evictStale();
        }
    }

    //
    // Static string comparison helpers.
    //

    private static boolean startsWith(char[] left, char[] right, int rightOffset, int n)
    {
        // Compares the first min(n, left.length) characters of left with right from rightOffset.
        // For example, left "AB" with n 3 and right "ABX" checks two characters and returns true;
        // an n of 0 gives true.
        final int  commonLength = Math.min(n, left.length);
        for ( int i=0; i<commonLength; i++ )
        {
            if ( left[i] != right[i+rightOffset] )
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isPrefixLess(char[] left, int leftOffset, char[] right, int rightOffset, int length)
    {
        // Reads left from index 0. At the first difference it returns true if left's character is
        // smaller. If all compared characters match, it returns true only when left is shorter
        // than length, so "AB" against "ABC" with length 3 gives true and "ABC" against "ABC"
        // gives false.
        final int commonLength = Math.min(length, left.length);
        for ( int i=0; i<commonLength; i++ )
        {
            if ( left[i] != right[i+rightOffset] )
            {
                return left[i] < right[i+rightOffset];
            }
        }

        return (left.length < length);
    }


    private static boolean isSuffixLess(char[] left, int leftOffset, char[] right, int rightOffset, int n)
    {
        // Reads left from leftOffset. At the first difference it returns true if left's character
        // is smaller; if the common part matches, it returns true when the rest of left is no
        // longer than n. Left "ABC" at offset 1 against "BD" gives 'C' < 'D', which is true.
        final int commonLength      = Math.min(n, left.length-leftOffset);
        for ( int i=0; i<commonLength; i++ )
        {
            if ( left[i+leftOffset] != right[i+rightOffset] )
            {
                return (left[i+leftOffset] < right[i+rightOffset]);
            }
        }

        return ( (left.length-leftOffset) <= n);
    }

    private static boolean isPrefixGreater(char[] left, int leftOffset, char[] right, int rightOffset, int n)
    {
        // True only when, within the common length, the first differing character of left is the
        // smaller one; equal prefixes return false, so "AB" against "AC" gives true and "AB"
        // against "AB" gives false.
        final int commonLength = Math.min(n, left.length-leftOffset);

        for ( int i=0; i<commonLength; i++ )
        {
            if ( left[i+leftOffset] != right[i+rightOffset] )
            {
                return (left[i+leftOffset] < right[i+rightOffset]);
            }
        }

        return false;
    }

    // Descends from start through the index clusters to the cluster where the matching entries begin.
    private final Cluster2 positionAtTop(Cluster2 start) throws RaveException
    {
        ClassTable2 leafTable;

        descend:
        while ( true )
        {
            // A node with a leaf table ends the descent, and the loop breaks to the final return
            // with that node.
            if ((leafTable = start.findTable(leafEntryType)) != null) break;
            ClassTable2 indexTable = start.findTable(indexEntryType);
            if ( indexTable == null ) throw new Error("Internal: Can not find correct tables in index (setTop)"); 

            // An empty index leaves nothing to iterate.
            if (indexTable.offsets[0] == 0 ) { exhausted = true; matchLength = 0; keyPrefix=""; return start; }
            
            DataObject startKey = new DataObject();
            DataObject endKey = new DataObject();
            // Each pass looks at two neighbouring rows: keyBuffer gets the key of row i-1 and
            // endKey the key of row i. The query falls under row i-1 when it is not below that key
            // and has a smaller character than row i's key.
            for ( int i=1; i<indexTable.offsets[0]; i++ )
            {
                entryData.init(indexTable, start, i-1);
                entryData.getSubobjectInto((short)0, keyBuffer);

                startKey.init(indexTable, start, i);
                startKey.getSubobjectInto((short)0, endKey);
                boolean startInRange = !isPrefixLess(upperKey, 0, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize());
                boolean endInRange   = isPrefixGreater(upperKey, 0, (char[])endKey.getArrayData(), endKey.getArrayStart(), endKey.getArraySize());
                if ( startInRange && endInRange )
                {
                    // Descending needs the query to start with row i-1's first matchLength
                    // characters (byte field 2), and field 3 names the child to load. Otherwise
                    // the search stops at this node with no shared prefix.
                    if (startsWith(upperKey, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), entryData.getByte((short)2)) )
                    {
                        short leafIndex = entryData.getShort((short)3);

                        matchLength = entryData.getByte((short)2);
                        keyPrefix = entryData.getString((short)0).substring(0, matchLength);
                        start = loadChild(start, leafIndex, true);
                        continue descend;
                    }
                    else
                    {
                       matchLength = 0;
                       keyPrefix = "";
                       return start;
                    }
                }
                else if ( endInRange )
                {
                    // The query sorts before row i's key without reaching row i-1, so no child of
                    // this node is chosen.
                    matchLength = 0;
                    keyPrefix = "";
                    return start;
                }
            }

            // Check the last entry of the index.
            ClassTable2 table = indexTable;
            // The last row has no right neighbour, so only its lower bound is tested; when it
            // matches, the node's last child is loaded.
            entryData.init(table, start, table.offsets[0]-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( !isPrefixLess(upperKey, 0, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) )
            {
                matchLength = entryData.getByte((short)2);
                keyPrefix = entryData.getString((short)0).substring(0, matchLength);
                if (startsWith(upperKey, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), matchLength) )
                {
                    start = loadChild(start, (short)(start.children.length - 1), true);
                    continue;
                }
                else
                {
                    matchLength = 0;
                    keyPrefix = "";
                    return start;
                }
            }
           // A query that none of the rows accepted stops here, and matchLength and keyPrefix keep
           // whatever values they had.
           return start;
        }

        return start;
    }

    // Sets the first cluster for iteration, requires that matchLength from setTop has been set.
    private void setFirst(Cluster2 start, int match) throws RaveException
    {
        descend:
        while ( true )
        {
            // At a leaf, entryIndex gets the binary-search result. advance increments it before
            // reading, so a result of k first delivers row k+1, and 0 delivers row 1.
            ClassTable2 leafTable = start.findTable(leafEntryType);
            if (leafTable != null )
            {
                entryIndex = searchFirstMatch(leafTable, 1, leafTable.offsets[0]+1, match);
                currentCluster = start;
                currentTable = currentCluster.findTable(leafEntryType);
                return;
            }
            ClassTable2 indexTable = start.findTable(indexEntryType);
            if ( indexTable == null ) throw new Error("Internal: Can not find correct tables in index (setFirst)"); 
            int lowerBound;
            // searchLowerBound searches 1-based rows in [1, count+1); a result of 0 means the
            // query is below row 1, and the scan then starts at row 1.
            if ((lowerBound = searchLowerBound(indexTable, 1, indexTable.offsets[0]+1)) == 0) lowerBound = 1;


            // Only the bound row and the one after it are tried. The first whose shared prefix
            // (byte field 2) the query starts with is descended into, through its child index in
            // field 3.
            for ( int i=lowerBound; i<lowerBound+2; i++ )
            {
               if (i > indexTable.offsets[0]) break;
               entryData.init(indexTable, start, i-1);
               short childIndex = entryData.getShort((short)3);

               match = entryData.getByte((short)2);
               entryData.getSubobjectInto((short)0, keyBuffer);
               keyPrefix = keyBuffer.getString().substring(0, match);
               if ( startsWith(upperKey, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), match) )
               {
                  start = loadChild(start, childIndex, false);
                  continue descend;
               }
            }

            // No matching child, position so that the iteration ends at once.
            entryIndex = 0;
            // With endCluster set to the current node and endIndex 0, the first advance returns
            // false, and advance skips setEnd because endCluster is no longer null.
            currentCluster = start;
            currentTable = indexTable;
            endIndex = 0;
            endCluster = start;
            return;
        }
    }

    // Sets the end cluster for iteration, matchLength should be set before entry.
    private void setEnd(Cluster2 start, int match) throws RaveException
    {
        descend:
        while ( true )
        {
            ClassTable2 leafTable = start.findTable(leafEntryType);
            if (leafTable != null )
            {
                // advance stops when entryIndex reaches this value in this leaf.
                endIndex = searchLastMatch(leafTable, 1, leafTable.offsets[0]+1, match);
                endCluster = start;
                return;
            }
            ClassTable2 indexTable = start.findTable(indexEntryType);
            if (indexTable == null ) throw new Error("Internal: Can not find correct tables in index (setEnd)"); 
                
            int upperBound;
            // For a non-empty table searchUpperBound returns a row from 1 to count, and -1 when
            // count is 0.
            if ((upperBound = searchUpperBound(indexTable, 1, indexTable.offsets[0]+1)) == 0) throw new Error("Can not find last entry");

            // As in setFirst, the bound row and the next one are tried in turn.
            for ( int i=upperBound; i<upperBound+2; i++ )
            {
                if (i > indexTable.offsets[0]) break;

                entryData.init(indexTable, start, i-1);
                short childIndex = entryData.getShort((short)3);

                match = entryData.getByte((short)2);
                entryData.getSubobjectInto((short)0, keyBuffer);
                if ( startsWith(upperKey, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), match) )
                {
                    start = loadChild(start, childIndex, false);
                    continue descend;
                }
            }

            // No matching child, end at the current cluster.
            endIndex = 0;
            // Ends at the leaf setFirst chose, and with endIndex 0 the first advance returns
            // false.
            endCluster = currentCluster;
            return;
        }
    }

    // Finds a match using table table, given prefix (char buffer) and prefixLength(ignore).
    private final int searchFirstMatch(ClassTable2 table, int first, int last, final int prefixLength)
    {
        // Binary search over 1-based rows in [first, last). If the query suffix (upperKey from
        // prefixLength on) sorts below a row's key, last moves down to mid; otherwise first moves
        // up to it. Four rows give [1,5), mid 3, then [1,3) or [3,5), until one row is left; an
        // empty range returns -1.
        while ( true )
        {
            if ( first == last ) return -1;
            else if ( first+1 == last )
            {
                // Only row 1 can report that the query sorts before every row, and in that case
                // the result is 0.
                if ( first == 1 )
                {
                     entryData.init(table, null, first-1);
                     entryData.getSubobjectInto((short)0, keyBuffer);
                     if ( isSuffixLess(upperKey, prefixLength, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) ) return 0;
                }
                return first;
            }
            final int mid = (first+last)/2;
            entryData.init(table, null, mid-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( isSuffixLess(upperKey, prefixLength, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) )  last = mid;
            else first = mid;
            continue;
        }
    }

    // Finds a match using table table, given prefix (char buffer) and prefixLength.
    private int searchLastMatch(ClassTable2 table, int first, int last, final int prefixLength)
    {
        while ( true )
        {
            // Halves the range in the same way, with isPrefixGreater deciding. When one row is
            // left it returns that row if the query has a smaller character than its key, and
            // otherwise the next row number.
            if ( first == last ) return -1;
            else if ( first+1 == last )
            {
                entryData.init(table, null, first-1);
                entryData.getSubobjectInto((short)0, keyBuffer);
                if ( isPrefixGreater(upperKey, prefixLength, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) ) return first;
                return last;
            }
            final int mid = (first+last)/2;
            entryData.init(table, null, mid-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( isPrefixGreater(upperKey, prefixLength, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) )  last = mid;
            else first = mid;
            continue;
        }

    }

    // Finds the lower bound index entry for the prefix.
    private int searchLowerBound(ClassTable2 table, int first, int last)
    {
        // Same search as searchFirstMatch, but compares the query from its first character.
        while ( true )
        {
            if ( first == last ) return -1;
            else if ( first+1 == last )
            {
                if ( first == 1 )
                {
                     entryData.init(table, null, first-1);
                     entryData.getSubobjectInto((short)0, keyBuffer);
                     if ( isSuffixLess(upperKey, 0, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) ) return 0;
                }
                return first;
            }
            final int mid = (first+last)/2;
            entryData.init(table, null, mid-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( isSuffixLess(upperKey, 0, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) )  last = mid;
            else first = mid;
            continue;
        }
    }

    // Finds the upper bound index entry for the prefix.
    private int searchUpperBound(ClassTable2 table, int first, int last)
    {
        // Halves the range with isPrefixGreater on the whole query and returns the remaining row
        // without a final check.
        while ( true )
        {
            if ( first == last ) return -1;
            else if ( first+1 == last )
            {
                return first;
            }
            final int mid = (first+last)/2;
            entryData.init(table, null, mid-1);
            entryData.getSubobjectInto((short)0, keyBuffer);
            if ( isPrefixGreater(upperKey, 0, (char[])keyBuffer.getArrayData(), keyBuffer.getArrayStart(), keyBuffer.getArraySize()) )  last = mid;
            else first = mid;
            continue;
        }

    }

    // Returns the child at index of 'start', loading and attaching it first if needed.
    private final Cluster2 loadChild(Cluster2 start, short index, boolean setTop) throws RaveException
    {
        // A child that is already attached is reused, so each node is read from the file only
        // while it is not attached.
        if (  start.children[index] != null ) return start.children[index];
        try
        {
            RlibFileCache indexCopy = dataFile;
            // getHeaderCount gives the file position of the child's data, and the seek moves there
            // before getChild reads it.
            long headerCount = start.getHeaderCount(index);

            // The shared file handle is opened on the first load that needs it.
            if ( indexCopy.file == null ) indexCopy.open();
            indexCopy.file.seek(headerCount);
            Cluster2 clusterChild = start.getChild(index, this.dataFile, null);
            if ( setTop )
            {
                if ( start.parent == null ) this.topCluster = clusterChild;
            }

            // The child is attached while the page cache's lock is held.
            synchronized(pageCache) {
                start.attachChild(clusterChild, index, null);
            }

            if ( setTop ) this.topCluster = clusterChild;
        }
        catch (Exception e)
        {
            // Any failure, including I/O, is logged and rethrown as a RaveException carrying the
            // cause's text.
            logger.error("IndexedTableIterator.cluserChild", e);
            throw new RaveException(e.toString());
        }
        return start.children[index];
    }

}
