/*
 * Rewrites a parsed statement so that table references use simple names and literals in a COLUMNS
 * clause become named parameters. Each such literal is replaced by an @-prefixed reference, and a
 * matching ParameterDef is appended to the shared ParameterSet. The parameter's type comes from
 * the literal or, for strings, from the target table's column metadata. Names already in the set
 * are collected first so that generated names stay distinct.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.List;

public class ParameterBindingRewriter extends TreeRewriter
{
  private RequestContext typeSource;
  private ParameterSet parameters;
  private List<String> parameterNames;

  public ParameterBindingRewriter(RequestContext typeSource, ParameterSet parameters)
  {
    this.typeSource = typeSource;
    this.parameters = parameters;

    // The list starts with the names already in the set, so uniqueName never hands out one of
    // them. A null set leaves the list empty and turns off parameterizing.
    this.parameterNames = new ArrayList<String>();
    if (this.parameters != null)
    {
      for (int i = 0; i < parameters.size(); i++)
      {
        this.parameterNames.add(parameters.get(i).getName());
      }
    }
  }

  @Override
  protected TableRef rewriteTableRef(TableRef table) throws Exception
  {
    String tableName = table.getName();
    if (!StringUtils.isEmpty(tableName))
    {
      String simpleName = StringUtils.toSimpleName(tableName);
      // Only names that change under toSimpleName are rebuilt. An alias equal to the old full name
      // follows it to the simple name; any other alias is kept.
      if (!StringUtils.equalsIgnoreCase(tableName, simpleName))
      {
        String alias = table.getAlias();
        alias = StringUtils.equalsIgnoreCase(tableName, alias) ? simpleName : alias;
        return TableRef.builder(table.getCatalog(), table.getSchema(), simpleName)
          .with(alias)
          .with(table.getSubquery())
          .with(table.getJoins())
          .with(table.getJoinCondition())
          .with(table.getHints())
          .build();
      }
    }

    return super.rewriteTableRef(table);
  }

  @Override
  protected SqlExpression parameterizeLiteral(SqlExpression expr) throws Exception
  {
    TableInfo columnTypes = null;
    if (clauseType == ClauseType.COLUMNS && expr instanceof ParameterExpression && !expr.isParameterized() && this.parameters != null)
    {
      TypedValue value = expr.getLiteral();
      ValueType valueType = value.getType();
      // A NULL literal is left inline and uses up no name.
      if (valueType == ValueType.NULL)
        return expr;
      // With param0 and param1 taken, this yields param2. The name is recorded at once, so the
      // next literal gets param3.
      String parameterName = uniqueName("param", parameterNames, 0);
      ParameterExpression newParam = expr.hasTableAlias()
        ? new ParameterExpression(expr.getOperator(), expr.getName(), expr.getTableName(), new TypedValue("@"+parameterName))
        : new ParameterExpression(expr.getOperator(), expr.getName(), new TypedValue("@"+parameterName));
      parameterNames.add(parameterName);

      ParameterDef param;
      if (valueType == ValueType.BOOLEAN)
        param = new ParameterDef(parameterName, 16, value.asBoolean(false));
      else if (valueType == ValueType.NUMBER)
        param = new ParameterDef(parameterName, 8, value.asDouble(0.0));
      else if (valueType == ValueType.STRING)
      {
        int jdbcType = 12;
        if (columnTypes == null)
        {
          // Column types come from the current statement's table, looked up by its simple name. A
          // column that the table lacks keeps type code 12.
          String simpleTableName = StringUtils.toSimpleName(currentStatement.getTableName());
          columnTypes = typeSource.getTableInfo(null, null, simpleTableName, false, true);
        }

        String name = expr.getName();
        if (columnTypes.hasColumn(name))
          jdbcType = columnTypes.getColumn(name).getDataType();

        // 91 and 93 are the java.sql.Types codes for DATE and TIMESTAMP
        if (jdbcType == 91 || jdbcType == 93)
          param = new ParameterDef(parameterName, jdbcType, value.asDate(CalendarDate.now()));
        else
          param = new ParameterDef(parameterName, jdbcType, value.asString(""));
      }
      else
        param = new ParameterDef(parameterName, value.getText());
      parameters.add(param);
      return newParam;
    }

    return super.parameterizeLiteral(expr);
  }

  static private String uniqueName(String nameSeed, List<String> existingNames, int suffixInt)
  {
    while (existingNames.contains(nameSeed + suffixInt))
      suffixInt++;
    return nameSeed + suffixInt;
  }
}
