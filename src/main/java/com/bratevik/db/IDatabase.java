package com.bratevik.db;

/** One of the native layer's data-centre databases, addressed by id. */
public interface IDatabase {
    int getDBId();

    ITable getTable(int tableId);
}
