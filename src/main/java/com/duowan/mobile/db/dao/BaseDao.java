/*
 * Builds parameterized SQL for insert-or-replace, update, select and delete statements through the
 * fluent DBOp builder, then runs it through a SqliteTemplate. setDatabase must be called before
 * any DBOp runs or runInTrans is used, because the template is created there and shared by every
 * DBOp of this DAO. A DBOp collects columns, value pairs, where conditions, grouped subset
 * conditions, orderings and paging. getSql turns these into a statement with "?" placeholders and
 * a matching array of string arguments. Values are bound as strings through toString.
 */
package com.duowan.mobile.db.dao;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.duowan.mobile.db.utils.RowMapper;
import com.duowan.mobile.db.utils.SqliteTemplate;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

public class BaseDao {

    /**
     * Operator strings are appended as they are, between the column name and "?", so the LIKE
     * variants carry their own surrounding spaces.
     */
    public interface Op {
        public static final String BIG_THAN = ">";
        public static final String SMALL_THAN = "<";
        public static final String EQUAL = "=";
        public static final String NOT_BIG = "<=";
        public static final String NOT_SMALL = ">=";
        public static final String NOT_EQUAL = "!=";
        public static final String LIKE = " like ";
        public static final String NOT_LIKE = " not like ";
    }

    public static final String COUNT = "count(*)";// 统计查询

    /**
     * Pass as the desc argument of addOrderBy.
     */
    public static boolean DESC = true;// 逆序

    public static boolean ASCE = false;// 升序

    /**
     * Pass as the or argument of addWhereCondition or addSubsetWhereCondition.
     */
    public static final boolean OR = true;// 连接符：or
    
    public static final boolean AND = false;// 连接符：and

    /**
     * Stays null until setDatabase is called; execute, the query methods and runInTrans all use
     * it.
     */
    private SqliteTemplate mTemplate;

    public void setDatabase(SQLiteDatabase database) {
        mTemplate = new SqliteTemplate(database);
    }

    protected DBOp getDBOp(String table, int op) {
        return new DBOp(table, op);
    }

    protected void runInTrans(Runnable r) {
        mTemplate.runInTrans(r);
    }

    /**
     * Fluent builder in which each add method returns this. getSql rebuilds the statement from the
     * lists on every call, so a DBOp can be extended and run again.
     */
    public class DBOp {
        public static final int INSERT = 0;

        public static final int UPDATE = 1;

        public static final int SELECT = 2;

        public static final int DELETE = 3;

        private String mTableName;

        private int mOperation;

        /**
         * When empty, select uses "*"; any expression such as COUNT may be added here.
         */
        private List<String> mQueryColumns = new ArrayList<String>();

        /**
         * Used only by insert and update; select and delete ignore it.
         */
        private List<ValuePair> mValuePairs = new ArrayList<ValuePair>();

        private List<WhereCondition> mWhere = new ArrayList<WhereCondition>();

        private List<OrderBy> mOrders = new ArrayList<OrderBy>();
        
        /**
         * Each entry pairs the connector placed before the group with another DBOp's where list,
         * rendered in parentheses.
         */
        private List<Pair<Boolean,List<WhereCondition>>> mWhereSubset = new ArrayList<Pair<Boolean,List<WhereCondition>>>();

        private int mOffset;

        /**
         * A limit of zero or less adds no limit clause, and the offset is then dropped as well.
         */
        private int mLimit;

        public DBOp(String tableName, int operation) {
            this.mTableName = tableName;
            this.mOperation = operation;
        }

        /**
         * Always stores Op.EQUAL; insert uses only the name and value, and update renders
         * "name=?".
         */
        public DBOp addValuePair(String name, Object value) {
            mValuePairs.add(new ValuePair(name, Op.EQUAL, value));
            return this;
        }

        public DBOp addOpColumn(String columnName) {
            mQueryColumns.add(columnName);
            return this;
        }
        
        /**
         * Returns a separate DBOp with no table, used only to collect where conditions for a
         * parenthesized group; its other settings are never read.
         */
        public DBOp getSubsetCondition(){
            return new DBOp("", SELECT);
        }
        
        public DBOp addSubsetWhereCondition(DBOp subsetQuery, boolean or){
            // Stores the subset's list itself, so conditions added to subsetQuery after this call
            // still appear; or picks the connector before this group and is ignored for the first
            // group.
            mWhereSubset.add(Pair.create(or, subsetQuery.mWhere));
            return this;
        }

        public DBOp addWhereCondition(String name, String op, Object value) {
            return addWhereCondition(name, op, value, false);
        }

        public DBOp addWhereCondition(String name, String op, Object value, boolean or) {
            mWhere.add(new WhereCondition(new ValuePair(name, op, value), or));
            return this;
        }

        public DBOp addOrderBy(String name, boolean desc) {
            mOrders.add(new OrderBy(name, desc));
            return this;
        }

        public DBOp setOffsetAndLimit(int offset, int limit) {
            this.mOffset = offset;
            this.mLimit = limit;

            return this;
        }

        /**
         * An unknown operation code yields an empty SQL string; the argument array is null rather
         * than empty when there are no placeholders.
         */
        public Pair<String, String[]> getSql() {
            List<String> args = new ArrayList<String>();
            StringBuilder buffer = new StringBuilder();

            switch (mOperation) {
                case INSERT:
                    getInsertSql(buffer, args);
                    break;

                case UPDATE:
                    getUpdateSql(buffer, args);
                    break;

                case SELECT:
                    getSelectSql(buffer, args);
                    break;

                case DELETE:
                    getDeleteSql(buffer, args);
                    break;

                default:
                    break;
            }

            String[] aArgs = null;
            if (args.size() > 0) {
                aArgs = new String[args.size()];
                args.toArray(aArgs);
            }

            return Pair.create(buffer.toString(), aArgs);
        }

        /**
         * With no value pairs nothing is written. For example, pairs (id,1) and (name,"a") give
         * "insert or replace into t (id, name) values (?, ?)" with args ["1","a"].
         */
        private void getInsertSql(StringBuilder buffer, List<String> args) {
            int size = mValuePairs.size();

            if (size > 0) {
                buffer.append("insert or replace into ");
                buffer.append(mTableName);
                buffer.append(" (");

                StringBuilder valBuffer = new StringBuilder(" values (");
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                        valBuffer.append(", ");
                    }

                    ValuePair v = mValuePairs.get(i);

                    buffer.append(v.getName());
                    valBuffer.append("?");
                    args.add(v.getValue());
                }

                valBuffer.append(")");

                buffer.append(")");

                buffer.append(valBuffer);
            }
        }

        /**
         * With no value pairs the SQL stays empty even if conditions exist; set arguments are
         * added before where arguments to match the placeholder order.
         */
        private void getUpdateSql(StringBuilder buffer, List<String> args) {
            int size = mValuePairs.size();
            if (size > 0) {
                buffer.append("update ");
                buffer.append(mTableName);

                buffer.append(" set ");
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }

                    ValuePair v = mValuePairs.get(i);
                    appendValuePair(v, buffer, args);
                }

                appendQueryConditions(buffer, args);
            }
        }

        private void getSelectSql(StringBuilder buffer, List<String> args) {
            buffer.append("select ");

            int size = mQueryColumns.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(mQueryColumns.get(i));
                }
            } else {
                buffer.append("*");
            }

            buffer.append(" from ");
            buffer.append(mTableName);

            appendQueryConditions(buffer, args);
        }

        /**
         * Without any conditions this deletes every row of the table.
         */
        private void getDeleteSql(StringBuilder buffer, List<String> args) {
            buffer.append("delete from ");
            buffer.append(mTableName);
            appendQueryConditions(buffer, args);
        }

        /**
         * No spaces are added, so this renders as, for example, "age>?"; a null value adds a null
         * argument.
         */
        private void appendValuePair(ValuePair valuePair, StringBuilder buffer,
                List<String> args) {
            buffer.append(valuePair.getName());

            buffer.append(valuePair.op);

            buffer.append("?");

            args.add(valuePair.getValue());
        }
        
        /**
         * 
         * @return 返回最后一个条件表达式,是否依赖于or
         */
        private boolean appendWhereConditions(StringBuilder buffer, List<String> args, List<WhereCondition> conds){
            // Each connector becomes "or" if either the current or the previous condition is
            // flagged or. For example, A(and), B(or), C(and) gives "A or B or C": at B the flag is
            // true, and at C lastOr is still true.
            int size = conds.size();
            boolean lastOr = false;

            for (int i = 0; i < size; i++) {
                WhereCondition wc = conds.get(i);

                if (i > 0) {
                    buffer.append(wc.or || lastOr ? " or " : " and ");
                }

                lastOr = wc.or;

                appendValuePair(wc.value, buffer, args);
            }
            
            return lastOr;
        }
        
        class WhereCondition {
            boolean or;// and or或者连接

            ValuePair value;

            WhereCondition(ValuePair value, boolean or) {
                this.value = value;
                this.or = or;
            }
        }

        /**
         * Clauses are appended in the order SQLite's grammar requires: where, order by, limit,
         * offset.
         */
        private void appendQueryConditions(StringBuilder buffer, List<String> args) {
            int size = mWhere.size();
            boolean lastOr = false;
            boolean whereMark = false;

            if (size > 0) {
                buffer.append(" where ");
                
                lastOr = appendWhereConditions(buffer, args, mWhere);
                whereMark = true;
            }

            size = mWhereSubset.size();
            if (size > 0) {
                if (!whereMark) {
                    buffer.append(" where ");
                }else{
                    // The link between the plain conditions and the first group follows the last
                    // plain condition's flag, as in "a=? and (b=? or c=?)".
                    buffer.append(lastOr ? " or " : " and ");
                }
                
                for (int i = 0; i < size; i++) {
                    Pair<Boolean, List<WhereCondition>> pair = mWhereSubset.get(i);
                    
                    if (i > 0) {
                        buffer.append(pair.first ? " or " : " and ");
                    }
                    
                    buffer.append("(");
                    // The group's own trailing or flag is discarded here.
                    appendWhereConditions(buffer, args, pair.second);
                    buffer.append(")");
                }
            }

            size = mOrders.size();
            if (size > 0) {
                buffer.append(" order by ");
                for (int i = 0; i < size; i++) {
                    OrderBy order = mOrders.get(i);
                    buffer.append(order.name);
                    if (order.desc) {
                        buffer.append(" desc");
                    }

                    // Columns are separated by a comma with no following space.
                    if (i < size - 1) {
                        buffer.append(",");
                    }
                }
            }

            if (this.mLimit > 0) {
                buffer.append(" limit " + this.mLimit);
            }

            // Offset is written only after a positive limit, because SQLite accepts OFFSET only as
            // part of a LIMIT clause.
            if (this.mLimit > 0 && this.mOffset > 0) {
                buffer.append(" offset " + this.mOffset);
            }
        }

        private class OrderBy {
            boolean desc;

            String name;

            OrderBy(String name, boolean desc) {
                this.name = name;
                this.desc = desc;
            }
        }

        /**
         * Used for insert, update and delete, which return no rows.
         */
        public void execute() {
            Pair<String, String[]> sql = getSql();

            mTemplate.execute(sql.first, sql.second);
        }

        public int queryForInt() {
            Pair<String, String[]> sql = getSql();

            Integer value = mTemplate.queryForInt(sql.first, sql.second);

            // A null result maps to 0, so "no row" and a count of zero cannot be told apart.
            return value == null ? 0 : value;
        }

        public <T> T queryForObject(RowMapper<T> mapper) {
            Pair<String, String[]> sql = getSql();

            return mTemplate.queryForObject(sql.first, sql.second, mapper);
        }

        public <T> List<T> query(RowMapper<T> mapper) {
            Pair<String, String[]> sql = getSql();

            return mTemplate.query(sql.first, sql.second, mapper);
        }

        /**
         * Formats the SQL with its arguments as "sql; args = [a, b]" and logs it through
         * YLog.debug.
         */
        void debugSql(String sql, String[] args) {
            StringBuilder buffer = new StringBuilder(sql);
            if (args != null && args.length > 0) {
                buffer.append("; args = [");

                for (int i = 0; i < args.length; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }

                    buffer.append(args[i]);
                }

                buffer.append("]");
            }

            YLog.debug(this, "sql: %s", buffer);
        }
    }

    /**
     * Column name, operator and raw value for one placeholder, used both for set values and for
     * where conditions.
     */
    static class ValuePair {
        String name;

        String op;

        Object value;

        public ValuePair(String name, String op, Object value) {
            this.name = name;

            this.op = op;

            this.value = value;
        }

        public String getName() {
            // A null name becomes an empty string, which would leave a bare operator in the SQL.
            return name == null ? "" : name;
        }

        public String getValue() {
            // The value is converted with toString; null stays null so it can be bound as SQL
            // NULL.
            return value == null ? null : value.toString();
        }

    }
}
