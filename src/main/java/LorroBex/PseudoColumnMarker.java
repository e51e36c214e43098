/*
 * Flags column references and function calls found in comparisons as pseudo-columns by setting an
 * IsPseudoColumn flag on their metadata, while the inherited tree walk passes over each
 * expression. For a comparison, each side that is a column or function is checked, and so is each
 * such item of a value list; a subquery on the right is walked through visitQuery. Columns are
 * matched against the configured pseudo-column list or per-table metadata, and functions against
 * the configured function names. The expression itself is handed unchanged to the base rewriter.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PseudoColumnMarker extends TreeRewriter {

	private String[] pseudoColumns;
	private String[] pseudoFunctions;
	private Hashtable<String, TableInfo> tableInfos;

	public PseudoColumnMarker(TermContext termContext,
			Hashtable<String, TableInfo> tableInfos) {

		// Both lists come from settings and stay null when unset, which the lookups below treat as
		// no match.
		pseudoColumns = termContext.getStringArray(
				SettingKey.PseudoColumns,
				null);

		pseudoFunctions = termContext.getStringArray(
				SettingKey.PseudoFunctions,
				null);

		this.tableInfos = tableInfos;
	}

	@Override
	protected SqlExpression rewriteExpression(SqlExpression expression)
			throws Exception {

		if (expression instanceof Comparison) {
			Comparison comparison = (Comparison) expression;

			if (comparison.getLeft() instanceof ColumnReference) {
				markPseudoColumn((ColumnReference) comparison.getLeft());
			} else if (comparison.getLeft() instanceof FunctionCall) {
				markPseudoFunction((FunctionCall) comparison.getLeft());
			} else if (comparison.getLeft() instanceof ValueList) {
				SqlExpression[] items = ((ValueList) comparison
						.getLeft()).getItems();
				for (int i = 0; i < items.length; i++) {
					SqlExpression item = items[i];
					if (item instanceof ColumnReference) {
						markPseudoColumn((ColumnReference) item);
					} else if (item instanceof FunctionCall) {
						markPseudoFunction((FunctionCall) item);
					}
				}
			}

			if (comparison.getRight() instanceof ColumnReference) {
				markPseudoColumn((ColumnReference) comparison.getRight());
			} else if (comparison.getRight() instanceof FunctionCall) {
				markPseudoFunction((FunctionCall) comparison.getRight());
			} else if (comparison.getRight() instanceof SubqueryExpression) {
				// A subquery on the right is walked as a whole query, so pseudo-columns inside it
				// are marked as well.
				visitQuery(((SubqueryExpression) comparison.getRight()).getQuery());
			} else if (comparison.getRight() instanceof ValueList) {
				SqlExpression[] items = ((ValueList) comparison
						.getRight()).getItems();
				for (int i = 0; i < items.length; i++) {
					SqlExpression item = items[i];
					if (item instanceof ColumnReference) {
						markPseudoColumn((ColumnReference) item);
					} else if (item instanceof FunctionCall) {
						markPseudoFunction((FunctionCall) item);
					}
				}
			}
		}

		// Marking only changes metadata; the result is whatever the base rewriter returns for the
		// same expression.
		return super.rewriteExpression(expression);
	}

	private void markPseudoFunction(FunctionCall function) {

		if (!isPseudoFunction(function.getName())) {
			return;
		}

		ColumnMetadata metadata = function.getMetadata();

		// A function without metadata gets a placeholder entry named after the function and its
		// alias, so the flag has an entry to be stored on.
		if (metadata == null) {
			metadata = new ColumnMetadata(new MetadataEntry(-1, "", "", "", "",
					function.getName(), function.getAlias(), -99, 0, 0,
					0, 0, false, false, false, true, true, false,
					false, null, null, null));

			function.setMetadata(metadata);
		}

		MetadataEntry entry = metadata.getEntry();

		// The flags list holds a name followed by its value. Because this list is passed into the
		// copied entry, it replaces any flags the entry already had.
		List flags = new ArrayList();
		flags.add("IsPseudoColumn");
		flags.add("true");

		// The entry is rebuilt rather than edited, with every other field copied from the old
		// entry.
		metadata.setEntry(new MetadataEntry(entry.getOrdinal(), entry.getCatalog(),
				entry.getSchema(), entry.getTableName(), entry.getBaseTableName(), entry.getName(),
				entry.getAlias(), entry.getDataType(), entry.getLength(), entry.getDisplaySize(),
				entry.getPrecision(), entry.getScale(), entry.isMandatory(), entry.isAutoIncrement(),
				entry.isReadOnly(), entry.isNullable(), entry.isSearchable(), entry.isHidden(),
				entry.isRequired(), entry.getDefaultValue(), entry.getDescription(), flags));
	}

	private void markPseudoColumn(ColumnReference column) throws LoadException {

		String tableName = column.getTableName();

		// Unqualified columns belong to the statement's table
		if (StringUtils.isEmpty(tableName)) {
			tableName = currentStatement.getTableName();
		}

		if (isPseudoColumn(tableName, column.getName())) {

			ColumnMetadata metadata = column.getMetadata();

			// As with functions, a missing entry is replaced by a placeholder that carries the
			// column name and alias.
			if (metadata == null) {
				metadata = new ColumnMetadata(new MetadataEntry(-1, "", "", "", "",
						column.getName(), column.getAlias(), -99, 0, 0, 0,
						0, false, false, false, true, true, false,
						false, null, null, null));

				column.setMetadata(metadata);
			}

			MetadataEntry entry = metadata.getEntry();

			List flags = new ArrayList();
			flags.add("IsPseudoColumn");
			flags.add("true");

			metadata.setEntry(new MetadataEntry(entry.getOrdinal(), entry.getCatalog(),
					entry.getSchema(), entry.getTableName(), entry.getBaseTableName(), entry.getName(),
					entry.getAlias(), entry.getDataType(), entry.getLength(),
					entry.getDisplaySize(), entry.getPrecision(), entry.getScale(), entry.isMandatory(),
					entry.isAutoIncrement(), entry.isReadOnly(), entry.isNullable(), entry.isSearchable(),
					entry.isHidden(), entry.isRequired(), entry.getDefaultValue(),
					entry.getDescription(), flags));
		}
	}

	private boolean isPseudoColumn(String tableName,
			String columnName) throws LoadException {

		// Each configured entry is parsed as a column that may be qualified by a table. Example:
		// the entry Account.Id matches column Id of table account in any letter case, and the
		// entry Id matches Id in every table. An empty table name on the column side matches any
		// qualifier.
		if (pseudoColumns != null) {
			for (String pc : pseudoColumns) {
				try {
					ColumnReference ref = ExpressionUtils
							.parseColumn(new SqlTokenizer(pc));

					// Entries that parse to nothing, or that fail to parse, are skipped rather
					// than ending the search.
					if (ref == null)
						continue;

					String refTable = ref.getTableName();

					if ((StringUtils.isEmpty(refTable)
							|| StringUtils
									.isEmpty(tableName) || StringUtils
								.equalsIgnoreCase(tableName, refTable))
							&& StringUtils.equalsIgnoreCase(
									columnName, ref.getName())) {
						return true;
					}
				} catch (Exception e) {
					// ignore parse errors
				}
			}
		}

		// Only when no configured entry matches is the table's own metadata consulted. It is keyed
		// by the lower-cased table name, and the column must exist there and carry IsPseudoColumn
		// set to true.
		if (tableInfos != null) {
			TableInfo tableInfo = tableInfos
					.get(tableName.toLowerCase());

			if (tableInfo != null) {
				try {
					if (tableInfo.hasColumn(columnName)
							&& StringUtils.toBoolean(tableInfo
									.getColumnProperty(columnName,
											"IsPseudoColumn"),
									false)) {
						return true;
					}
				} catch (LoadException e) {
					// A metadata load failure counts as not a pseudo-column.
					return false;
				}
			}
		}

		return false;
	}

	private boolean isPseudoFunction(String name) {
		// Function names are compared ignoring case; with no configured list, nothing matches.
		if (this.pseudoFunctions != null) {
			for (String pseudoFunction : pseudoFunctions) {
				if (StringUtils.equalsIgnoreCase(pseudoFunction, name)) {
					return true;
				}
			}
		}
		return false;
	}
}
