/*
 * Translates a parsed SQL statement into REST query parameters for a search request. Walking the
 * criteria through buildLogicalExpression and the handleComparison and appendSortOrder hooks fills
 * per-statement state: parameters in the inherited filters map, a where clause in whereBuilder,
 * finder name/value pairs in finderValues and sort items in orderByBuilder. buildQueryString reads
 * that state, merges it into filters and renders the final query string with buildParams, so it
 * sees only what was recorded before it runs. loadRequiredFields and validateCriteria check that
 * the conditions supply values for a full set of required fields, and they report problems through
 * the public error field rather than by throwing.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Used to build a query string for a search request.
 * 
 */
public class SearchSpecBuilder
extends BaseSpecBuilder
{
	private static final String SQL_AND = " and ";
	private static final String SQL_OR = " or ";
	private static final String QUERY_PARAM = "q";
	private static final String FINDER_PARAM = "finder";
	private static final String SORT_PARAM = "orderBy";
	private static final String FETCH_FIRST = "limit";
	private static final String TOTAL_RESULTS = "totalResults";
	private static final String FIELDS_PARAM = "fields";
	private static final String EXPANSION_PARAM = "expand";
	private static final String ONLY_DATA = "onlyData";
	private static final String TRUE = "true";
	private static final String ASCENDING = ":asc";
	private static final String COMMA = ",";
	private static final String COLON = ":";
	private static final String DOT = ".";
	private static final String BLANK = "";
	
	/* These values are used for each operation execution. */
	
	private StringBuilder whereBuilder = new StringBuilder();
	/**
	 * Holds one "name, operator, value," entry per finder column; buildQueryString drops the
	 * trailing comma and appends the entries to the finder parameter after a semicolon.
	 */
	private final StringBuilder finderValues = new StringBuilder();
	/**
	 * Holds comma-separated "filterName:asc" or "filterName:desc" items from appendSortOrder; when
	 * it is empty, buildQueryString fills it from the pagination key.
	 */
	private final StringBuilder orderByBuilder = new StringBuilder();
	private boolean distinct = false;
	private boolean parentFiltered = false;
	private boolean finderFiltered = false;
	private boolean countOnly = false;
	private String countField = BLANK;
	private String finderName = BLANK;
	/**
	 * Holds the bit masks of required fields that conditions used; validateCriteria ORs them
	 * together.
	 */
	private ArrayList<Integer> finderMasks;
	/**
	 * Set by loadRequiredFields when the entity has required fields, and cleared by
	 * validateCriteria once the used masks cover a whole required set.
	 */
	private boolean valueRequired = false;
	private ArrayList<String> requiredFields;
	/**
	 * validateCriteria and loadRequiredFields store their failures here instead of throwing, so
	 * callers must check it.
	 */
	public Exception error;
	/**
	 * When set, required-field and mask keys are looked up under this prefix instead of the entity
	 * name.
	 */
	private String prefix;
	/**
	 * Any non-null value makes handleComparison report every comparison as not sent.
	 */
	private FilterContext filterContext = null;
	/**
	 * Used as the sort column when the entity has no orderedPaginationKey.
	 */
	private String defaultOrder = null;
	
	/**
	 * Build a spec generator for a search request.
	 */
	public SearchSpecBuilder(SqlStatement criteria, ColumnSet table)
	{
		super(criteria, table);
	}
	
	@Override
	protected void buildQueryString()
	throws MetadataException
	{
		// The template comes from the entity's "other:<operation>" property, with the operation
		// name lowercased; an empty template raises error 393220.
		query = entity.getProperty("other:" + TableFactory.forOperation(operation).toLowerCase());
		if(StringUtils.isEmpty(query))
			throw ErrorFactory.create(393220, "This Operation is not supported.", new Object[0]);
		
		if(operation == StatementType.SELECT)
		{
			//Only return REST resource data.
			if(!StringUtils.equalsIgnoreCase(entity.getName(), "finders"))
				putFilter(ONLY_DATA, TRUE);
			
			// Finder values are appended to an existing finder parameter unless the template
			// already names that parameter or the value already contains them. For example, finder
			// "ByName" with the collected entry "Id=5," becomes "ByName;Id=5" once the trailing
			// comma is cut.
			if(filters.containsKey(FINDER_PARAM) && !StringUtils.contains(query, FINDER_PARAM, true))
				if(!StringUtils.contains(filters.get(FINDER_PARAM).getValue(), finderValues.toString(), true))
				{
					finderValues.setLength(finderValues.length() - 1);
					putFilter(FINDER_PARAM, filters.get(FINDER_PARAM).getValue() + ";" + finderValues.toString());
				}
			
			//Generate the where clause, if any.
			if(whereBuilder.length() != 0)
				putFilter(QUERY_PARAM, whereBuilder.toString());
			
			//Generate the orderBy clause, if any.
			if(orderByBuilder.length() == 0)
			{
				// With no explicit sort, the request sorts ascending on the pagination key, or on
				// defaultOrder if that is empty. A column whose filter name is "Id" gives
				// "Id:asc".
				String pKey = StringUtils.ifEmpty(entity.getProperty(MetadataKeys.orderedPaginationKey), defaultOrder);
				if(!StringUtils.isEmpty(pKey))
					orderByBuilder.append(table.findColumn(pKey).getProperty(MetadataKeys.filterNameKey)).append(ASCENDING);
			}
			if(orderByBuilder.length() > 0)
				putFilter(SORT_PARAM, orderByBuilder.toString());
			
			/*
			 * Field level projection.
			 */
			
			if(StringUtils.isEmpty(entity.getProperty(MetadataKeys.parentTableKey)))
			{
				SelectorList selectors; 
				// A count query selects a single CountSelector named Count. Only when the whole
				// criteria went to the host does the request ask for totalResults with a limit of
				// 1, and the alias is kept for getCountField.
				boolean isCountQuery = (selectors = criteria.getColumns()).size() == 1 && selectors.get(0) instanceof CountSelector && StringUtils.equalsIgnoreCase("Count", selectors.get(0).getName());
				if(isCountQuery && criteriaSent) //Else the host counts the rows that hold.
				{
					countOnly = true;
					putFilter(TOTAL_RESULTS, TRUE);
					putFilter(FETCH_FIRST, "1");
					countField = selectors.get(0).getAlias();
				}
				//No projection when a condition is left to the host, which needs the condition's columns.
				else if(criteriaSent && (selectors.size() == 1 && !StringUtils.equalsIgnoreCase(selectors.get(0).getName(), "*") ||
						selectors.size() > 1))
				{
					// Filter names of the selected columns are listed unless a column is marked
					// excludeSelect. The pagination key is added once at the end if it was not
					// selected, so selecting Name with the key Id gives "Name,Id" when the filter
					// names match the column names.
					StringBuilder fields = new StringBuilder();
					String key = entity.getProperty(MetadataKeys.orderedPaginationKey);
					boolean appendKey = !StringUtils.isEmpty(key);
					String field;
					for(int i = 0; i < selectors.size(); i++)
					{
						field = selectors.get(i).getName();
						if(StringUtils.equalsIgnoreCase(field, key))
							appendKey = false;
						if(!StringUtils.toBoolean(table.resolve(field, MetadataKeys.excludeSelectKey), false))
							fields.append(table.resolve(field, MetadataKeys.filterNameKey)).append(COMMA);
					}
					if(fields.length() > 0)
					{
						if(appendKey)
							fields.append(table.resolve(key, MetadataKeys.filterNameKey)).append(COMMA);
						fields.setLength(fields.length() - 1);
						putFilter(FIELDS_PARAM, fields.toString());
					}
				}
			}
			else
			{
				/*
				 * Finder mapped entity: child resources are expanded instead of
				 * projecting the selected columns.
				 */
				
				if(!StringUtils.isEmpty(entity.getProperty(MetadataKeys.expandKey)))
					putFilter(EXPANSION_PARAM, entity.getProperty(MetadataKeys.childApiNameKey) + COMMA + entity.getProperty(MetadataKeys.expandKey));
				else if(!StringUtils.toBoolean(entity.getProperty(MetadataKeys.hasStaticSelectPathKey), false))
					putFilter(EXPANSION_PARAM, entity.getProperty(MetadataKeys.childApiNameKey));
				
				//Only request the entity's own columns when configured to do so.
				if(MetadataKeys.operationCache.get(StringUtils.toUpperCase(entity.getName())) != null &&
						StringUtils.toBoolean(entity.getProperty(MetadataKeys.useFieldsKey), false))
				{
					// Lists every column except CUReferenceNumber, Finder and columns marked
					// other:mirror.
					MetadataEntry[] fields = table.getColumnList();
					StringBuilder collector = new StringBuilder();
					for(MetadataEntry field : fields)
						if(!StringUtils.equalsIgnoreCase(field.getName(), "CUReferenceNumber") &&
							!StringUtils.equalsIgnoreCase(field.getName(), "Finder") &&
							!StringUtils.toBoolean(field.getProperty("other:mirror"), false))
							collector.append(field.getProperty(MetadataKeys.filterNameKey)).append(COMMA);
					if(collector.length() > 0)
					{
						collector.setLength(collector.length() - 1);
						putFilter(FIELDS_PARAM, collector.toString());
					}
				}
			}
			
			//Convert %20 to +.
			query = StringUtils.replace(buildParams(filters, StringUtils.split(query, ";"), false, false, true, false, true),
					"%20", "+");
		}
		else if(operation == StatementType.INSERT && !StringUtils.isEmpty(entity.getProperty(MetadataKeys.finderMappingKey)))
		{
			// An insert on a finder-mapped entity renders insertValues instead of filters, using
			// the same flags as the last branch.
			query = StringUtils.replace(buildParams(insertValues, StringUtils.split(query, ";"), false, false, false, true, true),
					"%20", "+");
		}
		else
			query = StringUtils.replace(buildParams(filters, StringUtils.split(query, ";"), false, false, false, true, true),
					"%20", "+");
	}
	
	/**
	 * Builds the filter expression and checks that values for the required fields were given.
	 */
	@Override
	public boolean validateCriteria(SqlExpression filter)
	{
		boolean result;
		try
		{
			// The statement's own criteria are walked. A MetadataException makes the result false,
			// and only date parsing failures are kept in error.
			result = buildLogicalExpression(criteria.getCriteria(), new ArrayList<FilterEntry>(), false);
		}
		catch(MetadataException ex)
		{
			String message = StringUtils.getMessage(ex);
			if(StringUtils.contains(message, "Error parsing Date", true))
				error = ex;
			return false;
		}
		
		// The masks of the required fields used are ORed together, and the requirement is met when
		// the result has every bit of some required set. With the sets 0b011 and 0b100, conditions
		// with the masks 0b001 and 0b010 give 0b011, which covers the first set.
		if(valueRequired)
		{
			int masks = 0;
			if(finderMasks != null)
			{
				for(Integer value : finderMasks)
					masks |= value;
				Integer[] paths = MetadataKeys.requiredFieldSets.get(StringUtils.isEmpty(prefix) ? entity.getName() : prefix);
				for(int path : paths)
				{
					if((masks & path) == path)
					{
						valueRequired = false;
						break;
					}
				}
			}
			if(valueRequired)
			{
				// The first set that contains all the supplied bits is picked, so the message
				// names the fields of the set that was partly given; 0b001 picks 0b011. With no
				// bits, or no matching set, lowestValue stays 0 and the message lists every set.
				int lowestValue = 0;
				if(masks != 0)
				{
					Integer[] paths = MetadataKeys.requiredFieldSets.get(StringUtils.isEmpty(prefix) ? entity.getName() : prefix);
					for(int path : paths)
						if((path & masks) == masks)
						{
							lowestValue = path;
							break;
						}
				}
				error = ErrorFactory.create(0, "To query {0}, please provide a value for {1}.", 
						new Object[]{entity.getSchema() + DOT + entity.getName(), describeRequiredFields(lowestValue)});
			}
		}
		return result;
	}

	/**
	 * Builds text such as "(Name AND Id) OR (Code)". A mask of 0 gives one parenthesized AND group
	 * per required set, joined by OR; any other mask gives the single group for that mask. The
	 * trailing " AND " (5 characters) and " OR " (4 characters) are cut off.
	 */
	private String describeRequiredFields(int masks)
	{
		StringBuilder builder = new StringBuilder();
		String[] parts = StringUtils.split(StringUtils.join(requiredFields), ","); 
		if(masks == 0)
		{
			Integer[] paths = MetadataKeys.requiredFieldSets.get(StringUtils.isEmpty(prefix) ? entity.getName() : prefix);
			for(int mask : paths)
			{
				builder.append("(");
				for(int i = 0; i < parts.length; i++)
				{
					String part = parts[i];
					String shortened = StringUtils.replace(part, entity.getName() + DOT, BLANK);
					if(!StringUtils.isEmpty(prefix))
						part = StringUtils.replace(StringUtils.split(part, DOT)[1], prefix, prefix + DOT);
					if((mask & MetadataKeys.fieldMasks.get(part)) != 0)
						builder.append(shortened + " AND ");
				}
				builder.delete(builder.length() - 5, builder.length());
				builder.append(") OR ");
			}
			builder.delete(builder.length() - 4, builder.length());
		}
		else
		{
			builder.append("(");
			for(int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				String shortened = StringUtils.replace(part, entity.getName() + DOT, BLANK);
				if(!StringUtils.isEmpty(prefix))
					part = StringUtils.replace(StringUtils.split(part, DOT)[1], prefix, prefix + DOT);
				if((masks & MetadataKeys.fieldMasks.get(part)) != 0)
					builder.append(shortened + " AND ");
			}
			builder.delete(builder.length() - 5, builder.length());
			builder.append(")");
		}
		
		return builder.toString();
	}

	@Override
	public boolean handleComparison(Operator operator, Condition left, Condition right, boolean orGroupFound)
	throws MetadataException
	{
		// The mask is recorded before deciding whether the comparison is sent, so a required field
		// counts even when its condition stays local.
		if(valueRequired)
			recordFinderMask(left);
		// A comparison is sent only outside an OR group, when the column supports the operator, is
		// filterable and no filterContext is set. In addition, a finder must be selected, or the
		// column must be queryable or marked as a query parameter.
		boolean sendWith = !orGroupFound && TableFactory.supports(left.metadata.getProperty("other:supportedoperators"), operator) &&
				StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.filterableKey), false) && 
				filterContext == null &&
				(!StringUtils.isEmpty(finderName) || StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.queryableKey), false) ||
						StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.addAsQueryParamKey), false));
		
		/*
			Unique id conditions are appended outside of SELECT, and for SELECT
			when the entity has a static select path.
		*/
		
		if(sendWith || (operation != StatementType.SELECT && StringUtils.endsWith(left.metadata.getName(), "uniqId", true)) || (operation == StatementType.SELECT &&
				StringUtils.endsWith(left.metadata.getName(), "uniqId", true) &&
				StringUtils.toBoolean(entity.getProperty(MetadataKeys.hasStaticSelectPathKey), false)))
			appendCondition(operator, left, right);
		
		// With a static select path, foreign-key conditions are reported as not sent even when
		// they were appended.
		if(StringUtils.toBoolean(entity.getProperty(MetadataKeys.hasStaticSelectPathKey), false) && 
			StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.isForeignKeyKey), false)) {
			sendWith = false;
		}
		
		return sendWith;
	}
	
	/**
	 * Adds the field's mask when "Entity.column" is in requiredFields. With a prefix, the key is
	 * the prefix, a dot and the column name with the prefix removed, so the column "OrdId" with
	 * the prefix "Ord" maps to "Ord.Id".
	 */
	private void recordFinderMask(Condition c)
	{
		if(finderMasks == null)
			finderMasks = new ArrayList<Integer>();
		if(StringUtils.containsIgnoreCase(this.requiredFields, entity.getName() + DOT + c.metadata.getName(), true))
			if(StringUtils.isEmpty(prefix))
				finderMasks.add(MetadataKeys.fieldMasks.get(entity.getName() + DOT + c.metadata.getName()));
			else
				finderMasks.add(MetadataKeys.fieldMasks.get(prefix + DOT + StringUtils.replace(c.metadata.getName(), prefix, BLANK)));
	}
	
	private void appendCondition(Operator operator, Condition left, Condition right)
	throws MetadataException
	{
		String value = right.value;
		
		/*
			Timestamps are reformatted with the configured date-time format,
			booleans are upper-cased.
		*/
		
		if(left.metadata.getDataType() == 93 && !StringUtils.isEmpty(value))
			value = CalendarDate.parse(value, false, true).format(MetadataKeys.dateTimeFormat);
		else if(left.metadata.getDataType() == 16)
			value = StringUtils.toUpperCase(value);
		// For SELECT, a condition becomes one of the following: its own query parameter; a uniqid
		// filter under the column name on static select paths; a direct filter for the "finders"
		// entity; or part of the where clause or finder values.
		if(operation == StatementType.SELECT)
		{
			String name = left.metadata.getProperty(MetadataKeys.filterNameKey);
			if(StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.addAsQueryParamKey), false))
				putFilter(left.value, value);
			else if(StringUtils.toBoolean(entity.getProperty(MetadataKeys.hasStaticSelectPathKey), false) && left.metadata.isQueryable() && 
				(StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.isForeignKeyKey), false) ||
					StringUtils.endsWith(left.metadata.getName(), "uniqid", true)))
			{
				name = left.metadata.getName();
				// A uniqid condition sets distinct, while a foreign key leaves it unchanged.
				distinct = distinct || !StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.isForeignKeyKey), false);
				if(StringUtils.endsWith(name, "uniqid", true))
					filters.put(name, new FilterEntry(name, value, Operator.EQUAL, 
							new MetadataEntry(name, value)));
			}
			else if(StringUtils.equalsIgnoreCase(entity.getName(), "finders"))
				filters.put(left.value, new FilterEntry(left.value, value, Operator.EQUAL, 
						new MetadataEntry(left.value, value)));
			else
			{
				// distinct is set on the first equality on a queryable column that is not a
				// foreign key.
				if(!distinct && operator == Operator.EQUAL && left.metadata.isQueryable() && !StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.isForeignKeyKey), false))
					distinct = true;
				
				//Check for an equality filter on the pagination key
				String marker = entity.getProperty(MetadataKeys.orderedPaginationKey);			
				// An equality on the pagination key marks the query as filtered by its parent key.
				if(!StringUtils.isEmpty(marker) && StringUtils.equalsIgnoreCase(marker, left.metadata.getName()))
					if(operator == Operator.EQUAL)
						parentFiltered = true;
				
				// An equality on "Finder" selects the finder: it is stored as a filter as it
				// stands and marks finderFiltered.
				if(operator == Operator.EQUAL && StringUtils.equalsIgnoreCase("Finder", left.value))
				{
					filters.put(left.value, new FilterEntry(left.value, value, Operator.EQUAL, 
							null));
					finderFiltered = true;
				}
				else if(operator == Operator.EQUAL && StringUtils.toBoolean(left.metadata.getProperty(MetadataKeys.finderColumnKey), false))
				{
					// With a finder selected, finder columns go into finderValues under the name
					// that finder maps them to. Without one, they join the where clause like any
					// other equality.
					if(!StringUtils.isEmpty(finderName))
					{
						/*
							For finders, map the column to the name used by the selected finder.
						*/
						
						name = resolveFinderName(left);
						finderValues.append(name).append(operator.sql).append(value).append(COMMA);
					}
					else if(left.metadata.getDataType() == 12 || left.metadata.getDataType() == 93 || left.metadata.getDataType() == 91)
						whereBuilder.append(name).append(operator.sql).append("'").append(quoteLiteral(value)).
							append("'").append(" ");
					else
						whereBuilder.append(name).append(operator.sql).append(value).append(" ");
				}
				else if(operator == Operator.EQUAL ||
					operator == Operator.SMALLER_EQUAL ||
					operator == Operator.SMALLER ||
					operator == Operator.BIGGER ||
					operator == Operator.BIGGER_EQUAL)
				{
					// Types 12, 93 and 91 are quoted with single quotes doubled, so O'Hara becomes
					// 'O''Hara'; other values are appended raw. Each term ends with a space that
					// the and/or join relies on.
					if(left.metadata.getDataType() == 12 || left.metadata.getDataType() == 93 || left.metadata.getDataType() == 91)
						whereBuilder.append(name).append(operator.sql).append("'").append(quoteLiteral(value)).
							append("'").append(" ");
					else
						whereBuilder.append(name).append(operator.sql).append(value).append(" ");
				}
				else if(operator == Operator.NOT_EQUAL)
				{
					if(left.metadata.getDataType() == 12 || left.metadata.getDataType() == 93 || left.metadata.getDataType() == 91)
						whereBuilder.append(name).append("<>").append("'").append(quoteLiteral(value)).
							append("'").append(" ");
					else
						whereBuilder.append(name).append("<>").append(value).append(" ");
				}
				else if(operator == Operator.LIKE)
					whereBuilder.append(name).append(" like ").append("'").append(quoteLiteral(value)).
						append("'").append(" ");
				else if(operator == Operator.IN || operator == Operator.NOT_IN)
				{
					int idx = 0;
					// The operator text is written with underscores turned into spaces. Each list
					// value of type 93 or 91 is parsed and reformatted on its own, because the
					// conversion above only touched right.value.
					whereBuilder.append(name).append(" " + StringUtils.replace(operator + " ", "_", " ")).append("(");
					for(String val : right.values)
					{
						if(idx != 0)
							whereBuilder.append(COMMA);
						if(left.metadata.getDataType() == 12)
							whereBuilder.append("'").append(quoteLiteral(val)).append("'");
						else if(left.metadata.getDataType() == 93 || left.metadata.getDataType() == 91)
						{
							String formattedValue = CalendarDate.parse(val, false, true).format(MetadataKeys.dateTimeFormat);
							whereBuilder.append("'").append(quoteLiteral(formattedValue)).append("'");
						}
						else
							whereBuilder.append(val);
						idx++;
					}
					whereBuilder.append(")");
				}
				else if(operator == Operator.IS || operator == Operator.IS_NOT)
				{
					// A null value is written as the word null, so IS gives "name is null".
					String theValue = value == null ? "null" : value;
					if(operator == Operator.IS)
						whereBuilder.append(name).append(" is ").append(theValue).append(" ");
					else
						whereBuilder.append(name).append(" is not ").append(theValue).append(" ");
				}
			}
		}
		else
		{
			// Outside SELECT, each condition is stored under its column name with its real
			// operator, for buildParams to render.
			filters.put(left.getName(), 
					new FilterEntry(left.getName(), value, operator, left.metadata));
		}
	}	
	
	/**
	 * Builds the logical Expression for the query. 
	 */
	@Override
	public boolean buildLogicalExpression
	(
		SqlExpression expression, 
		ArrayList<FilterEntry> discoveredExpandFields,
		boolean orGroupFound
	)
	throws MetadataException
	{
		// For AND and OR, the left side is built first. If it wrote anything, the join is appended
		// and its end is remembered; if the right side then writes nothing, the join is cut back
		// by its length plus 2 (" and " is 5 characters). For an OR, if either side was not sent,
		// the whole group is removed by resetting to start. The result is true only when both
		// sides were sent. Other logical types write nothing and return false.
		if(expression instanceof LogicalExpression)
		{
			LogicalExpression expr = (LogicalExpression)expression;
			LogicType logicType = expr.getLogicType();
			ArrayList<FilterEntry> leftExpandFields = new ArrayList<FilterEntry>();
			boolean leftSent = true;
			boolean rightSent = false;
			int start = whereBuilder.length();
			if(logicType == LogicType.And || logicType == LogicType.Or)
			{
				String logicText = null;
				int at = 0;
				
				//Left side.
				leftSent = buildLogicalExpression(expr.getLeft(), leftExpandFields, orGroupFound);
				if(whereBuilder.length() != start) //A left side sent in part needs the join too.
				{
					logicText = logicType == LogicType.And ? "and" : "or";
					if(whereBuilder.length() != 0)
						whereBuilder.append(logicType == LogicType.And ? SQL_AND : SQL_OR);
					at = whereBuilder.length();
				}
				
				//Right side.
				rightSent = buildLogicalExpression(expr.getRight(), discoveredExpandFields, orGroupFound);
				
				if(whereBuilder.length() != 0)
				{
					//Clean up dangling and/or join.
					if(whereBuilder.length() != 0 && at == whereBuilder.length()) //Should be at the end.
						whereBuilder.setLength(whereBuilder.length() - (logicText.length() + 2)); //2 blank spaces before and after.
				}
				
				//An OR with a side that can't be sent is not sent at all; the host checks it on the rows.
				if(logicType == LogicType.Or && !(rightSent && leftSent))
					whereBuilder.setLength(start);
			}
			return rightSent && leftSent;
		}
		else
		{
			return super.buildLogicalExpression(expression, discoveredExpandFields, orGroupFound);
		}
	}
	
	/**
	 * Notes the OrderBy fields during the parsing.
	 * 
	 */
	@Override
	public boolean appendSortOrder(SortItem item)
	{
		try
		{
			if(orderByBuilder.length() > 0)
				orderByBuilder.append(COMMA);
			// An unknown column makes this return false instead of throwing.
			String fName = table.findColumn(item.getColumn()).getProperty(MetadataKeys.filterNameKey);
			orderByBuilder.append(fName).append(COLON).append(item.getDirection() == SortDirection.Asc ? "asc" : "desc");
			return true;
		}
		catch(MetadataException ex)
		{
			return false;
		}
	}
	
	//Doubles single quotes so a value stays within its quoted literal.
	private static String quoteLiteral(String value)
	{
		return value == null ? null : StringUtils.replace(value, "'", "''");
	}
	
	//Looks up the column's name for the current finder in its name=value mapping list.
	private String resolveFinderName(Condition left)
	throws MetadataException
	{
		// Scans a mapping such as "FinderA=ColA;FinderB=ColB", where finder FinderB gives ColB. If
		// there is no match, error 393220 lists every finder name checked.
		String result = null;
		StringBuilder list = new StringBuilder();
		String[] mappings = StringUtils.split(left.metadata.getProperty(MetadataKeys.finderNameMapKey), ";");
		for(String keyValue : mappings)
		{
			String[] part = StringUtils.split(keyValue, "=");
			if(StringUtils.equalsIgnoreCase(part[0], finderName))
			{
				result = part[1];
				break;
			}
			else
				list.append((list.length() == 0 ? BLANK : ", ") + part[0]);
		}
		if(StringUtils.isEmpty(result))
			throw ErrorFactory.create(393220, 
					StringUtils.format("The finder name is invalid for the column. Supported finder values for the column are {0}.", new String[]{list.toString()}), new Object[0]);
		return result;
	}
	
	/**
	 * Collects the required fields of this entity from fieldMasks
	 * into the ArrayList for referencing later.
	 */
	public void loadRequiredFields()
	{
		// fieldMasks keys have the form "Entity.Field" or "prefix.Field". Without a prefix, keys
		// for this entity are kept as they are. With a prefix, the dot is removed and the entity
		// name is put in front, so "Ord.Id" becomes "Entity.OrdId".
		if(MetadataKeys.fieldMasks != null)
		{
			Enumeration definedFields = StringUtils.keys(MetadataKeys.fieldMasks);
			while(definedFields.hasMoreElements())
			{
				String fieldName = (String)definedFields.nextElement();
				if(StringUtils.isEmpty(prefix))
				{
					if(StringUtils.startsWith(fieldName, entity.getName() + DOT, true))
					{
						addRequiredField(fieldName);
					}
				}
				else
				{
					if(StringUtils.startsWith(fieldName, prefix + DOT, true))
					{
						addRequiredField(entity.getName() + DOT + StringUtils.replace(fieldName, DOT, BLANK));
					}
				}
			}
		}
		/* If required fields were found, a value is required for them.
		 * Without any criteria the error is set right away.
		 */
		if(requiredFields != null)
			valueRequired = true;
		// With no criteria, nothing can supply the values, so the error listing every required set
		// is stored right away.
		if(valueRequired && criteria.getCriteria() == null)
			error = ErrorFactory.create(0, "To query {0}, please provide a value for {1}.", 
					new Object[]{entity.getName(), describeRequiredFields(0)});
	}
	
	private void addRequiredField(String fieldName)
	{
		if(requiredFields == null)
			requiredFields = new ArrayList<String>();
		requiredFields.add(fieldName);
	}
	
	public boolean isFinderFiltered()
	{
		return this.finderFiltered;
	}
	
	public boolean needsDistinct()
	{
		return this.distinct;
	}
	
	public boolean isParentFiltered()
	{
		return this.parentFiltered;
	}

	public boolean isCountOnly()
	{
		return this.countOnly;
	}
	
	public String getCountField()
	{
		return this.countField;
	}
	
	public String getFinderName()
	{
		return this.finderName;
	}

	public void setFinderName(String finderName)
	{
		this.finderName = finderName;
	}
	
	/**
	 * Replaces any existing entry for the key with an equality entry whose metadata carries the
	 * same key and value.
	 */
	public void putFilter(String key, String value)
	{
		filters.put(key, new FilterEntry(key, value, Operator.EQUAL, 
		new MetadataEntry(key, value)));
	}
	
	/**
	 * Returns the live builder, not a copy; conditions handled later append to whichever builder
	 * was last set.
	 */
	public StringBuilder getWhereBuilder()
	{
		return whereBuilder;
	}

	public void setWhereBuilder(StringBuilder whereBuilder)
	{
		this.whereBuilder = whereBuilder;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public FilterContext getFilterContext()
	{
		return filterContext;
	}

	public void setFilterContext(FilterContext filterContext)
	{
		this.filterContext = filterContext;
	}

	public void setDefaultOrder(String defaultOrder)
	{
		this.defaultOrder = defaultOrder;
	}
}
