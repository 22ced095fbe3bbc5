package com.bratevik.db;

/** One row; columns are addressed by the ordinal of their ProtoTable column enum. */
public interface IRow {
    int getInt32(int column);

    byte[] getBlob(int column);

    String getString(int column);
}
