package LorroBex;

import java.util.ArrayList;
import java.util.List;

public class AttachmentSubqueryBuilder extends FilterCriteriaVisitor {
    
    public AttachmentSubqueryBuilder(ServerSession session, RequestContext request) {
        super(session, request);
    }
    
    @Override
    public ArrayList<QueryPlan.Relation> buildRelations(String tableName) {
        String scheme = "Financials";
        ArrayList<QueryPlan.Relation> relations = new ArrayList<QueryPlan.Relation>();
        if (StringUtil.equalsIgnoreCase(tableName, "standardreceiptsattachments")) {
            relations = this.buildRelation(relations, "standardreceiptsstandardreceiptid", "standardreceiptsuniqid", "standardreceiptid", "standardreceiptuniqid", "standardreceipts", "standardreceiptsattachments", scheme);
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "receivablesinvoicesattachments")) {
            relations = this.buildRelation(relations, "receivablesinvoicescustomertransactionid", "receivablesinvoicesuniqid", "customertransactionid", "customertransactionuniqid", "receivablesinvoices", "receivablesinvoicesattachments", scheme);
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "receivablescreditmemosattachments")) {
            relations = this.buildRelation(relations, "receivablescreditmemoscustomertransactionid", "receivablescreditmemosuniqid", "customertransactionid", "customertransactionuniqid", "receivablescreditmemos", "receivablescreditmemosattachments", scheme);
        }
        //notes
        else if (StringUtil.equalsIgnoreCase(tableName, "receivablesinvoicesnotes")) {
            relations = this.buildRelation(relations, "receivablesinvoicescustomertransactionid", "receivablesinvoicesuniqid", "customertransactionid", "customertransactionuniqid", "receivablesinvoices", "receivablesinvoicesnotes", scheme);
        }
        else if (StringUtil.equalsIgnoreCase(tableName, "rateschedulesrates")) {
            if (!criteria.containsKey("rateschedulesratescheduleid")) {
                relations.add(new QueryPlan.Relation("RateSchedulesRateScheduleId", "RateSchedules", "RateScheduleId"));
            }
        }
        return relations;
    }
    
    private ArrayList<QueryPlan.Relation> buildRelation(ArrayList<QueryPlan.Relation> relations, String idCol, String uniqueidCol, String primaryKeyId, String primaryKeyUniqueId, String baseTable, String relationTable, String scheme) {
        if (!criteria.containsKey(uniqueidCol) && !criteria.containsKey(idCol)) {
            relations.add(new QueryPlan.Relation(new String[] { uniqueidCol, idCol }, baseTable, new String[] { primaryKeyUniqueId, primaryKeyId }, new String[] { primaryKeyId, primaryKeyUniqueId }));
        }
        else if (this.criteria.containsKey(idCol)) {
            if (this.criteria.get(idCol).getOperator() == ComparisonOperator.EQUAL) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + "=" + this.quote(this.criteria.get(idCol).getValue()) + ")"));
            }
            else if (this.criteria.get(idCol).getOperator() == ComparisonOperator.IN && this.criteria.get(idCol).getValues() != null) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + " IN (" + this.joinQuoted(this.criteria.get(idCol).getValues()) + "))"));
            }
            else if (this.criteria.get(idCol).getOperator() == ComparisonOperator.IN && !StringUtil.isNullOrEmpty(this.criteria.get(idCol).getValue())) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyId + " IN (" + this.joinQuoted(this.splitList(this.criteria.get(idCol).getValue())) + "))"));
            }
        }
        else if (this.criteria.containsKey(uniqueidCol)) {
            if (this.criteria.get(uniqueidCol).getOperator() == ComparisonOperator.EQUAL) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyUniqueId + "=" + this.quote(this.criteria.get(uniqueidCol).getValue()) + ")"));
            }
            else if (this.criteria.get(uniqueidCol).getOperator() == ComparisonOperator.IN && this.criteria.get(uniqueidCol).getValues() != null) {
                relations.add(new QueryPlan.Relation("", "", "", "WHERE ([Cdata].[" + scheme + "].[" + relationTable + "].[" + uniqueidCol + "], [Cdata].[" + scheme + "].[" + relationTable + "].[" + idCol + "]) IN (SELECT [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyUniqueId + "], [Cdata].[" + scheme + "].[" + baseTable + "].[" + primaryKeyId + "] FROM [Cdata].[" + scheme + "].[" + baseTable + "] where " + primaryKeyUniqueId + " IN (" + this.joinQuoted(this.criteria.get(uniqueidCol).getValues()) + "))"));
            }
        }
        return relations;
    }
    
    private String joinQuoted(List<String> list) {
        final StringBuilder sb = new StringBuilder("'");
        for (final String s : list) {
            sb.append(s.replace("'", "''")).append("','");
        }
        // drop the trailing ",'"
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }
    
    private String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
    
    private List<String> splitList(String value) {
        final List<String> items = new ArrayList<String>();
        for (final String item : value.split(",")) {
            String v = item.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            items.add(v);
        }
        return items;
    }
    
    @Override
    public boolean accepts(final ExpressionNode node, final ColumnMap columnMap) {
        if (node instanceof ComparisonNode) {
            final ComparisonNode condition = (ComparisonNode)node;
            final ComparisonOperator oper = condition.getOperator();
            if (this.isSupportedComparison(condition, columnMap) && condition.getLeft() instanceof ColumnNode) {
                final ColumnNode col = (ColumnNode)condition.getLeft();
                final ExpressionNode rightnode = condition.getRight();
                if (rightnode instanceof LiteralNode) {
                    final ColumnCriteria columnCriteria = new ColumnCriteria();
                    columnCriteria.setColumnName(col.getColumnName());
                    columnCriteria.setValue(((LiteralNode)rightnode).getValue().toString());
                    columnCriteria.setColumnType(col.getColumnType());
                    columnCriteria.setOperator(oper);
                    this.criteria.put(StringUtil.normalizeIdentifier(col.getColumnName()), columnCriteria);
                }
                else {
                    return super.accepts(node, columnMap);
                }
            }
            return false;
        }
        return super.accepts(node, columnMap);
    }
}
