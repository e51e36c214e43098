/*
 * Parsed statement data: a fixed type plus table, columns, criteria, ordering and limit. The
 * non-final fields are package-private so code in this package fills them in. columns and orderBy
 * are final but mutable, so callers change them in place.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.List;

public class SqlStatement {

    final StatementType type;
    TableRef table;
    final SelectorList columns = new SelectorList();
    SqlExpression criteria;
    final List<SortItem> orderBy = new ArrayList<SortItem>();
    TypedValue limit;

    public SqlStatement(StatementType type) {
        this.type = type;
    }

    public StatementType getType() {
        return this.type;
    }

    public TableRef getTable() {
        return this.table;
    }

    public String getTableName() {
        return this.table == null ? null : this.table.getName();
    }

    public SelectorList getColumns() {
        return this.columns;
    }

    public SqlExpression getCriteria() {
        return this.criteria;
    }

    public List<SortItem> getOrderBy() {
        return this.orderBy;
    }

    public TypedValue getLimit() {
        return this.limit;
    }
}
