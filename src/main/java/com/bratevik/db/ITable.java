package com.bratevik.db;

/** A table of a data-centre database; rows are addressed by key. */
public interface ITable {
    IRow getRow(int rowId);
}
