/*
 * Turns simple WHERE-clause comparisons into join relations or subquery filters for attachment and
 * notes tables that hang off a parent record. accepts runs first and stores each
 * column-versus-literal comparison in the inherited criteria map under its normalized column name.
 * buildRelations reads that map later, so it sees only the filters accepts has already recorded.
 * For a known child table, buildRelation either joins to the parent on its composite (uniqid, id)
 * key or emits a raw WHERE clause whose subquery selects the matching parent keys as quoted
 * literals.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.List;

public class AttachmentSubqueryBuilder extends FilterCriteriaVisitor {
    
    public AttachmentSubqueryBuilder(ServerSession session, RequestContext request) {
        super(session, request);
    }
    
    @Override
    public ArrayList<QueryPlan.Relation> buildRelations(String tableName) {
        // Schema name placed between [Cdata] and the table in every bracketed column path of the
        // generated clauses, e.g.
        // [Cdata].[Financials].[receivablesinvoices].[customertransactionid].
        String scheme = "Financials";
        ArrayList<QueryPlan.Relation> relations = new ArrayList<QueryPlan.Relation>();
        // Table names compare case-insensitively, and a table matching no branch gets an empty
        // list. The criteria keys passed below are lowercase, so a filter is found only when
        // normalizeIdentifier produced that same key.
        if (StringUtils.equalsIgnoreCase(tableName, "standardreceiptsattachments")) {
            relations = this.buildRelation(relations, "standardreceiptsstandardreceiptid", "standardreceiptsuniqid", "standardreceiptid", "standardreceiptuniqid", "standardreceipts", "standardreceiptsattachments", scheme);
        }
        else if (StringUtils.equalsIgnoreCase(tableName, "receivablesinvoicesattachments")) {
            // Invoices and credit memos share the parent key names customertransactionid and
            // customertransactionuniqid; only the base and child tables differ.
            relations = this.buildRelation(relations, "receivablesinvoicescustomertransactionid", "receivablesinvoicesuniqid", "customertransactionid", "customertransactionuniqid", "receivablesinvoices", "receivablesinvoicesattachments", scheme);
        }
        else if (StringUtils.equalsIgnoreCase(tableName, "receivablescreditmemosattachments")) {
            relations = this.buildRelation(relations, "receivablescreditmemoscustomertransactionid", "receivablescreditmemosuniqid", "customertransactionid", "customertransactionuniqid", "receivablescreditmemos", "receivablescreditmemosattachments", scheme);
        }
        //notes
        else if (StringUtils.equalsIgnoreCase(tableName, "receivablesinvoicesnotes")) {
            // Invoice notes reuse the invoice-attachment relation, with the notes table as the
            // child.
            relations = this.buildRelation(relations, "receivablesinvoicescustomertransactionid", "receivablesinvoicesuniqid", "customertransactionid", "customertransactionuniqid", "receivablesinvoices", "receivablesinvoicesnotes", scheme);
        }
        else if (StringUtils.equalsIgnoreCase(tableName, "rateschedulesrates")) {
            // Rate schedule rates get a plain single-column join to RateSchedules only while no
            // filter names the parent id; with such a filter nothing is added.
            if (!criteria.containsKey("rateschedulesratescheduleid")) {
                relations.add(new QueryPlan.Relation("RateSchedulesRateScheduleId", "RateSchedules", "RateScheduleId"));
            }
        }
        return relations;
    }
    
    /**
     * Adds at most one relation to the given list and returns that same list. A filter on idCol
     * takes precedence over one on uniqueidCol, and any operator other than EQUAL or IN, or an IN
     * with neither a value list nor value text, adds nothing.
     */
    private ArrayList<QueryPlan.Relation> buildRelation(ArrayList<QueryPlan.Relation> relations, String idCol, String uniqueidCol, String primaryKeyId, String primaryKeyUniqueId, String baseTable, String relationTable, String scheme) {
        if (!criteria.containsKey(uniqueidCol) && !criteria.containsKey(idCol)) {
            // No key filter: join child (uniqueidCol, idCol) to the parent's (primaryKeyUniqueId,
            // primaryKeyId); the last array lists the parent keys in the opposite order.
            relations.add(new QueryPlan.Relation(new String[] { uniqueidCol, idCol }, baseTable, new String[] { primaryKeyUniqueId, primaryKeyId }, new String[] { primaryKeyId, primaryKeyUniqueId }));
        }
        else if (this.criteria.containsKey(idCol)) {
            if (this.criteria.get(idCol).getOperator() == Operator.EQUAL) {
                // EQUAL keeps child rows whose key pair appears among parent rows with that id;
                // value 42 on an invoice attachment ends the clause with where
                // customertransactionid='42').
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + "=" + this.quote(this.criteria.get(idCol).getValue()) + ")"));
            }
            else if (this.criteria.get(idCol).getOperator() == Operator.IN && this.criteria.get(idCol).getValues() != null) {
                // IN with a parsed value list: the values become a quoted, comma-separated list
                // inside IN (...).
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + " IN (" + this.joinQuoted(this.criteria.get(idCol).getValues()) + "))"));
            }
            else if (this.criteria.get(idCol).getOperator() == Operator.IN && !StringUtils.isEmpty(this.criteria.get(idCol).getValue())) {
                // IN with only raw text such as 'a', b: splitList yields [a, b] and joinQuoted
                // turns that into 'a','b'.
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + " IN (" + this.joinQuoted(this.splitList(this.criteria.get(idCol).getValue())) + "))"));
            }
        }
        else if (this.criteria.containsKey(uniqueidCol)) {
            // The same three cases keyed on the unique-id filter, with the subquery matching on
            // primaryKeyUniqueId instead.
            if (this.criteria.get(uniqueidCol).getOperator() == Operator.EQUAL) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyUniqueId + "=" + this.quote(this.criteria.get(uniqueidCol).getValue()) + ")"));
            }
            else if (this.criteria.get(uniqueidCol).getOperator() == Operator.IN && this.criteria.get(uniqueidCol).getValues() != null) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyUniqueId + " IN (" + this.joinQuoted(this.criteria.get(uniqueidCol).getValues()) + "))"));
            }
            else if (this.criteria.get(uniqueidCol).getOperator() == Operator.IN && !StringUtils.isEmpty(this.criteria.get(uniqueidCol).getValue())) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyUniqueId + " IN (" + this.joinQuoted(this.splitList(this.criteria.get(uniqueidCol).getValue())) + "))"));
            }
        }
        return relations;
    }
    
    /**
     * Builds a SQL list of single-quoted literals with embedded quotes doubled: [a, O'B]
     * accumulates 'a','O''B',' and the trim below leaves 'a','O''B'.
     */
    private String joinQuoted(List<String> list) {
        final StringBuilder sb = new StringBuilder("'");
        for (final String s : list) {
            sb.append(s.replace("'", "''")).append("','");
        }
        // drop the trailing ",'"
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }
    
    /**
     * Wraps one value as a SQL string literal, doubling embedded single quotes so O'B becomes
     * 'O''B'.
     */
    private String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
    
    /**
     * Reverses joinQuoted for raw IN text: splits on every comma, trims each item and unquotes
     * items wrapped in single quotes, so 'O''B', x becomes [O'B, x].
     */
    private List<String> splitList(String value) {
        final List<String> items = new ArrayList<String>();
        for (final String item : value.split(",")) {
            String v = item.trim();
            // The length check keeps a lone quote character as it is instead of calling
            // substring(1, 0), which would throw.
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            items.add(v);
        }
        return items;
    }
    
    /**
     * A supported comparison with a column on the left and a typed literal on the right is stored
     * in criteria and returns false. One whose right side is anything else goes to the superclass,
     * and any other comparison returns false unstored. Non-comparison nodes go to the superclass.
     */
    @Override
    public boolean accepts(final SqlExpression node, final TableInfo columns) {
        if (node instanceof Comparison) {
            final Comparison condition = (Comparison)node;
            final Operator oper = condition.getOperator();
            if (this.isSupportedComparison(condition, columns) && condition.getLeft() instanceof ColumnReference) {
                final ColumnReference col = (ColumnReference)condition.getLeft();
                final SqlExpression rightnode = condition.getRight();
                if (rightnode instanceof TypedValue) {
                    final ColumnCriteria columnCriteria = new ColumnCriteria();
                    columnCriteria.setColumnName(col.getName());
                    columnCriteria.setValue(((TypedValue)rightnode).getText());
                    columnCriteria.setColumnType(col.getColumnType());
                    columnCriteria.setOperator(oper);
                    // A later comparison on the same column replaces the earlier entry, so only
                    // the last filter per column reaches buildRelation.
                    this.criteria.put(StringUtils.normalizeIdentifier(col.getName()), columnCriteria);
                }
                else {
                    return super.accepts(node, columns);
                }
            }
            return false;
        }
        return super.accepts(node, columns);
    }
}
