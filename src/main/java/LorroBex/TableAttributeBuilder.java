/*
 * Builds the column definitions (Attribute list) for one table and writes them into the request
 * row. initialize loads the table metadata. Internal tables take their columns from a stored
 * definition. Other tables read key, parent and path properties, and the builder is handed to the
 * describe reader as its ColumnSource. addColumns walks a flattened describe row, with keys such
 * as "attributes.0.name", level by level: it adds finder, parent-key, UniqId, aggregate and
 * discriminator columns, and fills finderMap, columnIndexes and timeCheckColumn, which
 * addAttribute later reads. After the reader completes, initialize turns any finders still left in
 * finderMap into extra columns.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TableAttributeBuilder implements Initializer, ColumnSource {
	
	/**
	 * Set first thing in initialize and read by nearly every other method, so initialize must run
	 * before addColumns or addAttribute.
	 */
	protected TableMetadata table;	
	/**
	 * Output list: every addAttribute call appends one built Attribute, and initialize writes the
	 * whole list into the row at the end.
	 */
	protected ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	private RequestContext session;
	private boolean isView = false;
	private boolean hasParent, hasStaticSelectPath, useSimpleNames = false;
	/**
	 * Maps a lowercased finder attribute name (or the placeholder "finder") to a FinderEntry.
	 * addColumns removes entries that match a real attribute, so only unmatched finders become
	 * extra columns in initialize.
	 */
	private Hashtable finderMap = new Hashtable();
	/**
	 * Lowercased table name mapped to a String[] of column names; addAttribute marks a listed
	 * column as a key even when it was not passed as a primary key.
	 */
	protected Hashtable uniqueKeys = new Hashtable();
	private boolean hasFinderAttributes = false;
	/**
	 * All three table-name lists are matched case-insensitively against table.getName(). Tables in
	 * nonQueryableTables never get the filterable property, excludedTables lose filtering and
	 * operators, and filterOnlyTables get a reduced operator set.
	 */
	protected String[] nonQueryableTables = new String[]{};
	protected String[] excludedTables = new String[]{};
	protected String[] filterOnlyTables = new String[]{};
	/**
	 * Parent table name mapped to the parent's column names that are copied into its child tables
	 * as prefixed columns.
	 */
	protected Hashtable<String, String[]> keyColumnsByTable = new Hashtable<String, String[]>();
	/**
	 * Column names recorded after first-letter capitalisation but before any simple-name
	 * conversion.
	 */
	protected ArrayList<String> columnNames = new ArrayList<String>();
	protected String[] keyFields = null;
	/**
	 * parentPrefix is the dotted child API path that supplies one segment per nesting level;
	 * timeCheckColumn is the lowercased name chosen by initTimeColumns.
	 */
	private String parentPrefix, timeCheckColumn;
	private HashMap<String, ArrayList<Integer>> columnIndexes = new HashMap<String, ArrayList<Integer>>();
		//stores the path levels at which each column occurs
	private final HashMap<String, Integer> timeColumnRank = new HashMap<String, Integer>();
		//stores the rank of the time-related columns
	
	@Override
	public void initialize(RequestContext ctx, QueryDefinition query, ParameterSource param) throws LoadException {

		// The schema falls back to the context schema when the SchemaName parameter is empty; the
		// column list built here replaces any attributes the row held.
		PageData row = param.getPageData();
		this.session = ctx;
		String tableName = row.getParameter("TableName");

		// loading table metadata
		table = TableUtils.getTable(ctx, ctx.getCatalog(), StringUtils.ifEmpty(row.getParameter("SchemaName"), ctx.getSchema()), tableName, true, true);
		
		// Internal tables skip the describe request entirely and load their columns from the
		// table's stored .rsd definition.
		if(StringUtils.toBoolean(table.getProperty("other:isinternal"), false)) {
			
			attributes = FieldWriter.loadAttributes(table.getCatalog(), table.getSchema(), tableName, tableName+".rsd", ctx);		
			
		} else {
			
			this.isView = StringUtils.equalsIgnoreCase("VIEW", table.getType());
			
			String actualTable = table.getProperty(ConnectorConstants.actualTableNameKey); 	
			String parentTable = StringUtils.ifEmpty(table.getProperty(ConnectorConstants.parentTableKey), "");

			hasParent = (!StringUtils.isEmpty(table.getProperty(ConnectorConstants.parentTableKey)));
			parentPrefix = StringUtils.ifEmpty(table.getProperty(ConnectorConstants.childApiNameKey), "");
			keyFields = StringUtils.split(StringUtils.ifEmpty(table.getProperty(ConnectorConstants.uniqueIdsKey), ""), ",");
			hasStaticSelectPath = StringUtils.toBoolean(table.getProperty(ConnectorConstants.hasStaticSelectPathKey), false);
			// Ranks and the overridable hooks are set up before the describe request is issued,
			// and useSimpleNames is read before columns are named.
			initTimeColumnRanks();
			beforeFinders();
			beforeAttributes();
			useSimpleNames = ctx.getBoolean("usesimplenames", false);
			// The parent XPath takes precedence; the metadata XPath is used only when no parent
			// XPath is set.
			String xpath = (StringUtils.isEmpty(table.getProperty(ConnectorConstants.parentXPathKey)))? table.getProperty(ConnectorConstants.metadataXPathKey) : table.getProperty(ConnectorConstants.parentXPathKey);
			JsonRowReader describer = ConnectorConstants.createWriter(row, this, xpath, false);
			// Child tables are described through their parent table's endpoint, all other tables
			// through their actual table name.
			if (StringUtils.isEmpty(parentTable)) {
				ConnectorConstants.executeRequest(ctx, describer, actualTable+"/"+ConnectorConstants.describeKey, true);
			} else {
				ConnectorConstants.executeRequest(ctx, describer, parentTable+"/"+ConnectorConstants.describeKey, true);
			}
			describer.complete();
			// A finder gets its own column only if it was never matched to a real attribute. When
			// no finder attribute was seen at all, even the placeholder "Finder" entry adds
			// nothing. The columns are flagged as both finder column and finder value, and they
			// carry the joined constraint string.
			if (finderMap.size() > 0 && hasFinderAttributes) {
				for (String finderName: StringUtils.keysOf(finderMap)) {
					FinderEntry finder = (FinderEntry) finderMap.get(finderName);
					addAttribute(finder.name, false, finder.type, finderName, finderName, finderName, true, "=", false, "", true, true, false, finder.constraints.toString(), false);
				}			
			}
			
			// The describe values are cleared from the row before the column definitions are
			// written into it.
			row.getRow().removeValues("*");
			row.getRow().setValues(new HashMap());
			
			//tables of child aggregates get a computed column that maps them to their parent table
			if(ConnectorConstants.operationCache.containsKey(StringUtils.toLowerCase(StringUtils.ifEmpty(table.getProperty(ConnectorConstants.parentTableKey), "")))) {
				// The parent-table lookup is lowercased because operationCache keys are compared
				// against lowercased names.
				addAttribute("CUReferenceNumber", false, "integer", "CUReferenceNumber", "CUReferenceNumber", "Maps the child aggregates with Parent tables.", false, "", false, "", false, false, false, "", true);				
			}
		}
		
		FieldWriter.writeAttributes(attributes, row);
	}

	/**
	 * A lower rank is preferred: a last-update date-time beats everything, and a creation date is
	 * chosen only when nothing else ranked is queryable.
	 */
	private void initTimeColumnRanks() {
		timeColumnRank.put("lastupdatedatetime", 0);
		timeColumnRank.put("lastupdatedate", 1);
		timeColumnRank.put("creationdatetime", 2);	
		timeColumnRank.put("creationdate", 3);	
	}

	/**
	 * The three hooks do nothing here; subclasses can override them to adjust state such as the
	 * table lists before or after columns are added.
	 */
	protected void beforeAttributes() {
		return;
	}

	protected void afterAttributes() {
		return;
	}

	public void beforeFinders() {
		return;
	}

	/**
	 * lvl starts as the number of parentPrefix segments. For example, "Orders.Lines" gives keys
	 * ["Orders","Lines"] and lvl 2, while an empty first segment gives 0. Each UniqId column
	 * consumes one level through lvl--, so the first one gets uniqIdPath(2, ...) and the next
	 * uniqIdPath(1, ...).
	 */
	@Override
	public void addColumns(PageData param) throws LoadException {

		ResultRow row = param.getRow();
		
		int lvl = 0;
		String[] keys = new String[0];
		
		if (keyFields != null) {
			keys = StringUtils.split(parentPrefix, ".");
			
			lvl = (!StringUtils.isEmpty(keys[0])) ? keys.length : 0;	

		}		
		
		// One entry per nesting level, as produced by buildChildPath; the last entry is the
		// table's own level.
		String[] path = StringUtils.split(buildChildPath(table.getProperty("other:metadataxpath")), ";");

		boolean foundPrimaryKey = false;
		
		for (int x = 0; x < path.length; x++) {
			
			String childPath = path[x];
			
			// A non-empty level path gets a trailing dot so it can be prepended directly to keys
			// such as "collection.finders.".
			if (!StringUtils.equalsIgnoreCase(childPath, "")) {
				childPath = childPath + ".";
			}
			
			String[] pathIdx = StringUtils.split(childPath, ".");
			String[] finderPaths = StringUtils.sort(findKeys(row, childPath + "collection.finders.", ".name"));
			
			String prefix = "", fullPrefix = "";
			
			// The root level is named after the parent table. Deeper levels use a segment of the
			// level path as the column prefix, and the parent table plus the first x parentPrefix
			// segments, joined without a separator, as the exporter name.
			if (StringUtils.isEmpty(childPath)) {
				prefix = table.getProperty(ConnectorConstants.parentTableKey);
				fullPrefix = prefix;
			} else {
				prefix = pathIdx[pathIdx.length - 2];
				fullPrefix = table.getProperty(ConnectorConstants.parentTableKey) + StringUtils.join("", keys, 0, x);
			}

			for (int f = 0; f < finderPaths.length; f++) {
				// Entries passed on are finder names themselves, any finder entry at the last
				// level, and any entry at the root when the table has a parent.
				if (!StringUtils.contains(finderPaths[f], "attributes.", false) || x == path.length - 1 || (hasParent && x == 0)) {
					
					// A PrimaryKey finder at an outer level turns each of its attributes into a
					// prefixed foreign-key column pointing at fullPrefix. An attribute listed in
					// keyFields also gets a companion UniqId column.
					if (!StringUtils.contains(finderPaths[f], "attributes.", false) && StringUtils.equalsIgnoreCase(row.get(finderPaths[f]), "PrimaryKey") && x != path.length - 1) {
						
						String[] finderIdx = StringUtils.split(finderPaths[f], ".");
						String finderType = finderIdx[finderIdx.length - 2];
	
						String[] finderAttrPaths = StringUtils.sort(findKeys(row, childPath + "collection.finders." + finderType + ".attributes.", ".name"));
						
						for (int finderAttrIndex = 0; finderAttrIndex < finderAttrPaths.length; finderAttrIndex++) {
							
							String desc = StringUtils.ifEmpty(row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".annotations.description"), "");
							String type = attributeType(row, finderAttrIndex, childPath + "collection.finders." + finderType + ".");
							boolean allowsFilter = (!StringUtils.containsElement(excludedTables, fullPrefix, true)) && StringUtils.toBoolean(row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".queryable"), false);
							addAttribute(prefix + row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name"), canOperate(false), type, row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name"), qualifyName(row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name"), true, pathIdx), desc, allowsFilter, operatorsFor(type), true, fullPrefix, hasStaticSelectPath, false);
							if (StringUtils.indexOf(keyFields, prefix + row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name")) > -1) {
								addAttribute(prefix + "UniqId", canOperate(true), "String", uniqIdPath(lvl--, keys), qualifyName(row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name"), true, pathIdx), desc + " Use this column's value for insert, update and delete operations, wherever applicable, instead of " + prefix + row.get(childPath + "collection.finders." + finderType + ".attributes." + finderAttrIndex + ".name") + ".", false, "", true, fullPrefix, hasStaticSelectPath, false);								
							}
						}
					}
					
					// The && binds tighter than the ||, so finders are collected at only one
					// level: the root normally, or, with a static select path, the level whose
					// index equals the parentPrefix depth.
					if (x == 0 && !hasStaticSelectPath || (hasStaticSelectPath && x == keys.length)) {
						
						// The placeholder "finder" entry is registered once per call, typed
						// String.
						if (!foundPrimaryKey) {
							FinderEntry finder = new FinderEntry();
							finder.type = "String";
							finder.name = "Finder";
							finderMap.put("finder", finder);
							foundPrimaryKey = true;
						}
						
						// Key is the lowercased finder attribute name, and the type comes from
						// format with type as the fallback. Each finder using that attribute
						// appends "finderName=attrName". Example: finders ByDate and ByRange both
						// with attribute StartDate give "ByDate=StartDate;ByRange=StartDate".
						if (StringUtils.contains(finderPaths[f], "attributes.", false)) {
							hasFinderAttributes = true;
							String key = StringUtils.toLowerCase(row.get(finderPaths[f]));
							FinderEntry finder;
							if (finderMap.containsKey(key)) {
								finder = (FinderEntry) finderMap.get(key);
							} else {
								finder = new FinderEntry();
								finder.type = StringUtils.ifEmpty(row.get(StringUtils.replace(finderPaths[f], "name", "format")), row.get(StringUtils.replace(finderPaths[f], "name", "type")));
								finder.name = StringUtils.capitalize(row.get(finderPaths[f]));
							}
							
							finder.addConstraint((finder.constraints.length() == 0 ? "" : ";") + row.get(finderPaths[f].substring(0, finderPaths[f].indexOf(".attributes")) + ".name") + "=" + row.get(finderPaths[f]));
							finderMap.put(key, finder);
						}
					}
				}	
			}
			
			//key columns imported from the parent table
			
			if (hasParent && StringUtils.isEmpty(childPath) && keyColumnsByTable.containsKey(table.getProperty(ConnectorConstants.parentTableKey))) {			
				
				// At the root of a child table, parent columns listed in keyColumnsByTable are
				// added with the parent table name prefixed. The index segment of
				// "attributes.N.name" is parsed to read that attribute's type.
				String[] fieldxPaths = StringUtils.sort(row.getValues("attributes.*.name"));
				String[] list = keyColumnsByTable.get(table.getProperty(ConnectorConstants.parentTableKey));					
	
				String tab = table.getProperty(ConnectorConstants.parentTableKey);
	
				for(String str : fieldxPaths) {
					String[] sPath = StringUtils.split(str, ".");
					String field = sPath[sPath.length-2];
					
					String nameOfField = row.get(str);
					
					if(StringUtils.containsElement(list, nameOfField, true)) {
						
						str = StringUtils.replace(str, ".name", "");							
						String desc = StringUtils.ifEmpty(row.get(str + ".annotations.description"), "");
						boolean allowsFilter = StringUtils.toBoolean(row.get(str + ".queryable"), false);
						boolean setInsert = StringUtils.toBoolean(row.get(str + ".updatable"), false);
	
						String type = attributeType(row, TableUtils.parseIndex(field), "");
						
						addAttribute(tab + nameOfField, false, type, nameOfField, qualifyName(nameOfField, true, pathIdx), desc, allowsFilter && !StringUtils.containsElement(excludedTables, table.getName(), true), (allowsFilter)? operatorsFor(type) : "", false, tab, false, false, setInsert);
					}					
				}				
			}
		}
		
		// The hook runs after the outer-level columns and before the table's own attributes.
		afterAttributes();

		String lastPath = path[path.length - 1];
		String[] primaryKeys = {""};
		
		if (!StringUtils.equalsIgnoreCase(lastPath, "")) {
			lastPath = lastPath + ".";
		}
		
		// Only the last level's PrimaryKey finder defines primaryKeys; if several exist, the last
		// one in sorted order wins. The default {""} matches no real name, because empty names are
		// skipped later.
		String[] finders = StringUtils.sort(findKeys(row, lastPath + "collection.finders.", ".name"));
		for (String finder: finders) {
			if (StringUtils.equalsIgnoreCase(row.get(finder), "PrimaryKey")) {
				String[] finderIdx = StringUtils.split(finder, ".");
				String[] attrPaths = StringUtils.sort(findKeys(row, lastPath + "collection.finders." + finderIdx[finderIdx.length - 2] + ".attributes.", ".name"));

				primaryKeys = new String[attrPaths.length];
				
				for (int pkidx = 0; pkidx< attrPaths.length;pkidx++) {
					primaryKeys[pkidx] = row.get(attrPaths[pkidx]);
					
				}
			}
		}
			
		String[] attrs = StringUtils.sort(findKeys(row, lastPath + "attributes.", ".name"));
		// The counter holds how many other levels contain each column name, and columnIndexes
		// holds which levels they are. Example: "Id" at levels 0 and 1 of a three-level path gives
		// count 2 and list [0,1]. A single-level table (empty lastPath) records nothing.
		Hashtable counter = new Hashtable();
		
		for (int x = 0; x < path.length; x++) {
			String p = path[x];
			if (!StringUtils.equalsIgnoreCase(p + ".", lastPath) && !StringUtils.isEmpty(lastPath)) {
				String[] attrs1 = StringUtils.sort(findKeys(row, ((StringUtils.isEmpty(p))? p : p + ".") + "attributes.", ".name"));
				
				for(String a1 : attrs1) {
					String columnName = row.get(a1);
					if(counter.containsKey(columnName)) {
						counter.put(columnName, ((int)counter.get(columnName)) + 1);						
					}
					else {
						counter.put(columnName, 1);						
					}
					
					
					if (!columnIndexes.containsKey(columnName)) {
						// first occurrence of a column: start a new list of levels
						ArrayList<Integer> list = new ArrayList<Integer>();
						list.add(x);
						columnIndexes.put(columnName, list);
					}
					else {
						// repeat occurrence of a column: only the new level is added to its list
						columnIndexes.get(columnName).add(x);
					}
				}
			}
		}//counter populated			

		// This must run before the loop, because addAttribute compares each name against
		// timeCheckColumn.
		initTimeColumns(attrs, row, lastPath); //initializing time check column
			
		// attrs supplies only the count; attributes are read by index 0 to length-1, so the
		// indexes are assumed to be contiguous.
		for (int x = 0; x < attrs.length; x++) {
			String desc = StringUtils.ifEmpty(row.get(lastPath + "attributes." + x + ".annotations.description"), "");
			boolean allowsFilter = StringUtils.toBoolean(row.get(lastPath + "attributes." + x + ".queryable"), false);
			boolean setInsert = StringUtils.toBoolean(row.get(lastPath + "attributes." + x + ".updatable"), false);
			String attrName = row.get(lastPath + "attributes." + x + ".name");
			if(StringUtils.isEmpty(attrName)) continue;
			boolean isKey = StringUtils.containsElement(primaryKeys, attrName, true);
			String finderName = StringUtils.toLowerCase(attrName);
			
			String type = attributeType(row, x, lastPath);
			
			// An attribute that is also a finder attribute is removed from finderMap so initialize
			// does not add a second column for it. Its constraints move onto this column, which is
			// flagged as a finder value.
			if (finderMap.containsKey(finderName)) {
				String constraints = ((FinderEntry) finderMap.get(finderName)).constraints.toString();
				finderMap.remove(finderName);
				addAttribute(attrName, (isKey && canOperate(false)), type, resolveRepeatedColumnPath(counter, row.get(lastPath + "attributes." + x + ".name"), lastPath), qualifyName(attrName, false, null), desc, allowsFilter && !StringUtils.containsElement(excludedTables, table.getName(), true), (allowsFilter)? operatorsFor(type) : "", false, "", false, true, false, constraints, setInsert);
			} else {
				addAttribute(attrName, (isKey && canOperate(false)), type, resolveRepeatedColumnPath(counter, row.get(lastPath + "attributes." + x + ".name"), lastPath), qualifyName(attrName, false, null), desc, allowsFilter && !StringUtils.containsElement(excludedTables, table.getName(), true), (allowsFilter)? operatorsFor(type) : "", false, "", false, false, setInsert);
			}

			// The UniqId name replaces "Id" where present, otherwise it is appended: "OrderId"
			// becomes "OrderUniqId" and "Code" becomes "CodeUniqId".
			if (isKey) {
				if (StringUtils.indexOf(keyFields, attrName) > -1) {
					addAttribute((StringUtils.contains(attrName, "Id", true))? StringUtils.replace(attrName, "Id", "UniqId") : attrName + "UniqId", canOperate(true), "String", uniqIdPath(lvl--, keys), qualifyName(attrName, false, null), desc + " Use this column's value in insert, update and delete operations, wherever applicable, instead of " + attrName, false, "", false, "", false, false, false);
				}
			}
		}
		
		//if aggregate table, add dependent columns as child columns
		if(!StringUtils.isEmpty(table.getProperty(ConnectorConstants.aggregateColumnsKey))) {
			// Each comma-separated aggregate name becomes a writable String column whose parentCol
			// is itself, which sets the aggregate property and keeps the name's first letter as
			// given.
			for(String aggColumn : StringUtils.split(StringUtils.ifEmpty(table.getProperty(ConnectorConstants.aggregateColumnsKey), ""), ",")) {
				addAttribute(aggColumn, false, "String", aggColumn, aggColumn, aggColumn, false, "", false, "", false, false, false, "", true, aggColumn);
			}
		}
		
		//for parent entities, add the child entities' discriminator columns as computed columns
		else if(ConnectorConstants.operationCache.containsKey(StringUtils.toLowerCase(StringUtils.ifEmpty(table.getProperty(ConnectorConstants.parentTableKey), "")))
				
				|| ConnectorConstants.operationCache.containsKey(StringUtils.toLowerCase(table.getName()))
			) {
			// Only discriminator keys two or three segments deeper than the actual table path
			// count. The column name is the second-to-last "/" segment of that child's first link
			// href, and attachment links are skipped.
			for(String discr : StringUtils.sort(findKeys(row, lastPath+"children.", ".discrColumnType"))) {			
				String[] discrPath = StringUtils.split(discr, ".");			
				String[] actualTablePath = StringUtils.split(StringUtils.ifEmpty(table.getProperty(ConnectorConstants.actualTableNameKey), ""), ".");
				
				if(discrPath.length == actualTablePath.length+3 || discrPath.length == actualTablePath.length+2) {
					
					String[] splitDiscr = StringUtils.split(row.get(StringUtils.replace(discr, "discrColumnType", "links.0.href")), "/");
					String discrColumn = splitDiscr[splitDiscr.length-2];
					
					if(StringUtils.contains(discrColumn, "attachments", true)) continue;
					
					addAttribute(discrColumn, false, "String", discrColumn, discrColumn, "This column can only be used for Insert. For update and delete, use child table's operations, if applicable.", false, "", false, "", false, false, false, "", true, discrColumn);
				}
			}
		}
	}

	/**
	 * For insert, the result is true unless dontSetUniqueIdAsKeys is set. Otherwise it is true
	 * when dontSetUniqueIdAsKeys is set or doNotPushIdAsKey is not; it is false only when
	 * doNotPushIdAsKey is set and dontSetUniqueIdAsKeys is not.
	 */
	private boolean canOperate(boolean insert) throws LoadException {

		if (insert) {
			return !StringUtils.toBoolean(table.getProperty(ConnectorConstants.dontSetUniqueIdAsKeysKey), false);
		}
		
		return (StringUtils.toBoolean(table.getProperty(ConnectorConstants.dontSetUniqueIdAsKeysKey), false) || !StringUtils.toBoolean(table.getProperty(ConnectorConstants.doNotPushIdAsKeyKey), false));
	}

	private void initTimeColumns(String[] list, ResultRow row, String metaPrefix) throws LoadException {
	
		// prevRank starts at the map size (4), above every rank, so the first ranked queryable
		// name always wins and later ones replace it only with a strictly lower rank. Example:
		// creationdate (3) then lastupdatedate (1) selects lastupdatedate.
		int prevRank = timeColumnRank.size();
		
		for(int i = 0; i < list.length; i++) {
			
			boolean allowsFilter = StringUtils.toBoolean(row.get(metaPrefix + "attributes." + i + ".queryable"), false) && !StringUtils.containsElement(excludedTables, table.getName(), true);
			
			if(allowsFilter) { 
				
				String attrNameLower = StringUtils.toLowerCase(row.get(metaPrefix + "attributes." + i + ".name"));
				if(timeColumnRank.containsKey(attrNameLower)) {
					
					int currRank = timeColumnRank.get(attrNameLower);
					
					if(currRank < prevRank) {
						
						//a lower rank wins
						prevRank = currRank;
						
						timeCheckColumn = attrNameLower;
					}
				}
			}					
		}			
	}

	/**
	 * Returns matching column names in the row's own order; every caller sorts the result.
	 */
	private String[] findKeys(ResultRow row, String prefix, String suffix) {
		String[] keys = row.getColumnNames();
		ArrayList<String> rslt = new ArrayList<String>();
		
		for (int x = 0; x < keys.length; x++) {
			if (StringUtils.startsWith(keys[x], prefix, false) && StringUtils.endsWith(keys[x], suffix, false)) {
				rslt.add(keys[x]);
			}
		}
		return StringUtils.toArray(rslt);
	}
	
	private String resolveRepeatedColumnPath(Hashtable<String, Integer> counter, String simpleName, String metaPrefix) {
		// The name is returned unchanged unless it also occurs at other levels. In that case, one
		// collection name per occurrence is prepended, walking back from the second-to-last
		// segment of the last relative XPath entry. Example: entry "a/b/c/d" with count 2 gives
		// "b.c.Name".
		if(counter.size() == 0 || !counter.containsKey(simpleName) || StringUtils.isEmpty(metaPrefix) || hasStaticSelectPath) return simpleName;
		
		//from prefix, find <collection name>
		String[] xpathList;
		StringBuilder temp = new StringBuilder();
		
		//counter contains counts of all columns present in the other path levels
		int indexOfCollection = counter.get(simpleName);
		xpathList = StringUtils.split(table.getProperty(ConnectorConstants.relativeXPathKey), ";");
		String[] collections = StringUtils.split(xpathList[xpathList.length-1], "/");		
		
		//always start with second last entry of collections/splits
		int index = collections.length - 2;		
		while (indexOfCollection > 0) {
			temp.insert(0, collections[index] + ".");
			indexOfCollection--;
			index--;
		}
		
		simpleName = temp.toString() + simpleName;
				
		return simpleName;
	}

	private String buildChildPath(String meta) {

		// The first four "/" segments are skipped. Each "children" segment closes a path made of
		// the segments before it, followed by ";". The leaf path is every remaining segment except
		// the last. Example: "p0/p1/p2/p3/orders/children/lines/items" gives
		// "orders;orders.children.lines".
		String[] llist = StringUtils.split(meta, "/");
		StringBuilder buf = new StringBuilder();
							
		for (int x = 4; x < llist.length; x++) {
			if (StringUtils.equalsIgnoreCase(llist[x], "children")) {
				for (int y = 4; y < x; y++) {
					buf.append(llist[y]);
					if (y != x -1) {
						buf.append(".");
					}
				}
				buf.append(";");
			}
		}
		
		// appending the leaf level path to string buffer
		for (int x = 4; x < llist.length - 1; x++) {
			// Every leaf segment gets a dot, because the condition is always true inside this
			// loop; the trim below removes the final one.
			buf.append(llist[x]);
			if (x != llist.length - 1) {
				buf.append(".");
			}
		}
		
		// trimming the trailing separator
		if (buf.length() > 0) {
			// Removes the last character, either the leaf's trailing dot or, when there are no
			// leaf segments, the last ";".
			buf.setLength(buf.length() - 1);
		}
		
		return buf.toString();		
	}
	
	private String qualifyName(String name, boolean isFinder, String[] idx) {	
		
		// At the root (empty first path segment) a finder name stays bare. Deeper, one
		// parentPrefix segment is added for every two path entries starting at index 1. Example:
		// three entries with prefix "Orders.Lines" turn "Id" into "Orders.Id".
		if (isFinder) {
			if (idx[0].equals("")) {
				return name;
			} else {
				StringBuilder buf = new StringBuilder();
				String[] keys = StringUtils.split(parentPrefix, ".");
				for (int x = 1, y = 0; x < idx.length; x += 2, y++) {
					buf.append(keys[y]).append(".");
				}
				buf.append(name);
				return buf.toString();
			}
		}	
				
		// Non-finder names get the whole parentPrefix only for child tables without a static
		// select path.
		return hasParent && !hasStaticSelectPath? parentPrefix + "." + name : name;
	}

	protected String uniqIdPath(int lvl, String[] key) {
		StringBuilder buffer = new StringBuilder();

		// Level 1 maps to "items.", level 2 to "json.items." when there are three key fields or to
		// the first key segment plus ".items.", and level 3 to "json.items.". Any other level,
		// including 0 or a negative value from repeated lvl--, yields just "@context.key".
		if (lvl == 1) {
			buffer.append("items.");
		} else if (lvl == 2) {
			if (keyFields.length == 3) {
				buffer.append("json.items.");
			} else {	
				buffer.append(key[0]).append(".items.");
			}			
		} else if (lvl == 3) {
			buffer.append("json.items.");
		}
		
		buffer.append("@context.key");

		return buffer.toString();
	}

	/**
	 * Each overload fills in defaults and delegates to the next: finderColumn false, then
	 * finderValue false with no constraints, then no parentCol.
	 */
	protected void addAttribute(String name, boolean primaryKey, String type, String jsonKey, String path, String desc, boolean filterable, String operatorValues, boolean foreignKey, String exporterfk, boolean mirror, boolean cudColumn) {
		addAttribute(name, primaryKey, type, jsonKey, path, desc, filterable, operatorValues, foreignKey, exporterfk, mirror, false, cudColumn);
	}

	protected void addAttribute(String name, boolean primaryKey, String type, String jsonKey, String path, String desc, boolean filterable, String operatorValues, boolean foreignKey, String exporterfk, boolean mirror, boolean finderColumn, boolean cudColumn) {
		addAttribute(name, primaryKey, type, jsonKey, path, desc, filterable, operatorValues, foreignKey, exporterfk, mirror, finderColumn, false, null, cudColumn);
	}
	
	protected void addAttribute(String name, boolean primaryKey, String type, String jsonKey, String path, String desc, boolean filterable, String operatorValues, boolean foreignKey, String exporterfk, boolean mirror, boolean finderColumn, boolean finderValue, String constraints, boolean cudColumn) {
		addAttribute(name, primaryKey, type, jsonKey, path, desc, filterable, operatorValues, foreignKey, exporterfk, mirror, finderColumn, finderValue, constraints, cudColumn, null);
	}
	
	protected void addAttribute(String name, boolean primaryKey, String type, String jsonKey, String path, String desc, boolean filterable, String operatorValues, boolean foreignKey, String exporterfk, boolean mirror, boolean finderColumn, boolean finderValue, String constraints, boolean cudColumn, String parentCol) {
		
		Attribute.Builder attr = new Attribute.Builder();
		attr.setCatalog(session.getCatalog());
		attr.setSchema(table.getSchema());
		attr.setTable(table.getName());
		// Only writable (cud) columns record their own name under the cud key; every other column,
		// and every column of a view, is read-only.
		if (cudColumn)
			attr.setProperty(ConnectorConstants.cudColumnNameKey, name);
		String columnName = name;
		// With a parentCol and either an aggregate table or a non-empty operationCache, the first
		// letter keeps its case; otherwise it is uppercased, so "itemCount" becomes "ItemCount".
		if(!StringUtils.isEmpty(parentCol) && (!StringUtils.isEmpty(table.getProperty(ConnectorConstants.aggregateKey)) || ConnectorConstants.operationCache.size() != 0 )) {
			columnName = columnName.substring(0, 1);
		} else {
			columnName = StringUtils.toUpperCase(columnName.substring(0, 1));
		}
		
		columnName += name.substring(1);
		
		attr.setReadOnly(isView || !cudColumn);
		
		this.columnNames.add(columnName);
		if (useSimpleNames) {
			columnName = StringUtils.toSimpleName(columnName);
		}
		attr.setName(columnName);
		// The uniqueKeys list is matched against the raw name, not the capitalised column name,
		// and can only promote a column to a key, never demote one.
		if (!primaryKey && uniqueKeys.containsKey(StringUtils.toLowerCase(table.getName()))) {
			if (StringUtils.containsElement((String[]) uniqueKeys.get(StringUtils.toLowerCase(table.getName())), name, true)) {
				attr.setKey(true);
			} else {
				attr.setKey(primaryKey);
			}
		} else {
			attr.setKey(primaryKey);
		}

		// An empty description defaults to the name with its first letter uppercased.
		if (StringUtils.equalsIgnoreCase(desc, "")) {
			desc = StringUtils.toUpperCase(name.substring(0, 1)) + name.substring(1);
		}
		
		attr.setDescription(desc);
		attr.setType(type);
		attr.setJsonKey(jsonKey);
		
		if (!StringUtils.containsElement(nonQueryableTables, table.getName(), true)) {
			if (filterable || finderColumn || finderValue) {
				attr.setProperty(ConnectorConstants.filterableKey, "true");
			}
		}
		
		String finderName = StringUtils.toLowerCase(name);
		// Operators are set when values are given or the name is a pending finder. The Finder
		// column, mirror columns and non-filterable finder columns get only "=".
		if (!StringUtils.isEmpty(operatorValues) || finderMap.containsKey(finderName)) {
			if (!StringUtils.equalsIgnoreCase(name, "Finder") && !mirror && (!finderColumn || filterable)) {
				attr.setProperty(ConnectorConstants.supportedOperatorsKey, operatorValues);
			} else {
				attr.setProperty(ConnectorConstants.supportedOperatorsKey, "=");
			}
		}
		
		attr.setProperty(ConnectorConstants.addAsQueryParamKey, "" + finderValue);
		attr.setProperty(ConnectorConstants.queryableKey, StringUtils.valueOf(filterable));
		attr.setProperty(ConnectorConstants.isForeignKeyKey, "" + foreignKey);
		if (foreignKey) {
			attr.setProperty(ConnectorConstants.exporterParentKey, exporterfk);
		}
		attr.setProperty("other:mirror", "" + mirror);
		if(!StringUtils.isEmpty(path)) {
			attr.setProperty(ConnectorConstants.filterNameKey, path);
		}
		
		attr.setProperty(ConnectorConstants.finderColumnKey, "" + finderColumn);
		attr.setProperty(ConnectorConstants.excludeSelectKey, StringUtils.valueOf(mirror));

		if(!StringUtils.isEmpty(constraints)) {
			attr.setProperty(ConnectorConstants.finderNameMapKey, constraints);
		}
		
		if(!StringUtils.isEmpty(parentCol)) {
			attr.setProperty(ConnectorConstants.aggregateKey, parentCol);
		}

		// Occurrences are written as a comma-terminated list of levels, looked up by the raw name;
		// levels [0,1] become "0,1,".
		if (columnIndexes != null) {
			// checking if the current column name exists in the columnIndexes map
			ArrayList<Integer> iterations = columnIndexes.get(name);
			if(!(iterations == null) && iterations.size() != 0) {				
				StringBuilder occArray = new StringBuilder(); {
					
					for(Integer occ : iterations) {
						occArray.append(occ).append(",");
					}
					
					attr.setProperty(ConnectorConstants.occurrencesKey, occArray.toString());
				}
			}
		}
		
		// Ordering on the time-check column is allowed only for tables without a parent.
		if(StringUtils.equalsIgnoreCase(timeCheckColumn, name)) {
			attr.setProperty("other:isTimeCheckColumn", "true");
			if(!hasParent)
				attr.setProperty("other:canOrderTimeCheckColumn", "true");
		}
		
		attributes.add(attr.build());
	}

	/**
	 * Excluded tables get no operators, and filter-only tables get a fixed set without IS_NOT.
	 * Date and datetime columns drop IN, and all other types get the full set.
	 */
	private String operatorsFor(String type){
		if (StringUtils.containsElement(excludedTables, table.getName(), true)) {
			return "";
		}
		
		if (StringUtils.containsElement(filterOnlyTables, table.getName(), true)) {
			return "=,!=,<,>,<=,>=,Like,IS,IN";			
		}

		if (StringUtils.equalsIgnoreCase(type, "datetime") || StringUtils.equalsIgnoreCase(type, "date")) {
			return "=,!=,<,>,<=,>=,Like,IS,IS_NOT";
		}		
		return "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN";
	}
		
	private String attributeType(ResultRow row, int x, String prefix) throws LoadException {
		String type = row.get(prefix + "attributes." + x + ".type");
	
		String format = row.get(prefix + "attributes." + x + ".format");
		
		// A format wins over the type: BigInt gives long, BigDecimal gives decimal, and any other
		// format keeps the raw type. "number" becomes double only when no format is present.
		if (!StringUtils.isEmpty(format)) {
			if (StringUtils.equalsIgnoreCase(format, "BigInt")) {
				type = "long"; 
			} else if (StringUtils.equalsIgnoreCase(format, "BigDecimal")) {
				type = "decimal";
			}
		} else if (StringUtils.equalsIgnoreCase(type, "number")) {
			type =  "double";
		}

		return type;
	}
}
