/*
 * Immutable holder for the update note returned with a query result; the note may be null.
 */
package com.yy.yyappupdate.callback.response;

/**
 * 更新查询的结果
 */
public class UpdateQueryResponse {
    private final String mUpdateNote;

    public UpdateQueryResponse(String updateNote) {
        mUpdateNote = updateNote;
    }

    public String getUpdateNote() {
        return mUpdateNote;
    }
}
