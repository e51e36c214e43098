/*
 * Reads the rows of one table from a REST service, one page per call, and passes each row on after
 * filtering and remapping it. process reads the table metadata, the page cursor and the saved
 * context state, builds the request URL, and runs a RequestExecutor whose writer gets this object
 * as handler. addColumns then takes the row in pageData, queues cursors for further pages,
 * rebuilds child-table rows into a fixed column layout, drops rows that fail the criteria and
 * commits the rest. A cursor is either a plain offset or last key value for top-level paging, or a
 * '|'-separated cursor that reopens one nested child collection at a given depth. Offsets per
 * child URL and the column layout are kept in the context between calls and cleared when a call
 * arrives with no cursor.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * process must run first for each page: it sets the fields that addColumns reads for every row of
 * that page.
 */
public class ViewRowsLoader implements Initializer, ActionHandler {

    /**
     * Attributes requested for this table
     */
    private AttributeList attributes;
    /**
     * The statement being run; its limit sets rowLimit and its criteria are checked again for each
     * row in addColumns.
     */
    private SqlStatement dataQuery;
    /**
     * Helper for building URLs for REST API operations
     */
    private SearchSpecBuilder urlBuilder;
    /**
     * Control properties for this table
     */
    private TableMetadata viewProps;
    /**
     * Taken from the rows@next page parameter: empty on a statement's first call, an offset or key
     * value for top-level pages, or a '|'-separated child page cursor.
     */
    private String nextCursor;
    /**
     * Rows per request, from the pagesize property, with ConnectorConstants.maxRows as the
     * default.
     */
    private int pageSize;
    /**
     * Offset of the current top-level page; stays 0 until a cursor is parsed, and startOffset +
     * pageSize becomes the next numeric cursor.
     */
    private int startOffset;
    /**
     * applyOffset clears this on a first call, so process sets up paging without sending a
     * request.
     */
    private boolean autoFetch = true;
    /**
     * Row cap sent as the limit filter; kept only for a parent table whose criteria go to the
     * server, and reset to 0 in every other case.
     */
    private int rowLimit;
    private PageProvider pageProvider;
    /**
     * True for serial pagination or for any child table; such reads set limit and offset (or key)
     * filters directly instead of going through applyOffset.
     */
    private boolean forceFetch;

    /**
     * Set for the table named finders, which requires a viewname filter.
     */
    private boolean isFinders;
    /**
     * Internal name of a child table's key field; a child row whose value here is empty is
     * dropped. Stays empty when keys come from the context.
     */
    private String keyName = "";
    /**
     * Attribute name matching keyName, used to read the key field's filter name and operators.
     */
    private String keyField = "";

    /**
     * The values in the map represent column indices
     */
    private HashMap rowMap = null;

    /**
     * Cell mappings handed to TableUtils when the result columns are mapped
     */
    private Hashtable cellMappings = new Hashtable();

    /**
     * Boolean that toggles to true only when we're processing a child table
     * page
     */
    private boolean inPagedMode = false;

    /**
     * Makes addColumns set the numeric next-page cursor at most once per call.
     */
    private boolean nextPageRequested = false;

    /**
     * The name of the relative path within the response document in which items
     * are canonically found for the table in question
     */
    private String relPath;

    /**
     * Indicates whether this is a child table (false for a parent table)
     */
    private boolean isChildTable = false;

    /**
     * Foreign key values carried in the cursor of a child table page
     */
    private HashMap<String, String> extraParams;

    /**
     * Highest offset already queued for each child collection URL. It is shared across calls
     * through the context entry urlOffsetMapping, so a child page is not queued twice.
     */
    private Hashtable<String, Integer> urlOffsets = new Hashtable<String, Integer>();
    /**
     * Expand value from the cursor of the child page being read; it is reused when that
     * collection's next page is queued.
     */
    private String expandValue;
    /**
     * The child level of the requested page, taken from the page cursor
     */
    private int pageChildLevel = -1;

    /**
     * Number of child levels, copied from childPath.length by buildCellMappings and read by
     * getCountKey.
     */
    private int childDepth = 0;
    /**
     * Maps an internal name to a column position in rows rebuilt by mapChildColumns. It is shared
     * through the context entry keyIndex, so later child pages lay out their columns the same way
     * as the first page.
     */
    HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();
    /**
     * True once keyIndex holds the column layout; for a keyed child table this requires keyName to
     * be present.
     */
    private boolean keyIndexBuilt = false;
    /**
     * Segments of the child API name split on dots, outermost first, one per nesting level.
     */
    private String[] childPath;
    private boolean keysFromContext = false;
    protected ContextHolder context;
    /**
     * Set whenever urlOffsets gains or raises an entry, so that process writes the map back to the
     * context.
     */
    protected boolean urlOffsetsChanged;
    /**
     * True when the table names an ordered pagination column and the query has no ordering of its
     * own; the next cursor is then the last key value read, not an offset.
     */
    private boolean useKeyOffset = false;
    /**
     * Value of the ordered pagination column in the last row handled; process turns it into the
     * next page cursor.
     */
    private String lastKeyValue = null;
    /**
     * From the _savecontextkeys flag: the context key values of the matching row are saved, and a
     * second matching row raises an error.
     */
    private boolean saveContextKeys = false;
    private ArrayList<String> contextKeys = null;

    /**
     * When set, process uses the first field accepted by isLinkedField as the default order.
     */
    protected boolean sortByKey = false;

    /**
     * Builds and sends one page request. Metadata, cursor and context state are read first because
     * URL building, key lookup and cell mappings all depend on them. After the request finishes,
     * the row map filled in by addColumns is renamed through TableUtils.renameColumns.
     */
    @Override
    public void process(RequestContext context, QueryDefinition queryDefs, ParameterSource parameters) throws LoadException {
        PageData pageData = parameters.getPageData();
        TableMetadata filterProps;
        String filterName;
        this.context = TableUtils.getContext(pageData);
        String actualTableName = queryDefs.getStatement().getTableName();
        boolean useCustomData = context.getBoolean("includeCustomObjects", false);
        boolean useCustomChild = context.getBoolean("includeCustomChildObjects", false);
        pageProvider = (PageProvider) pageData.getAttribute("PageProvider");
        isFinders = StringUtils.equalsIgnoreCase(actualTableName, "finders");
        // The statement's schema is used when set; otherwise the context schema is used.
        String restObject = StringUtils.ifEmpty(queryDefs.getStatement().getTable().getSchema(), context.getSchema());
        viewProps = TableUtils.getTable(context, context.getCatalog(), restObject, actualTableName, true, true);
        attributes = TableUtils.getColumns(context, context.getCatalog(), restObject, actualTableName);
        nextCursor = pageData.getParameter("rows@next");
        pageSize = StringUtils.parseInt(context.getProperty("pagesize"), ConnectorConstants.maxRows);
        // A table counts as a child table when its metadata names a parent table.
        this.isChildTable = !StringUtils.isEmpty(viewProps.getProperty(ConnectorConstants.parentTableKey));
        if (StringUtils.isEmpty(nextCursor)) {
            // A statement's first page starts its own child page offsets and key indexes.
            TableUtils.removeValue(this.context, "urlOffsetMapping");
            TableUtils.removeValue(this.context, "keyIndex");
        }
        // Restores the per-URL offsets saved by earlier pages of the same statement, so child
        // pages that are already queued are not queued again.
        if (TableUtils.getValue(this.context, "urlOffsetMapping") != null) {
            urlOffsets = (Hashtable) TableUtils.getValue(this.context, "urlOffsetMapping");
        }
        forceFetch = StringUtils.toBoolean(viewProps.getProperty(ConnectorConstants.useSerialPaginationKey), false) || isChildTable;
        relPath = viewProps.getProperty(ConnectorConstants.relativeXPathKey);
        // Example: a child API name a.b gives ["a", "b"], one entry per nesting level.
        childPath = StringUtils.split(viewProps.getProperty(ConnectorConstants.childApiNameKey), ".");
        urlBuilder = ConnectorConstants.createOperation(queryDefs.getStatement(), attributes, viewProps, queryDefs.getStatementType());
        // Only the first linked field is used as the default order; the break stops the search
        // there.
        if (sortByKey)
            for (Attribute attribute : attributes.getAll()) {
                if (isLinkedField(attribute)) {
                    urlBuilder.setDefaultOrder(attribute.getName());
                    break;
                }
            }
        // Child tables look up their key field and nest the relative path
        // under the items of their parents.
        if (isChildTable) {
            if (StringUtils.toBoolean(viewProps.getProperty(ConnectorConstants.contextKeysKey), false)) {
                this.keysFromContext = true;
            } else {
                findFirstKeyField();
            }
            relPath = wrapWithItemsPath(relPath);
        }

        // Context key attributes are found by an internal name ending in @context.key and are kept
        // in attribute order.
        if (keysFromContext) {
            this.contextKeys = new ArrayList<String>();
            for (Attribute attr : attributes.getAll()) {
                String internalName = attr.getProperty("other:internalname");
                if (StringUtils.endsWith(internalName, "@context.key", true)) {
                    this.contextKeys.add(internalName);
                }
            }
        }
        Object response = null;
        dataQuery = queryDefs.getStatement();
        // A '|' in the cursor means a child page queued by addColumns. The layout saved in the
        // context is reused, so columns land where the first page put them.
        if (StringUtils.contains(nextCursor, "|", false)) {
            ((PagedProvider) pageProvider).setPaged(true);
            if (TableUtils.getValue(this.context, "keyIndex") != null) {
                keyIndex = (HashMap) TableUtils.getValue(this.context, "keyIndex");
            }
            // The saved layout counts as built only if it already holds keyName; otherwise
            // addColumns builds it.
            keyIndexBuilt = keyIndex.containsKey(keyName);
            loadKeyedPage(context, pageData, relPath, nextCursor);
        } else {
            if (isChildTable) {
                ((PagedProvider) pageProvider).setPaged(true);
            }
            try {
                // A statement without a limit gives 0, which means no cap.
                rowLimit = (dataQuery.getLimit() == null) ? 0 : dataQuery.getLimit().getLiteral().asInt(
                        0);
            } catch (Exception e) {
                throw ExceptionUtils.wrap(e, ErrorCategory.DATA_SOURCE);
            }
            this.saveContextKeys = context.getBoolean("_savecontextkeys", false);
            urlBuilder.prepare();
            // With a condition left to the host, or a child table's (whose q filters the parents), the rows are read page by page
            // and the start gives the first that hold.
            if (rowLimit > 0 && urlBuilder.isCriteriaSent() && !isChildTable) {
                urlBuilder.putFilter("limit", rowLimit + "");
                urlBuilder.updateUrl();
            } else {
                rowLimit = 0;
            }
            // Key paging is used only when no ordering was requested, because the cursor relies on
            // rows coming back in the order of that column.
            if (!StringUtils.isEmpty(viewProps.getProperty(ConnectorConstants.orderedPaginationKey)) && !urlBuilder.hasOrdering()) {
                this.useKeyOffset = true;
            }
            // finders reads the rows of another table named by the viewname filter. The filter and
            // relPath are rewritten to that table's parent name if it has one, and otherwise to
            // its actual table name.
            if (isFinders) {
                Hashtable filters = urlBuilder.getFilters();
                if (!filters.containsKey("viewname")) {
                    // Without a viewname filter the finders view cannot be read.
                    throw ErrorFactory.create(393220,
                            "Column ViewName is required for Finders view.", new Object[0]);
                }
                FilterEntry viewName = (FilterEntry) filters.get("viewname");
                filterProps = TableUtils.getTable(context, context
                        .getCatalog(), restObject, viewName.getValue(),
                        true, true);
                filterName = StringUtils.ifEmpty(filterProps
                                .getProperty(ConnectorConstants.parentTableKey),
                        "");
                if (!StringUtils.isEmpty(filterName)) {
                    relPath = StringUtils.format(relPath,
                            new String[]{filterName});
                    urlBuilder.putFilter("viewname",
                            filterName);
                } else {
                    relPath = StringUtils
                            .format(relPath, new String[]{
                                    filterProps
                                            .getProperty(ConnectorConstants.actualTableNameKey)});
                    urlBuilder
                            .putFilter(
                                    "viewname",
                                    filterProps
                                            .getProperty(ConnectorConstants.actualTableNameKey));
                }
                urlBuilder.updateUrl();
            }
            // For a child table keyed by one field, asks the server only for parents whose key
            // field is not null, provided the field is queryable and supports IS NOT. An existing
            // q gets the condition appended with and, unless the where text already names the
            // field or the filter name contains the last child segment.
            if (isChildTable && !keysFromContext && !urlBuilder.isParentFiltered()) {
                Hashtable filters = urlBuilder.getFilters();
                filterName = attributes
                        .get(keyField).getProperty(ConnectorConstants.filterNameKey);
                StringBuilder clauses = urlBuilder.getWhereBuilder();
                if (StringUtils.toBoolean(attributes.get(keyField).getProperty(
                        ConnectorConstants.queryableKey), false)
                        && TableFactory.supports(attributes.get(keyField).getProperty(
                        "other:supportedoperators"), Operator.IS_NOT)) {
                    if (filters.containsKey("q")) {
                        if (!StringUtils.contains(clauses.toString(), filterName,
                                true)
                                && !StringUtils.contains(filterName,
                                childPath[childPath.length - 1],
                                true)) {
                            clauses.append(" and ").append(filterName)
                                    .append(" is not null");
                            urlBuilder.setWhereBuilder(clauses);
                        }
                    } else {
                        urlBuilder.putFilter("q",
                                filterName + " is not null");
                    }
                }
            }
            // A plain read that nothing else shapes uses the provider's offset paging through
            // applyOffset.
            if (rowLimit == 0 && !urlBuilder.hasPaging()
                    && !urlBuilder.isCountOnly()
                    && !urlBuilder.isParentFiltered() && !isFinders
                    && !forceFetch) {
                applyOffset();
            }
            // && binds tighter than ||, so this means parent-filtered, or forceFetch without
            // paging. Example: pageSize 500, no limit and cursor 1000 give the filters limit 500
            // and offset 1000.
            if (urlBuilder.isParentFiltered() || forceFetch
                    && !urlBuilder.hasPaging()) {
                ((PagedProvider) pageProvider).setPaged(true);
                urlBuilder
                        .putFilter("limit", rowLimit > 0 ? rowLimit + ""
                                : pageSize + "");
                if (!useKeyOffset) {
                    if (!StringUtils.isEmpty(nextCursor)) {
                        startOffset = StringUtils.parseInt(nextCursor, -1);
                    }
                    urlBuilder.putFilter("offset", startOffset + "");
                } else {
                    // On later key-paged pages the existing where text is wrapped in parentheses
                    // and joined with and. Then the order field, the BIGGER operator's SQL and the
                    // cursor are appended, so only rows after the last key read come back.
                    if (!StringUtils.isEmpty(nextCursor)) {
                        String orderField = attributes.get(
                                viewProps
                                        .getProperty(ConnectorConstants.orderedPaginationKey))
                                .getProperty(ConnectorConstants.filterNameKey);
                        StringBuilder queryBuilder = urlBuilder
                                .getWhereBuilder();
                        if (queryBuilder.length() > 0) {
                            queryBuilder.insert(0, "(");
                            queryBuilder.append(")");
                            queryBuilder.append(" and ");
                        }
                        queryBuilder.append(orderField)
                                .append(Operator.BIGGER
                                        .sql)
                                .append(nextCursor);
                    }
                }
                urlBuilder.updateUrl();
            }
            HttpConnection connection;

            // Custom objects get a connection created with false as the last flag: any table when
            // includeCustomChildObjects is set, or a table ending in _c when includeCustomObjects
            // is set. All other tables get true. In both cases '+' in the URL becomes %20.
            if (useCustomChild
                    || (useCustomData && StringUtils.endsWith(actualTableName, "_c",
                    false))) {
                connection = ConnectorConstants.createConnection(context, StringUtils.replace(urlBuilder
                        .getUrl(), "+", "%20"), false);
            } else {
                connection = ConnectorConstants.createConnection(context, StringUtils.replace(urlBuilder
                        .getUrl(), "+", "%20"), true);
            }
            // A count-only read maps /json/totalResults from the document root, so no item path is
            // used.
            if (urlBuilder.isCountOnly()) {
                relPath = "";
            }
            // buildCellMappings is evaluated here, before execute, so childDepth is set before any
            // row reaches addColumns.
            RequestExecutor job = new RequestExecutor(connection,
                    ConnectorConstants.createWriterWithParams(pageData, this, relPath,
                            false, buildCellMappings()));
            job.setErrorHandler(new ErrorResponseHandler(actualTableName));
            if (autoFetch) {
                job.execute();
            }
        }

        // The key cursor is set only after every row of the page has gone through addColumns, so
        // it holds the last key value.
        if (useKeyOffset && !StringUtils.isEmpty(lastKeyValue)) {
            pageProvider.setNextPage(lastKeyValue);
        }
        // Offsets queued during this call are saved for the next call of the same statement.
        if (urlOffsetsChanged)
            TableUtils.putValue(this.context, "urlOffsetMapping", urlOffsets);
        // For child tables, each items.x column also gets the capitalised last segment as a name
        // for the same position, when that attribute exists and is selected. Example:
        // items.dept.name also maps StringUtils.capitalize("name").
        if (rowMap != null) {
            TableUtils.renameColumns(this.rowMap, this.attributes, "other:internalname", false);
            if (isChildTable) {
                for (String key : StringUtils.keysOf(this.rowMap)) {
                    if (StringUtils.contains(key, "items.", false)) {
                        String[] pieces = StringUtils.split(key, ".");
                        String properKey = pieces[pieces.length - 1];
                        if (attributes.hasAttribute(properKey)
                                && attributes.isSelected(properKey)) {
                            rowMap.put(StringUtils.capitalize(properKey), rowMap.get(key));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepends to prefix one json/items/<segment>/items/; path per child segment, each ending in
     * ';'. Example: childPath [a, b] and prefix x give json/items/b/items/;json/items/a/items/;x.
     */
    private String wrapWithItemsPath(String prefix) {
        String base = "json/";
        String prefixPath = base + "items/";
        // With three levels, the path through the second and third levels goes first. Each later
        // per-segment path is added only if it is not already in prefix.
        if (childPath.length == 3) {
            prefixPath += childPath[1] + "/items/" + childPath[2]
                    + "/items/;";
            prefix = prefixPath + prefix;
        }
        for (String segment : childPath) {
            prefixPath = base + "items/" + segment + "/items/;";
            if (!StringUtils.contains(prefix, prefixPath, false)) {
                prefix = prefixPath + prefix;
            }
        }
        return prefix;
    }

    /**
     * Reads one queued child page. Its cursor has the fields URL|level|expand=value|key,value|...
     * as built in addColumns. inPagedMode stays true while the request runs, so addColumns
     * rebuilds the rows into the keyIndex layout.
     */
    private void loadKeyedPage(RequestContext context, PageData pageData, String relPath, String requestedPage)
            throws LoadException {
        inPagedMode = true;
        // String.split drops the trailing empty field left by paramsToString's final '|'.
        String[] fields = requestedPage.split("\\|");
        extraParams = parseExtraParams(fields);
        pageChildLevel = StringUtils.parseInt(fields[1], 0);
        String[] paramSegments = StringUtils.split(fields[2], "=");
        // Example: expand=b.c gives b.c, and expand= gives an empty value.
        expandValue = paramSegments.length == 2 && !StringUtils.isEmpty(paramSegments[1]) ? paramSegments[1]
                : "";
        urlBuilder.setBaseUrl(fields[0]);
        HttpConnection connection = ConnectorConstants.createConnection(context, StringUtils.replace(urlBuilder.getUrl(), "+", "%20"), false);
        RequestExecutor job = new RequestExecutor(connection, ConnectorConstants.createWriterWithParams(pageData, this,
                relPath, false, buildCellMappings()));
        job.setErrorHandler(new ErrorResponseHandler(this.viewProps
                .getName()));
        job.execute();
        // Later requests made by this object are read as ordinary rows again.
        inPagedMode = false;
    }

    /**
     * Turns the fields from index 3 onward into key/value pairs, with the text null read back as a
     * null value. Example: k1,v1 and k2,null give {k1=v1, k2=null}.
     */
    private HashMap<String, String> parseExtraParams(String[] fields) {
        HashMap params = new HashMap();
        for (int i = 3; i < fields.length; i++) {
            String[] keyValue = StringUtils.split(fields[i], ",");
            params.put(keyValue[0], StringUtils.equalsIgnoreCase(keyValue[1], "null") ? null
                    : keyValue[1]);
        }
        return params;
    }

    /**
     * Clears every filter on the shared urlBuilder first, so only offset, limit and (escaped)
     * expand go onto the child collection URL given as baseUrl.
     */
    private String buildPageUrl(int offset, String expand, String baseUrl) throws LoadException {
        urlBuilder.getFilters().clear();
        urlBuilder.putFilter("offset", StringUtils.valueOf(offset));
        urlBuilder.putFilter("limit", StringUtils.valueOf(pageSize));
        if (!StringUtils.isEmpty(expand)) {
            urlBuilder.putFilter("expand", StringUtils
                    .escapeUrl(expand));
        }
        return SearchSpecBuilder.buildParams(urlBuilder.getFilters(),
                new String[]{baseUrl}, false, false, true, false, true);
    }

    /**
     * The first mandatory attribute that is not a foreign key becomes the key. If there is none,
     * keysFromContext is set instead.
     */
    private void findFirstKeyField() throws LoadException {
        for (Attribute attr : attributes.getAll()) {
            // The first mandatory attribute that is not a foreign key is taken as the key field
            if (attr.isMandatory()
                    && !StringUtils.toBoolean(attr
                    .getProperty(ConnectorConstants.isForeignKeyKey), false)) {
                keyName = attr.getProperty("other:internalname");
                keyField = attr.getName();
                return;
            }
        }
        keysFromContext = true;
    }

    /**
     * On a first call, the page size and offset go to the provider and a next page is set with no
     * request sent. On a later call the cursor is parsed into offset and limit filters.
     */
    private void applyOffset() throws LoadException {
        if (StringUtils.isEmpty(nextCursor)) {
            ((PagedProvider) pageProvider).setPageSize(pageSize);
            ((PagedProvider) pageProvider).setOffset(startOffset);
            pageProvider.setNextPage("foo");
            autoFetch = false;
        } else {
            // parseCursor returns the offset and writes the page size into fields[0], which
            // becomes the limit.
            int[] fields = new int[1];
            startOffset = PagedProvider
                    .parseCursor(nextCursor, fields);
            urlBuilder.putFilter("offset", StringUtils.valueOf(startOffset));
            urlBuilder.putFilter("limit", StringUtils.valueOf(fields[0]));
            urlBuilder.updateUrl();
        }
    }

    /**
     * Case-insensitive lookup from an internal name to an attribute name; returns null when
     * nothing matches.
     */
    private String findFieldName(String attrName) {
        for (Attribute attr : attributes.getAll()) {
            if (StringUtils.equalsIgnoreCase(attr.getProperty("other:internalname"),
                    attrName)) {
                return attr.getName();
            }
        }
        return null;
    }

    /**
     * Handles the row in pageData. It queues cursors for further pages, rebuilds child rows into
     * the keyIndex layout, fixes rowMap on the first row, drops rows that fail the key or criteria
     * checks, and commits the rest. The early returns skip commitRow, so their rows are not passed
     * on.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void addColumns(PageData pageData) throws LoadException {
        ResultRow result = pageData.getRow();
        // The layout must exist before mapChildColumns places values by position; it is saved to
        // the context only if none is stored yet.
        if (!keyIndexBuilt && inPagedMode) {
            indexAllAttributes();
            if (TableUtils.getValue(context, "keyIndex") == null) {
                TableUtils.putValue(context, "keyIndex", keyIndex);
            }
            keyIndexBuilt = true;
        }
        boolean isEmpty = true;
        ResultRow result2 = RowFactory.createRow();
        result2.setDetached(true);
        if (inPagedMode) {
            // A child page filled to pageSize queues the next page of the same collection.
            // Example: offset 0 and pageSize 500 give offset 500 for that href.
            if (StringUtils.parseInt(result.get("rowcount"), -1) >= pageSize) {
                String url = result.get("href");
                int offset = StringUtils.parseInt(result.get("offset"), 0)
                        + pageSize;
                if (!StringUtils.isEmpty(url)
                        && (!urlOffsets.containsKey(url) || offset > urlOffsets
                        .get(url))) {
                    urlOffsets.put(url, offset);
                    pageProvider.setNextPage(buildPageUrl(offset, expandValue,
                                    url)
                                    + "|"
                                    + pageChildLevel
                                    + "|expand="
                                    + expandValue
                                    + "|" + paramsToString(extraParams));
                    urlOffsetsChanged = true;
                }
            }
            // Foreign keys carried in the cursor are written over the rebuilt row next, at their
            // keyIndex positions.
            mapChildColumns(result, result2);
            isEmpty = isEmptyRow(result2.getValues());
            if (extraParams != null) {
                Enumeration currentKeys = StringUtils
                        .keys(extraParams);
                while (currentKeys.hasMoreElements()) {
                    String key = (String) currentKeys.nextElement();
                    if (!StringUtils.isEmpty(extraParams.get(key))) {
                        Integer index = keyIndex.get(key);
                        result2.getValues().set(index, extraParams.get(key));
                        result2.getColumnMap().put(
                                findFieldName(key), index);
                    }
                }
            }
        }
        // A full top-level page with hasMore set gives the numeric cursor startOffset + pageSize,
        // for example 0 + 500 = "500".
        if (!inPagedMode
                && !nextPageRequested
                && StringUtils.parseInt(result.get("rowcount"), 0) == pageSize
                && StringUtils.toBoolean(result.get("hasMore"), false)
                && !useKeyOffset) {
            nextPageRequested = true;
            pageProvider.setNextPage(StringUtils
                    .valueOf(startOffset + pageSize));
        }
        // For each nesting level whose child collection holds at least pageSize items, queues a
        // child page cursor for that collection.
        if (childPath != null) {
            for (int i = 0; i < childPath.length; i++) {
                if (StringUtils.parseInt(result.get("childCount" + i), -1) >= pageSize) {
                    String url = null;
                    int relCount = result.getValueCount("childHref" + i);
                    // With several links, the href whose rel is self is taken.
                    if (relCount > 1) {
                        for (int j = 0; j < relCount; j++) {
                            if (StringUtils.equalsIgnoreCase(result.getValue("childRel" + i, j),
                                    "self")) {
                                url = result.getValue("childHref" + i, j);
                                break;
                            }
                        }
                    } else {
                        url = result.get("childHref" + i);
                    }
                    // Example: childPath [a, b, c] gives expand b.c for i=0, c for i=1, and
                    // nothing for i=2.
                    String childPathExpand = "";
                    StringBuilder expand = new StringBuilder();
                    // Parents' child nodes will be expanded
                    for (int j = i; j < childPath.length - 1; j++) {
                        expand.append("." + childPath[j + 1]);
                    }
                    if (!StringUtils.isEmpty(expand.toString())) {
                        childPathExpand = expand.substring(1);
                    }
                    int currentDepth = i + 1;
                    int offset = StringUtils.parseInt(result
                            .get("childOffset" + i), 0)
                            + pageSize;
                    if (!StringUtils.isEmpty(url)
                            && (!urlOffsets.containsKey(url) || (urlOffsets
                            .containsKey(url) && urlOffsets
                            .get(url) != offset))) {

                        // Foreign keys are read in attribute order: the first depth of them (twice
                        // that when other:uniqueids is set) take the row's values, and the rest
                        // are null. These become the key pairs at the end of the cursor.
                        HashMap<String, String> keysInContext = new HashMap<String, String>();
                        int fksCounter = 1;
                        int maxForeignKeys = currentDepth;
                        if (!StringUtils.isEmpty(this.viewProps.getProperty("other:uniqueids"))) {
                            maxForeignKeys = currentDepth * 2;
                        }
                        for (Attribute attr : this.attributes.getAll()) {
                            if (StringUtils.toBoolean(attr.getProperty("other:isforeignkey"), false)) {
                                if (fksCounter <= maxForeignKeys) {
                                    keysInContext.put(attr.getProperty("other:internalname"), result
                                            .get(attr.getProperty("other:internalname")));
                                } else {
                                    keysInContext.put(attr.getProperty("other:internalname"), null);
                                }
                                fksCounter++;
                            }
                        }
                        // Only a new URL or a larger offset is queued, and the offset is recorded
                        // so repeated parents do not queue the same page.
                        if (!urlOffsets.containsKey(url)
                                || offset > urlOffsets.get(url)) {
                            urlOffsets.put(url, offset);
                            pageProvider
                                    .setNextPage(buildPageUrl(offset,
                                            childPathExpand, url)
                                            + "|"
                                            + currentDepth
                                            + "|expand="
                                            + childPathExpand
                                            + "|" + paramsToString(keysInContext));
                            urlOffsetsChanged = true;
                        }
                    }
                }
            }
        }
        // On the first row the column map is copied and mapped once, then reused for every later
        // row of this call.
        if (rowMap == null) {
            rowMap = new HashMap(result.getColumnMap());
            TableUtils.mapColumns(rowMap, attributes, dataQuery,
                    cellMappings);
            // The result's own positions come first; indexAllAttributes then gives every other
            // attribute a higher index.
            if (!keyIndexBuilt) {
                // keyIndex must map attributes internalnames with indexes in
                // the result.
                Enumeration enumeration = StringUtils
                        .keys(rowMap);
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    keyIndex.put(key, (Integer) rowMap.get(key));
                }
                // The later pages of a child table set the parent keys, and check the conditions on every column.
                indexAllAttributes();
                keyIndexBuilt = keyIndex.containsKey(keyName);
                if (keyIndexBuilt && TableUtils.getValue(context, "keyIndex") == null) {
                    TableUtils.putValue(context, "keyIndex", keyIndex);
                }
            }
        }
        // A layout still missing its key is taken from the first row that carries keyName.
        if (!keyIndexBuilt && result.getColumnMap().containsKey(keyName)) {
            HashMap map = result.getColumnMap();
            for (Attribute attr : attributes.getAll()) {
                String internalName = attr.getProperty("other:internalname");
                if (map.containsKey(internalName)) {
                    keyIndex.put(internalName, (Integer) map.get(internalName));
                }
            }
            keyIndexBuilt = true;
            if (TableUtils.getValue(context, "keyIndex") == null) {
                TableUtils.putValue(context, "keyIndex", keyIndex);
            }
        }
        // A row reporting count 0 and no further pages carries no data.
        if (StringUtils.parseInt(result.get("rowcount"), -1) == 0
                && !StringUtils.toBoolean(result.get("hasMore"), false)) {
            return;
        }
        if (isFinders && !StringUtils.isEmpty(result.get("format"))) {
            result.setValue("type", result.get("format"));
        }
        // The last value seen becomes the next key cursor in process.
        if (useKeyOffset) {
            this.lastKeyValue = result.get(attributes.get(viewProps.getProperty(ConnectorConstants.orderedPaginationKey))
                    .getProperty("other:internalname"));
        }

        // In a child page, a row is dropped if the layout is not built, if its key value is empty,
        // or (for context keys) if the count at this level is 0.
        if (inPagedMode) {
            if (!keyIndexBuilt) {
                return;
            }
            if (!keysFromContext
                    && StringUtils.isEmpty(result2.getValues().get(
                    keyIndex.get(keyName)))) {
                return;
            }
            if (keysFromContext
                    && StringUtils.equalsIgnoreCase(result.get(getCountKey()), "0")) {
                return;
            }
        } else if (isChildTable) {
            // For the first read of a child table, a row without a key, or one whose innermost
            // child count is 0 or missing, is dropped.
            if (!keysFromContext && StringUtils.isEmpty(result.get(keyName))) {
                return;
            }
            if (keysFromContext
                    && (StringUtils
                    .equalsIgnoreCase(
                            result.get("childCount" + (childPath.length - 1)),
                            "0") || (StringUtils.isEmpty(result.get("childCount"
                            + (childPath.length - 1)))))) {
                // Such a row still remaps rowMap onto the context keys through restoreChildRows,
                // though it is not committed.
                if (contextKeys != null && contextKeys.size() > 0) {
                    restoreChildRows(result);
                }
                return;
            }
        }
        // A later child page's row is checked as mapped, with its parent keys, by the columns' names.
        CriteriaEvaluator criteria = new CriteriaEvaluator(dataQuery.getCriteria(), attributes, inPagedMode);
        // The host checks the conditions the server was not sent, and those of a child table, whose q filters the parents.
        if ((isChildTable || !urlBuilder.isCriteriaSent()) && !urlBuilder.isCountOnly() && !criteria.matches(inPagedMode ? result2 : result)) {
            return;
        }
        // Cell mappings are applied to the values before rowMap becomes the row's column map.
        TableUtils.mapCells(rowMap, result.getValues(), cellMappings);
        result.setColumnMap(rowMap);
        // isEmpty can only turn false in paged mode, so only a rebuilt child row with some value
        // replaces the row's map and values.
        if (!isEmpty) {
            // The row keeps the columns this page maps, as on the first page.
            ArrayList<String> mapped = new ArrayList<String>();
            // rowMap holds internal names, and findFieldName turns them back into the attribute
            // names used by result2.
            for (String key : StringUtils.keysOf(rowMap)) {
                mapped.add(findFieldName(key));
            }
            result2.getColumnMap().keySet().retainAll(mapped);
            // A COUNT(*) row maps no attribute: it stays as on the first page.
            if (!result2.getColumnMap().isEmpty()) {
                result.setColumnMap(result2.getColumnMap());
                result.setValues(result2.getValues());
            }
        }
        // Mirror columns are filled after the final values are in place.
        criteria.fillMirrors(result);
        // Only one row may match when context keys are saved; a second match finds the saved entry
        // and fails.
        if (saveContextKeys) {
            if (TableUtils.getValue(this.context, "savedcontextkeys") != null) {
                throw ErrorFactory
                        .create(393220,
                                "Could not identify a unique record in the supplied attachment table. Please supply valid key values which can uniquely identify the record you want to download the attachment of.",
                                new Object[0]);
            }
            StringBuilder sb = new StringBuilder();
            // Keys with more dots come first, and each value is followed by ';'. Example: values x
            // and y give x;y;.
            ArrayList<String> contextTest = StringUtils.toList(result.getValues("*@context.key"));
            StringUtils.sort(contextTest, new DotCountComparator());
            for (int i = 0; i < contextTest.size(); i++) {
                sb.append(result.get(contextTest.get(i)) + ';');
            }
            TableUtils.putValue(this.context, "savedcontextkeys", sb.toString());
        }
        pageData.commitRow();
    }

    private void restoreChildRows(ResultRow row) throws LoadException {
        ArrayList<String> keyCandidates = StringUtils.toList(row.getValues("*@context.key"));
        String[] sortedKeys = sortKeysByPresence(row, keyCandidates);
        HashMap<String, Integer> keysInContext = new HashMap<String, Integer>();
        for (int i = 0; i < sortedKeys.length; i++) {
            keysInContext.put(contextKeys.get(i), (Integer) rowMap.get(sortedKeys[i]));
            rowMap.remove(sortedKeys[i]);
        }
        Enumeration<String> enumeration = StringUtils.keys(keysInContext);
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            rowMap.put(key, keysInContext.get(key));
        }

    }

    private String[] sortKeysByPresence(ResultRow row, ArrayList<String> keyCandidates) throws LoadException {
        StringUtils.sort(keyCandidates, new DotCountComparator());
        ArrayList<String> keysInContext = new ArrayList<String>();
        ArrayList<String> keysNotInContext = new ArrayList<String>();
        for (String key : keyCandidates) {
            if (!StringUtils.isEmpty(row.get(key))) {
                keysInContext.add(key);
            } else {
                keysNotInContext.add(key);
            }
        }
        keysInContext.addAll(keysNotInContext);
        return StringUtils.toArray(keysInContext);
    }

    /**
     * Writes each pair as key,value| with a null value written as null, which parseExtraParams
     * reads back. The pair order follows the map's enumeration.
     */
    private String paramsToString(HashMap<String, String> extraParams) {
        StringBuilder result = new StringBuilder();
        Enumeration<String> keys = StringUtils.keys(extraParams);
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            result.append(key + "," + extraParams.get(key) + "|");
        }

        return result.toString();
    }

    /**
     * Chooses the count column for the depth of the child page being read. Example: three levels
     * with pageChildLevel 3 give count, level 2 gives <last>.count, and level 1 gives
     * items.<last>.count. Any other depth gives null.
     */
    private String getCountKey() {
        int depth = childDepth - pageChildLevel + 1;
        String countKey = null;
        switch (depth) {
            case 1:
                countKey = "count";
                break;
            case 2:
                countKey = childPath[childPath.length - 1] + ".count";
                break;
            case 3:
                countKey = "items." + childPath[childPath.length - 1] + ".count";
                break;
            default:
                break;
        }
        return countKey;
    }

    /** Gives each attribute that keyIndex does not hold yet the next index. */
    private void indexAllAttributes() {
        // Example: keyIndex {a=0, b=3} with attributes a, b, c, d adds c=4 and d=5. An empty
        // keyIndex starts at 1, because maxKeyIndex never returns less than 0.
        int index = maxKeyIndex();
        for (Attribute attr : attributes.getAll()) {
            String internalName = attr.getProperty("other:internalname");
            if (!keyIndex.containsKey(internalName)) {
                keyIndex.put(internalName, ++index);
            }
        }
    }

    /**
     * True when every value is null, including an empty vector.
     */
    private boolean isEmptyRow(Vector row) {
        boolean isEmpty = true;
        for (Object grid : row) {
            if (grid != null) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Returns the largest index in keyIndex, or 0 when the map is empty.
     */
    private int maxKeyIndex() {
        int maxVal = 0;
        Enumeration enumeration = StringUtils
                .keys(keyIndex);
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            int value = keyIndex.get(key);
            if (value > maxVal) {
                maxVal = value;
            }
        }
        return maxVal;
    }

    /**
     * Maps document paths to the column names that addColumns reads: rowcount, hasMore, offset and
     * href at the top, and childHasMore<i>, childHref<i>, childOffset<i>, childCount<i> and
     * childRel<i> for each child level. A count-only read maps only totalResults.
     */
    private Hashtable buildCellMappings() {
        Hashtable result = new Hashtable();
        if (urlBuilder.isCountOnly()) {
            String destination = StringUtils
                    .isEmpty(urlBuilder.getCountField()) ? "count"
                    : urlBuilder
                    .getCountField();
            result.put("/json/totalResults", destination);
        } else {
            if (isChildTable) {
                StringBuilder currentRelPath = new StringBuilder();
                childDepth = childPath.length;
                // Levels are mapped only for up to three child segments. Example: [a, b] gives
                // /json/items/a for level 0 and /json/items/a/items/b for level 1.
                if (childPath.length <= 3) {
                    currentRelPath.append("/json/items/");
                    for (int i = 0; i < childPath.length; i++) {
                        currentRelPath.append(childPath[i]);
                        result.put(
                                currentRelPath + "/hasMore", "childHasMore"
                                + i);
                        result.put(
                                currentRelPath + "/links/href", "childHref"
                                + i);
                        result.put(currentRelPath + "/offset", "childOffset"
                                + i);
                        result.put(currentRelPath + "/count", "childCount"
                                + i);
                        result.put(currentRelPath + "/links/rel", "childRel"
                                + i);
                        currentRelPath.append("/items/");
                    }
                    // With three levels, each aggregate column is mapped below the innermost items
                    // path under its own name.
                    if (childPath.length == 3) {
                        String properRels = StringUtils.ifEmpty(
                                viewProps
                                        .getProperty(ConnectorConstants.aggregateColumnsKey),
                                "");
                        String[] colsRel2 = StringUtils.split(properRels, ",");
                        for (String col : colsRel2) {
                            result.put(currentRelPath + col + "/items/", col);
                        }
                    }
                }
            }
            result.put("/json/count", "rowcount");
            result.put("/json/hasMore", "hasMore");
            result.put("/json/offset", "offset");
            result.put("/json/links/href", "href");
        }
        return result;

    }

    /**
     * Copies the values of the source row into a vector laid out by keyIndex and maps attribute
     * names to those positions. Positions with no value stay null.
     */
    private void mapChildColumns(ResultRow sourceRow, ResultRow targetRow) throws LoadException {
        Vector sourceValues = sourceRow.getValues();
        Vector mappedValues = new Vector();
        // Starts at -1 so that an empty keyIndex gives an empty vector.
        int maxKeyIndex = -1;
        Enumeration keys = StringUtils.keys(keyIndex);
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int currentKeyIndex = keyIndex.get(key);
            if (currentKeyIndex > maxKeyIndex) {
                maxKeyIndex = currentKeyIndex;
            }
        }
        mappedValues.setSize(maxKeyIndex + 1);
        HashMap cellMap = sourceRow.getColumnMap();
        String[] relPaths = viewProps.getProperty("other:childapiname").split("\\.");
        for (Attribute attr : attributes.getAll()) {
            // Skips foreign keys that the cursor supplies a value for; addColumns writes those in
            // afterwards.
            if (!StringUtils.toBoolean(attr.getProperty("other:isforeignkey"), false) || (StringUtils.toBoolean(attr.getProperty("other:isforeignkey"), false) && StringUtils.isEmpty(extraParams.get(attr.getProperty("other:internalname"))))) {
                String value = null;
                String internalName = attr.getProperty("other:internalname");
                String occurrences = attr.getProperty(ConnectorConstants.occurrencesKey);
                // An attribute that occurs at several levels is read under a path built from how
                // many of its occurrences are at or below the current page's level.
                if (!StringUtils.isEmpty(occurrences)) {
                    ArrayList<Integer> instanceIds = parseIntList(occurrences);
                    String key = buildChildKey(relPaths, countAtLeastPageChildLevel(instanceIds), internalName);
                    if (cellMap.containsKey(key)) {
                        Integer index = (Integer) cellMap.get(key);
                        value = (String) sourceValues.get(index);
                    }
                } else {
                    if (cellMap.containsKey(internalName)) {
                        Integer index = (Integer) cellMap.get(internalName);
                        value = (String) sourceValues.get(index);
                    }
                }
                // Attributes missing from keyIndex are not placed.
                if (keyIndex.containsKey(internalName)) {
                    Integer pivotIndex = keyIndex.get(internalName);
                    mappedValues.setElementAt(value, pivotIndex);
                    targetRow.getColumnMap().put(attr.getName(), pivotIndex);
                }
            }
        }
        targetRow.setValues(mappedValues);
    }

    /**
     * Builds the column name for the last segment of internalName. Example: name with relPaths [p,
     * q, r] gives items.name for 1, q.items.name for 2, and items.q.items.name for 3; any other
     * value leaves name bare. Cases 2 and 3 need at least two segments.
     */
    private String buildChildKey(String[] relPaths, int offset, String internalName) {
        String[] splitted = StringUtils.split(internalName, ".");
        String key = splitted[splitted.length - 1];
        switch (offset) {
            case 1:
                key = "items." + key;
                break;
            case 2:
                key = relPaths[relPaths.length - 2] + ".items." + key;
                break;
            case 3:
                key = "items." + relPaths[relPaths.length - 2] + ".items." + key;
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Example: occurrences 1,2,3 with pageChildLevel 2 give 2.
     */
    private int countAtLeastPageChildLevel(ArrayList<Integer> instanceIds) {
        int sum = 0;
        for (int value : instanceIds) {
            if (value >= pageChildLevel) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Empty entries are skipped, and the default 0 is passed to parseInt for each one.
     */
    private ArrayList<Integer> parseIntList(String occurrences) throws LoadException {
        ArrayList<Integer> values = new ArrayList<Integer>();
        String[] stringValues = StringUtils.split(occurrences, ",");
        for (String value : stringValues) {
            if (!StringUtils.isEmpty(value)) {
                values.add(StringUtils.parseInt(value, 0));
            }
        }

        return values;
    }

    /**
     * For a parent table any mandatory attribute qualifies. For a child table it must be a foreign
     * key whose exporter parent equals the table's parent.
     */
    private boolean isLinkedField(Attribute attribute) throws LoadException {
        if (!this.isChildTable) {
            return attribute.isMandatory();
        }

        return StringUtils.toBoolean(attribute.getProperty("other:isforeignkey"), false) && StringUtils.equalsIgnoreCase(attribute.getProperty(ConnectorConstants.exporterParentKey),
                viewProps.getProperty(ConnectorConstants.parentTableKey));
    }

    /**
     * Orders strings by number of dots, most first, so deeper context keys come before shallower
     * ones.
     */
    static class DotCountComparator implements Comparator {
        private DotCountComparator() {}

        public int compareDotCount(String s1, String s2) {
            int count1 = 0;
            int count2 = 0;
            for (int i = 0; i < s1.length(); i++) {
                if (s1.charAt(i) == '.') {
                    count1++;
                }
            }
            for (int i = 0; i < s2.length(); i++) {
                if (s2.charAt(i) == '.') {
                    count2++;
                }
            }
            // Example: a.b.c against a.b gives 1 - 2 = -1, so a.b.c sorts first.
            return count2 - count1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDotCount((String) o1, (String) o2);
        }
    }

}
