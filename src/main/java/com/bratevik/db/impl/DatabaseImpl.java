package com.bratevik.db.impl;

import com.bratevik.base.Marshallable;
import com.bratevik.db.IDatabase;
import com.bratevik.db.IRow;
import com.bratevik.db.ITable;
import com.bratevik.jni.LorlaTor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A data-centre database read through the native layer (LorlaTor.getRow). A row comes as a
 * column count, then for each column its id and its value as a 32-bit-length byte block. A row
 * the native layer can't give (library not loaded, or empty answer) has no columns: its ints read
 * 0 and its blobs and strings null.
 */
public class DatabaseImpl implements IDatabase {
    private final int mDbId;

    public DatabaseImpl(int dbId) {
        mDbId = dbId;
    }

    @Override
    public int getDBId() {
        return mDbId;
    }

    @Override
    public ITable getTable(final int tableId) {
        return new ITable() {
            @Override
            public IRow getRow(int rowId) {
                byte[] data = null;
                try {
                    data = LorlaTor.getRow(mDbId, tableId, rowId);
                } catch (UnsatisfiedLinkError e) {
                    // the native layer is not loaded: the row is empty
                }
                return new Row(data);
            }
        };
    }

    static class Row extends Marshallable implements IRow {
        private final java.util.Map<Integer, byte[]> mCols = new java.util.HashMap<Integer, byte[]>();

        Row(byte[] data) {
            if (data != null && data.length >= 4) {
                unmarshall(data);
                int n = popInt();
                for (int i = 0; i < n; i++) {
                    int col = popInt();
                    mCols.put(col, popBytes32());
                }
            }
        }

        @Override
        public int getInt32(int column) {
            byte[] v = mCols.get(column);
            return v == null || v.length < 4 ? 0 : ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        @Override
        public byte[] getBlob(int column) {
            return mCols.get(column);
        }

        @Override
        public String getString(int column) {
            byte[] v = mCols.get(column);
            return v == null ? null : new String(v, Charset.forName("UTF-8"));
        }
    }
}
