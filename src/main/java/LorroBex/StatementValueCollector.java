/*
 * Turns a parsed insert, upsert, update, delete or get-deleted command into a table that maps
 * target column names to value text. Values come from the statement's column list and from its
 * WHERE criteria. collectValues resets the per-call state, picks an action from the statement type
 * and hands off to collectFromStatement, which feeds each column or comparison to addColumnValue.
 * That method resolves parameters from the supplied ParameterSet, formats literals by the column's
 * data type from table metadata, and stores the text through putValue. Settings decide whether
 * keys use internal, base or numbered mapped names.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StatementValueCollector {

	private RequestContext context;
	private QueryDefinition statement;
	/**
	 * Numbers mapped keys. It restarts at 1 for each collectValues call and rises once for each
	 * stored value.
	 */
	private int mappedCounter;
	/**
	 * Holds the result of the latest call. It is replaced, not cleared, on each call, so a table
	 * returned earlier is left intact.
	 */
	private Hashtable values = new Hashtable();
	/**
	 * Table metadata cache, built on first use and not reset by collectValues.
	 */
	private Hashtable<String, TableInfo> tableInfos;
	/**
	 * When set, columns whose metadata has no info:value property contribute nothing.
	 */
	private boolean skipEmpty = false;

	public StatementValueCollector(RequestContext context) {
		this.context = context;
	}

	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}

	public Hashtable collectValues(SqlCommand command, ParameterSet valueSource)
			throws Exception {

		statement = command.getQuery();
		mappedCounter = 1;
		values = new Hashtable();

		// Action codes used below: 1 for insert or upsert, 2 for update, 3 for delete, 4 for
		// get-deleted, and 0 for anything else. With 0 the column list is ignored, but criteria
		// are still read.
		int action = 0;

		// Commands of type 4 and empty statements yield an empty table.
		if (command.getCommandType() != 4 && !statement.isEmpty()) {

			// An unparsed statement is rejected when the command is unsupported, or when SQL
			// parsing is on, which is the default.
			if (statement.getStatementType() == StatementType.UNPARSED
					&& (!TableUtils.supportsCommand(context, command) || Settings.current
							.getBoolean(SettingKey.ParseSql, true))) {
				throw ErrorFactory.create(ErrorCategory.RSB,
						"Invalid statement for the command type specified.");
			}

			if (statement.getStatementType() == StatementType.UPDATE) {
				action = 2;
			} else if (statement.getStatementType() == StatementType.INSERT
					|| statement.getStatementType() == StatementType.UPSERT) {
				action = 1;
			} else if (statement.getStatementType() == StatementType.DELETE) {
				action = 3;
			} else if (statement.getStatementType() == StatementType.GETDELETED) {
				action = 4;
			}

			if (statement.getStatement() != null) {
				collectFromStatement(values, statement.getStatement(), valueSource, action);
			}
		}

		return values;
	}

	private void collectFromStatement(Hashtable target, SqlStatement stmt,
			ParameterSet valueSource, int action) throws Exception {

		// Statements that take their rows from another query contribute no values at all, not even
		// from their criteria.
		boolean hasSourceQuery = (stmt instanceof SourceQueryStatement && ((SourceQueryStatement) stmt).getSourceQuery() != null);
		boolean hasFromSelect = (stmt instanceof FromSelectStatement && ((FromSelectStatement) stmt).getFromSelect() != null);
		boolean hasSubSelect = (stmt instanceof SubSelectStatement && ((SubSelectStatement) stmt).getSubSelect() != null);

		if (hasSourceQuery || hasFromSelect || hasSubSelect) {
			return;
		}

		if (stmt.getColumns() != null && action != 0) {
			TableInfo tableInfo = null;

			for (SelectColumn col : stmt.getColumns()) {
				// Updates are checked column by column unless FlexibleSchema is on. The table
				// metadata is fetched once, on the first column.
				if (action == 2 && !Settings.current.getBoolean(SettingKey.FlexibleSchema, false)) {
					if (tableInfo == null) {
						TableRef tableRef = stmt.getTable();
						tableInfo = context.getTableInfo(tableRef.getCatalog(), tableRef.getSchema(),
								tableRef.getName(), false, true);
					}
					checkUpdatable(context, col, tableInfo);
				}

				if (col instanceof ColumnReference) {
					// Column values pass multi as true, so a column repeated in the list gathers
					// into a list instead of overwriting.
					addColumnValue(target, (ColumnReference) col, null, valueSource, true);
				}
			}
		}

		if (stmt.getCriteria() != null) {
			// Loose evaluation takes a value from every comparison with a column on the left,
			// whatever its operator, through both AND and OR. The default takes only equalities
			// joined by AND.
			if (context.getBoolean("EnableLooseCriteriaEvaluation", false)) {
				collectFromCondition(target, stmt.getCriteria(), valueSource);
			} else {
				collectEqualityCriteria(target, stmt.getCriteria(), valueSource);
			}
		}
	}

	private void collectFromCondition(Hashtable target, SqlExpression condition,
			ParameterSet valueSource) throws Exception {

		// Groups are unwrapped here, and both sides of any logical expression are searched.
		if (condition instanceof GroupExpression) {
			collectFromCondition(target, ((GroupExpression) condition).getInner(), valueSource);
		} else if (condition instanceof Comparison) {
			if (((Comparison) condition).getLeft() instanceof ColumnReference) {
				addColumnValue(target, (ColumnReference) ((Comparison) condition).getLeft(),
						((Comparison) condition).getRight(), valueSource, false);
			}
		} else if (condition instanceof LogicalExpression) {
			collectFromCondition(target, ((LogicalExpression) condition).getLeft(), valueSource);
			collectFromCondition(target, ((LogicalExpression) condition).getRight(), valueSource);
		}
	}

	private boolean collectEqualityCriteria(Hashtable target, SqlExpression condition,
			ParameterSet valueSource) throws Exception {

		// Only comparisons and logical expressions are handled. Anything else, a group included,
		// adds nothing and returns true.
		if (condition instanceof Comparison) {
			Comparison comparison = (Comparison) condition;
			if (comparison.getOperator() == Operator.EQUAL
					&& comparison.getLeft() instanceof ColumnReference) {
				addColumnValue(target, (ColumnReference) comparison.getLeft(),
						comparison.getRight(), valueSource, false);
			}
		} else if (condition instanceof LogicalExpression) {
			LogicalExpression logical = (LogicalExpression) condition;

			// Any connective other than AND empties the whole table, including values already
			// taken from the column list, and the false result stops the recursion above. Example:
			// WHERE a = 1 OR b = 2 leaves the table empty.
			if (logical.getLogicType() != LogicType.And) {
				target.clear();
				return false;
			}

			if (!collectEqualityCriteria(target, logical.getLeft(), valueSource)) {
				return false;
			}
			if (!collectEqualityCriteria(target, logical.getRight(), valueSource)) {
				return false;
			}
		}

		return true;
	}

	private void addColumnValue(Hashtable target, ColumnReference column, SqlExpression expression,
			ParameterSet valueSource, boolean multi) throws Exception {

		// The statement's table name, lower-cased, is used for the internal-name lookup. It also
		// serves as the cache key when the column has no table reference.
		String tableName = statement.getStatement().getTableName().toLowerCase();
		String columnName = column.getName();
		if (expression == null) {
			// When no comparison side is given, as for columns in the statement's column list, the
			// column's own assigned value is used.
			expression = column.getValue();
		}

		String targetName = columnName;

		// With UseInternalName on, the base name is looked up for an internalcolumnname property.
		// A missing or empty property falls back to the column name.
		if (Settings.current.getBoolean(SettingKey.UseInternalName, false)) {
			TableInfo tableInfo = context.getTableInfo(null, null, tableName, false, true);

			String baseName = columnBaseName(columnName);

			if (tableInfo.hasColumn(baseName)) {
				targetName = tableInfo.getColumnProperty(baseName, "internalcolumnname");
			}

			if (targetName == null || targetName.length() <= 0) {
				targetName = columnName;
			}
		}

		ValueConverter formatter = context.getFormatter();
		ValueConverter parser = context.getFormatter();
		ValueConverter numberParser = context.getFormatter();

		TableInfo tableInfo = null;
		if (column.getTableRef() != null) {
			tableInfo = getTableCache().get(
					column.getTableRef().getName().toLowerCase());
		} else {
			tableInfo = getTableCache().get(tableName);
		}

		// Without table metadata for the column, a default entry of data type 12 and length 2000
		// is used, so the type-specific branches below do not apply.
		MetadataEntry meta = new MetadataEntry(column.getName(), 12, 2000);

		if (tableInfo != null && tableInfo.hasColumn(column.getName())) {
			meta = tableInfo.getColumn(column.getName());
		}

		// This check runs before any value is read, so skipped columns never reach the table.
		if (skipEmpty && StringUtils.isEmpty(meta.getProperty("info:value"))) {
			return;
		}

		if (ExpressionUtils.isParameter(expression)) {

			ParameterDef value = lookupValue(valueSource,
					((TypedValue) expression).getText());

			// A column already present keeps its first value. A missing parameter or a null value
			// adds nothing.
			if (value != null && value.getValue() != null
					&& !target.containsKey(columnName)) {

				Object raw = value.getValue();
				String result;

				if (raw instanceof String) {
					// String values for data types 3, 8, 6, 93 and 91 are parsed and then
					// formatted to normalise them. Other strings pass through unchanged, and
					// non-strings are only formatted.
					if (3 == meta.getDataType() || 8 == meta.getDataType()
							|| 6 == meta.getDataType() || 93 == meta.getDataType()
							|| 91 == meta.getDataType()) {
						result = formatter.format(parser.parse(
								raw, meta.getDataType(), meta.getScale()));
					} else {
						result = (String) raw;
					}
				} else {
					result = formatter.format(value.getValue());
				}

				if (result != null) {
					putValue(target, targetName, result, multi);
				}
			}
		} else if (expression instanceof ValueList) {

			StringBuilder sb = new StringBuilder();

			// Items are joined into a comma-separated list inside parentheses, with string and
			// datetime items in single quotes. Example: the literals 'x' and 5 give ('x',5). A
			// parameter item takes its type from the column metadata instead.
			for (SqlExpression item : ((ValueList) expression).getItems()) {

				if (sb.length() > 0) {
					sb.append(",");
				}

				ValueType dataType = ValueType.UNKNOWN;
				String result = "";

				if (ExpressionUtils.isParameter(item)) {

					ParameterDef value = lookupValue(valueSource,
							((TypedValue) item).getText());

					// An unresolved parameter leaves the item type unknown and its text empty, so
					// an empty, unquoted slot is still appended.
					if (value != null && value.getValue() != null
							&& !target.containsKey(columnName)) {

						dataType = TableUtils.toValueType(meta.getDataType());

						Object raw = value.getValue();

						if (raw instanceof String) {
							if (3 == meta.getDataType() || 8 == meta.getDataType()
									|| 6 == meta.getDataType() || 93 == meta.getDataType()
									|| 91 == meta.getDataType()) {
								result = formatter
										.format(parser.parse(raw,
												meta.getDataType(),
												meta.getScale()));
							} else {
								result = (String) raw;
							}
						} else {
							result = formatter.format(raw);
						}
					}
				} else {
					TypedValue scalar = item.getLiteral();
					dataType = scalar.getType();
					String text = scalar.asString("");

					// Numeric literals are reparsed against the column's type and scale before
					// formatting; other literals keep their text.
					if (ValueType.NUMBER == dataType) {
						result = formatter.format(numberParser.parse(
								text, meta.getDataType(), meta.getScale()));
					} else {
						result = text;
					}
				}

				if (dataType == ValueType.STRING
						|| dataType == ValueType.DATETIME) {
					sb.append("'").append(result).append("'");
				} else {
					sb.append(result);
				}
			}

			putValue(target, targetName, "(" + sb.toString() + ")",
					multi);
		} else if (expression instanceof TypedValue) {

			TypedValue scalar = (expression == null) ? null : expression
					.getLiteral();

			// A NULL literal stores nothing, so the column is left out of the result rather than
			// mapped to null.
			if (scalar != null && scalar.getType() != ValueType.NULL) {

				String result;

				if (3 == meta.getDataType() || 8 == meta.getDataType()
						|| 6 == meta.getDataType()) {
					if (scalar.getType() == ValueType.NUMBER) {
						result = formatter.format(numberParser.parse(
								scalar.asString(null),
								meta.getDataType(), meta.getScale()));
					} else {
						result = formatter.format(parser.parse(
								scalar.asString(null),
								meta.getDataType(), meta.getScale()));
					}
				} else if (93 == meta.getDataType() || 91 == meta.getDataType()) {

					String raw = scalar.asString(null);
					Object parsedValue;

					// A date that fails to parse is rethrown unless SupportsDateLiterals is on. In
					// that case the raw text is formatted as is.
					try {
						parsedValue = parser.parse(raw, meta.getDataType(),
								meta.getScale());
					} catch (LoadException e) {
						if (!Settings.current.getBoolean(
								SettingKey.SupportsDateLiterals,
								false)) {
							throw e;
						}
						parsedValue = raw;
					}

					result = formatter.format(parsedValue);
				} else {
					result = scalar.asString(null);
				}

				if (result != null) {
					putValue(target, targetName, result, multi);
				}
			}
		}
	}

	private Hashtable<String, TableInfo> getTableCache() {
		if (tableInfos == null) {
			tableInfos = new Hashtable<String, TableInfo>();

			// Any failure while loading leaves the empty cache in place, so lookups miss and the
			// default metadata is used.
			if (statement.getStatement() != null) {
				try {
					tableInfos = context
							.getTableInfos(statement.getStatement());
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return tableInfos;
	}

	private static void checkUpdatable(RequestContext context, SelectColumn column,
			TableInfo tableInfo) throws Exception {

		// Both checks throw an RSB-category error that names the column. Read-only columns pass
		// only when the request enables allowreadonlycolumnsinupdate.
		if (!tableInfo.hasColumn(column.getName())) {
			throw ErrorFactory.create(ErrorCategory.RSB,
					"The column [{0}] does not exist",
					new Object[] { column.getName() });
		}

		if (!context.getBoolean("allowreadonlycolumnsinupdate", false)
				&& tableInfo.isReadOnly(column.getName())) {
			throw ErrorFactory.create(ErrorCategory.RSB,
					"Column [{0}] could not be updated. This column is read-only.",
					new Object[] { column.getName() });
		}
	}

	private static ParameterDef lookupValue(ParameterSet valueSource, String name) {
		return TableUtils.findParameter(valueSource, name);
	}

	private static String columnBaseName(String name) {
		// Example: Name#2 gives Name, and #2, whose base would be empty, gives _2. A name without
		// '#' is returned as is.
		if (name.contains("#")) {
			String base = name.substring(0, name.indexOf('#'));

			if (StringUtils.isEmpty(base)) {
				base = StringUtils.replace(name, "#", "_");
			}

			return base;
		}

		return name;
	}

	private void putValue(Hashtable target, String key, String value,
			boolean multi) {

		// Keys are cut to their base name unless FlexibleSchema is on, so Tag#1 and Tag#2 both
		// land on Tag.
		String mappedKey = Settings.current.getBoolean(SettingKey.FlexibleSchema, false) ? key
				: columnBaseName(key);

		// With UseMappedInput, the real key is recorded under map:mappednameN and the value under
		// mappednameN, with N taken from the counter. Each call gets a fresh N, so such keys never
		// merge into lists.
		if (Settings.current.getBoolean(SettingKey.UseMappedInput, false)) {
			target.put("map:mappedname" + mappedCounter, mappedKey);
			mappedKey = "mappedname" + mappedCounter++;
		}

		// A repeated key with multi set becomes a list of all its values in arrival order; without
		// multi, the new value replaces the old one. Example: SET Tag#1 = 'a', Tag#2 = 'b' maps
		// Tag to [a, b].
		if (target.containsKey(mappedKey) && multi) {
			Object existing = target.get(mappedKey);

			if (existing instanceof List) {
				((List) existing).add(value);
			} else {
				String first = (String) existing;
				target.remove(mappedKey);
				List list = new ArrayList();
				list.add(first);
				list.add(value);
				target.put(mappedKey, list);
			}
		} else {
			target.put(mappedKey, value);
		}
	}
}
