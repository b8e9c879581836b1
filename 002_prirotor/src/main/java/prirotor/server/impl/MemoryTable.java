/*
 * Holds a table of int values in memory, column by column, with column 0 as the primary key. Rows
 * come in through loadColumn from a JDBC result set, with string key values encoded through a
 * CharBits lookup, or from a file written by save. sortRows then orders every column by the
 * unsigned primary value, after which findRow, nextMatch and getValue give range lookups. A
 * separate permutation built by buildSortIndex lets findSorted search another column without
 * moving rows. Comparisons treat the 32-bit values as unsigned.
 */
package prirotor.server.impl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

public final class MemoryTable {

    /**
     * Indexed as columns[column][row]; every inner array has rowCount entries.
     */
    private int[][] columns;
    /**
     * Alias of columns[0]; it must be re-pointed whenever columns is replaced, as sortRows and
     * load do.
     */
    private int[] primaryColumn;
    private int rowCount = 0;
    private String[] columnNames;
    /**
     * One entry per column, non-null only for a column whose values were encoded from strings.
     */
    CharBits[] lookups;
    /**
     * sortIndex[i] is the row holding the i-th smallest value of the sort column; sortColumn stays
     * -1 while no such index exists, which also decides whether save writes one.
     */
    private int[] sortIndex;
    private int sortColumn = -1;

    /**
     * columnCount must be at least 1, since column 0 becomes the primary column; all cells start
     * at 0.
     */
    MemoryTable(int columnCount, int rowCount, @NonNull String[] columnNames) {
        this.rowCount = rowCount;
        this.columns = new int[columnCount][];
        this.columnNames = columnNames;
        for (int i = 0; i < columnCount; i++) {
            this.columns[i] = new int[rowCount];
        }
        this.primaryColumn = this.columns[0];
        this.lookups = new CharBits[columnCount];
    }

    /**
     * The file is closed here even when load fails part way.
     */
    public MemoryTable(@NonNull String filename) throws IOException, RaveException {
        FileInputStream f = new FileInputStream(filename);
        try {
            load(new BufferedInputStream(f));
        } finally {
            f.close();
        }
    }

    /**
     * Fills the table from rs, one result row per table row starting at row 0. When keyColumn is 0
     * or more, that column is read as a string and stored as lookup.encode(key); every other
     * column is read with getInt, which gives 0 for SQL NULL. Result columns are 1-based, so table
     * column i is result column i + 1. More result rows than rowCount throw
     * ArrayIndexOutOfBoundsException; fewer leave the rest at 0.
     */
    final void loadColumn(@NonNull ResultSet rs, @NonNull CharBits lookup,
        int keyColumn) throws SQLException
    {
        if (keyColumn >= 0) {
            lookups[keyColumn] = lookup;
        }
        int row = 0;

        while (rs.next()) {
            if (keyColumn >= 0) {
                String key = rs.getString(keyColumn + 1);
                columns[keyColumn][row] = lookup.encode(key);
            }
            for (int i = 0; i < columns.length; i++) {
                if (i != keyColumn) {
                    int value = rs.getInt(i + 1);
                    columns[i][row] = value;
                }
            }
            row++;
        }
    }

    /** Sorts the rows of the table by the primary column for fast index search. */
    final void sortRows(int indexColumn) {
        // Arrays.sort on objects is stable, so equal primary values keep their row order. Example:
        // primary values 5, 2, 9 sort to rows 1, 0, 2, and every column is permuted the same way,
        // making the primary column 2, 5, 9.
        RowKey[] keys = new RowKey[rowCount];
        for (int i = 0; i < rowCount; i++) {
            keys[i] = new RowKey(columns[0][i], i);
        }
        Arrays.sort(keys);

        // Each column is copied into a spare array and its old array becomes the spare for the
        // next column, so the permutation needs only one extra array.
        int[] oldIndex = new int[rowCount];
        for (int i = 0; i < columns.length; i++) {
            int[] tmp = columns[i];
            for (int j = 0; j < rowCount; j++) {
                oldIndex[j] = columns[i][keys[j].row];
            }
            columns[i] = oldIndex;
            oldIndex = tmp;
        }
        primaryColumn = columns[0];
    }

    /**
     * Binary search on the primary column, comparing values as unsigned.
     * @param value The search key.
     * @return The index of the row just before the first row whose primary
     * value is not less than the given value, or -1 if that is the first row.
     */
    public final int findRow(int value) {
        // Example with primary values 1, 3, 3, 7: findRow(3) hits row 2 and scans back to row 0;
        // findRow(5) narrows to from 2, to 3 and returns 2; findRow(0) narrows to from 0, to 1 and
        // returns -1. An empty table returns -1 at once.
        int from = 0;
        int to = rowCount;

        while (from + 1 < to) {
            int currentRow = (from + to) / 2;
            int rowValue = primaryColumn[currentRow];
            if (rowValue == value) {
                // A hit may fall inside a run of equal values, so the scan moves to the row before
                // the run's first row.
                return scanBackFor(value, currentRow);
            } else if (isLessUnsigned(rowValue, value)) {
                from = currentRow;
            } else {
                to = currentRow;
            }
        }
        // After the loop, to equals from + 1 unless the table is empty, so only row from is left
        // to compare.
        if (from == to || isLessUnsigned(primaryColumn[from], value)) {
            return to - 1;
        }
        return from - 1;
    }

    /**
     * Steps one row forward while the masked primary value equals value, returning -1 at the table
     * end or at the first mismatch; value must have no bits outside mask, or nothing matches.
     * Started from findRow(value), the walk finds every match only when matching rows follow
     * contiguously, as they do after sortRows when mask keeps the top bits.
     */
    public final int nextMatch(int row, int value, int mask) {
        int nextRow = row + 1;
        if (nextRow < rowCount && (primaryColumn[nextRow] & mask) == value) {
            return nextRow;
        } else {
            return -1;
        }
    }

    public final int getValue(int row, int column) {
        return columns[column][row];
    }

    /**
     * Returns the row, not the position in sortIndex, whose sort-column value equals value, or -1;
     * with duplicates any matching row may come back. Needs a sort index from buildSortIndex or
     * load, since with sortColumn -1 the column lookup throws.
     */
    public final int findSorted(int value) {
        int[] valueColumn = columns[sortColumn];

        // binary search
        int left = 0;
        int right = rowCount - 1;
        while (left <= right) {
            // Written as left + (right - left) / 2 so the midpoint cannot overflow int.
            int mid = left + (right - left) / 2;
            if (valueColumn[sortIndex[mid]] == value) {
                return sortIndex[mid];
            }
            if (isLessUnsigned(valueColumn[sortIndex[mid]], value)) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Orders row numbers by the unsigned values of column 1 and records that column as the sort
     * column; the rows themselves stay where they are.
     */
    public final void buildSortIndex(int sortColumn) {
        sortIndex = new int[rowCount];
        this.sortColumn = 1;
        RowKey[] keys = new RowKey[rowCount];
        for (int i = 0; i < rowCount; i++) {
            keys[i] = new RowKey(columns[1][i], i);
        }
        Arrays.sort(keys);
        for (int i = 0; i < rowCount; i++) {
            sortIndex[i] = keys[i].row;
        }
    }

    /**
     * Returns the nearest row at or before row whose primary value differs, or -1 when every row
     * from 0 to row holds value.
     */
    private int scanBackFor(int value, int row) {
        for (int i = row; i >= 0; i--) {
            if (primaryColumn[i] != value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Widening to long and masking with 0xFFFFFFFFL reads the int as unsigned, so -1 counts as
     * 4294967295 and sorts above 5.
     */
    private static boolean isLessUnsigned(int a, int b) {
        if ((((long)a) & 0xFFFFFFFFL) < (((long)b) & 0xFFFFFFFFL)) {
            return true;
        }
        return false;
    }

    /**
     * Layout, big-endian: magic number, version 1, column count, row count, sortColumn, column
     * names, lookup character sets ("" for none), all cells column by column, then the sort index
     * only when sortColumn is not -1. load reads the same order, so both must change together.
     * writeUTF rejects strings over 65535 encoded bytes, and closing the DataOutputStream also
     * closes output.
     */
    public final void save(OutputStream output) throws IOException {
        DataOutputStream stream = new DataOutputStream(output);
        try {
            stream.writeInt(0xBABEBABE);
            stream.writeInt(1); // version
            stream.writeInt(columns.length);
            stream.writeInt(rowCount);
            stream.writeInt(sortColumn);
            for (int i = 0; i < columns.length; i++) {
                stream.writeUTF(columnNames[i]);
            }
            for (int i = 0; i < columns.length; i++) {
                CharBits cb = lookups[i];
                stream.writeUTF(cb == null ? "" : cb.chars);
            }
            for (int[] column : columns) {
                for (int value : column) {
                    stream.writeInt(value);
                }
            }
            if (sortColumn != -1) {
                for (int value : sortIndex) {
                    stream.writeInt(value);
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Reads the layout written by save, throwing RaveException on a wrong magic number or a
     * version other than 1; a short file ends in EOFException from readInt. An empty character set
     * string leaves that column without a lookup.
     */
    private void load(@NonNull InputStream input) throws IOException, RaveException {
        DataInputStream stream = new DataInputStream(input);
        try {
            if (stream.readInt() != 0xBABEBABE) {
                throw new RaveException("Not a memory table file");
            }
            int version = stream.readInt();
            if (version != 1) {
                throw new RaveException("Cannot read this version");
            }
            int numColumns = stream.readInt();
            rowCount = stream.readInt();
            sortColumn = stream.readInt();
            columnNames = new String[numColumns];
            for (int i = 0; i < numColumns; i++) {
                columnNames[i] = stream.readUTF();
            }
            lookups = new CharBits[numColumns];
            for (int i = 0; i < numColumns; i++) {
                String chars = stream.readUTF();
                if (!chars.isEmpty()) {
                    lookups[i] = new CharBits(chars);
                }
            }
            columns = new int[numColumns][];
            for (int i = 0; i < numColumns; i++) {
                columns[i] = new int[rowCount];
            }
            primaryColumn = columns[0];
            for (int[] column : columns) {
                for (int i = 0; i < column.length; i++) {
                    column[i] = stream.readInt();
                }
            }
            if (sortColumn != -1) {
                sortIndex = new int[rowCount];
                for (int i = 0; i < sortIndex.length; i++) {
                    sortIndex[i] = stream.readInt();
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Pairs a value with its row so sorting keys yields a row permutation; compareTo orders by
     * unsigned value and calls equal values equal, so a stable sort keeps their row order.
     */
    final static class RowKey implements Comparable {

        private int value;
        final int row;

        RowKey(int value, int row) {
            this.value = value;
            this.row = row;
        }

        @Override
        public final int compareTo(@NonNull Object other0) {
            RowKey other = (RowKey)other0;
            if (value == other.value) {
                return 0;
            }
            if ((((long)value) & 0xFFFFFFFFL) < (((long)other.value) & 0xFFFFFFFFL)) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
