/*
 * Builds table-description rows for a schema from a REST metadata service and commits one row per
 * table into the request's PageData. process first adds tables from matching .rsd files. It then
 * requests the resource catalog while addColumns is in link-collecting mode, recording each
 * resource's self href. After switching modes, it takes each sorted resource key and either writes
 * tables straight from the dotted paths in tableColumns or requests that resource's links and
 * children, whose rows addColumns turns into a top-level table plus queued child tables. Shared
 * scratch state carries discriminator data from processDiscriminators to the table writers and is
 * cleared after use.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class SchemaResourceLoader implements Initializer, ActionHandler
{
  /**
   * Maps a resource key to a comma-separated list of dotted resource paths such as a,a.b. process
   * writes one table per path, and addColumns keeps only self links whose key appears here or is a
   * custom object.
   */
  protected Hashtable tableColumns;
  /**
   * Maps a lower-case table key to a comma-separated list of dotted child paths, used as the
   * expand value of child tables.
   */
  protected Hashtable tableChildren = new Hashtable();
  /**
   * Holds the table names already handed out by writeResourceTable.
   */
  protected HashSet<String> usedNames = new HashSet<String>();

  /**
   * Maps a resource key to its self href. It is filled in phase 1, and its sorted keys drive phase
   * 2.
   */
  private Hashtable selfLinks = new Hashtable();
  /**
   * True while the catalog request runs; addColumns uses it to choose between collecting links and
   * writing tables.
   */
  private boolean collectingLinks = true;
  private PageData sink;
  private RequestContext settings;
  private String schemaName;
  private String resourceName;
  /**
   * When true, table names are converted with toSimpleName after the operation-cache lookup, which
   * still uses the unconverted name.
   */
  private boolean simpleNames = false;
  /**
   * Holds the href of the last canonical row. Its parent becomes the select path of queued child
   * tables.
   */
  private String canonicalHref;
  /**
   * Set while a child table is being written; it adds the parent table, parent xpath and child
   * path values to the row.
   */
  private boolean inChildContext = false;
  private boolean includeCustomObjects = false;
  /**
   * Maps a child table name to href;attributesPath;description. Entries are queued by
   * processDiscriminators, then written and cleared at the end of each addColumns call.
   */
  private Hashtable<String, String> pendingChildren = new Hashtable<String, String>();
  /**
   * Scratch list of discriminator names; each consumer joins it and then clears it.
   */
  private ArrayList<String> discriminatorNames = new ArrayList<String>();
  /**
   * Maps a lower-case child table key to its joined discriminator names, which are written as that
   * child's aggregate columns.
   */
  private Hashtable discriminatorNamesByTable = new Hashtable();
  private StringBuilder childPathBuffer = new StringBuilder();

  // Metadata request config
  protected String metadataMode = "list";
  /**
   * With the defaults, the describe query carries metadataMode list and include all. Setting this
   * to false, or setting includeValue to null, drops that parameter.
   */
  protected boolean includeMetadataMode = true;
  protected String includeValue = "all";

  /**
   * Discovers tables from Oracle ERP Cloud's REST metadata and populates columns.
   * Makes two passes: first collects links (self relationships), then processes entities.
   */
  @Override
  public void process(RequestContext contextSettings, QueryDefinition metadata, ParameterSource parameters) throws LoadException
  {
    this.sink = parameters.getPageData();
    // Only table or column listing requests load anything; any other request leaves the sink
    // untouched.
    boolean shouldLoad = TableUtils.isTableRequest(sink) || TableUtils.isColumnRequest(sink);
    if (!shouldLoad)
      return;

    settings = contextSettings;
    // A schema name that matches no table ends the load before any request is made.
    TableMetadata tableDef = TableUtils.findTable(sink, sink.getParameter("SchemaName"));
    if (tableDef == null)
      return;

    schemaName = tableDef.getName();

    FieldWriter.addTables(FieldWriter.findFiles(settings.getCatalog(), schemaName, "%.rsd", settings, true), sink);

    // Call initialization hooks for schema resources
    onSchemaName(schemaName);
    onBeforeLoad();
    onLoadResources();
    onInit();
    onPrepare();
    onFinish();
    onComplete();
    // usesimplenames and includeCustomObjects are read only after all the hooks have run, so a
    // hook still sees the values left from any earlier process call.
    simpleNames = settings.getBoolean("usesimplenames", false);

    includeCustomObjects = settings.getBoolean("includeCustomObjects", false);
    // STEP 1: Collect links (parent-child relationship metadata)
    JsonRowReader req = ConnectorConstants.createWriter(sink,
        this,
        "/json/Resources/*/",
        false);

    // This loader is passed as the row handler, and collectingLinks is still true, so rows handled
    // by addColumns during this request only fill selfLinks.
    ConnectorConstants.executeRequest(settings, req, buildQueryString(), true);
    // After this, collectingLinks is cleared so that rows of the per-resource requests below are
    // treated as table metadata rather than more self links.
    req.complete();

    // STEP 2: Process discovered tables (with child resources)
    collectingLinks = false;
    boolean includeCustomChildObjects = settings.getBoolean("includeCustomChildObjects", false);
    for (String link : StringUtils.sort(StringUtils.keysOf(selfLinks))) 
    {
      // With both custom flags off, every key takes the first branch. A key ending in _c is
      // requested instead only when includeCustomObjects is on, and includeCustomChildObjects
      // sends every key to the request branch.
      boolean skipChildProcessing = !includeCustomChildObjects && (!StringUtils.endsWith(link, "_c", false) || !includeCustomObjects);
      if (skipChildProcessing) 
      {
        // Handle multiple child resources (comma-separated in tableColumns)
        String[] childResources = StringUtils.split((String) tableColumns.get(link), ",");
        // For a value a,a.b, the first path is written as a top-level table and every later one as
        // a child of its first segment.
        for (int j = 0; j < childResources.length; j++) 
        {
          if (j != 0)
            inChildContext = true;
          writeResourceTable(childResources[j]);
          inChildContext = false;
        }
      } 
      else 
      {
        // resourceName stays set while this request's rows are handled; addColumns and writeTable
        // use it to name tables and build xpaths.
        resourceName = link; 
        // Two xpaths joined by ;, one for the item links and one for the children. The description
        // xpath is mapped to the tabledescription column.
        String resourceUrl = "/json/Resources/" + resourceName + "/item/links/;/json/Resources/" + resourceName + "/children/";
        String metadataXPath = "/json/Resources/" + resourceName + "/annotations/description";
        
        Hashtable xpMaps = new Hashtable();
        xpMaps.put(metadataXPath, "tabledescription");
        
        // Request the resource's links and child resources
        JsonRowReader itemRequest = ConnectorConstants.createWriterWithParams(sink,
            this, 
            resourceUrl, 
            false, 
            xpMaps);
        
        ConnectorConstants.executeRequest(settings, itemRequest, resourceName + "/" + ConnectorConstants.describeKey, true);
        itemRequest.complete();
      }
    }
  }

  /**
   * Empty hooks for subclasses. process runs them in the order onSchemaName, onBeforeLoad,
   * onLoadResources, onInit, onPrepare, onFinish, onComplete.
   */
  public void onSchemaName(String schema) throws LoadException { }
  public void onBeforeLoad() { }
  public void onLoadResources() { }
  protected void onPrepare() { }
  protected void onFinish() { }
  protected void onInit() { }
  protected void onComplete() { }

  /**
   * Processes each metadata record in two phases:
   * Phase 1: Collect "self" links to discover all potential tables
   * Phase 2: Process discriminator types and canonical links to extract table metadata
   */
  @Override
  public void addColumns(PageData pgData) throws LoadException
  {
    ResultRow pageData = pgData.getRow();
    if (collectingLinks) 
    {
      // PHASE 1: Collect link information
      // Store "self" links to discover all available resources and their hierarchical relationships
      String[] hrefColumns = pageData.getValues("links.href");
      for (int i = 0; i < hrefColumns.length; i++) 
      {
        if (StringUtils.equalsIgnoreCase(pageData.getValue("links.name", i), "self")) 
        {
          // The key is the second-to-last /-separated segment of the self href. It is kept only if
          // it is a custom object while custom objects are enabled, or if it is already a key of
          // tableColumns.
          String[] hrefParts = StringUtils.split(pageData.getValue(hrefColumns[i], i), "/");
          String key = hrefParts[hrefParts.length - 2];
          if ((StringUtils.endsWith(key, "_c", false) && includeCustomObjects) || tableColumns.containsKey(key))
            selfLinks.put(key, pageData.getValue(hrefColumns[i], i));
        }
      }
    } 
    else 
    {
      // PHASE 2: Process discovered entities and discriminators
      String[] discColumns = StringUtils.sort(findMatchingColumns(pageData, "discrColumnType")); 
      // A row with any discriminator column takes the discriminator path, even when its rel is
      // canonical.
      if (discColumns.length > 0) 
      {
        // Handle discriminator types
        processDiscriminators(pageData);
      } 
      else if (StringUtils.equalsIgnoreCase(pageData.get("rel"), "canonical")) 
      {
        // Create table definition for top-level canonical entities
        canonicalHref = pageData.get("href");
        // An empty annotation description falls back to the resource name.
        String description = (StringUtils.isEmpty(pageData.get("tabledescription"))
            ? resourceName : pageData.get("tabledescription"));
        writeTable(resourceName, canonicalHref,
            "/json/Resources/" + resourceName, description);
      }
    }
    
    // The sink's row is emptied after every row in both phases, before any queued child tables are
    // written.
    sink.getRow().removeValues("*");
    sink.getRow().setValues(new HashMap());
    for (Enumeration e = pendingChildren.keys(); e.hasMoreElements();) 
    {
      inChildContext = true;
      String childName = (String) e.nextElement();
      // The parts are href, attributes path and description, so the metadata xpath becomes
      // /json/Resources/<resource>/children/<attributes path>.
      String[] xpaths = StringUtils.split(pendingChildren.get(childName), ";");
      writeTable(childName, xpaths[0],
          "/json/Resources/" + resourceName + "/children/" + xpaths[1], xpaths[2]);
    }
    // Resets state so the next row starts outside child context with no queued children. The
    // pending map also steers writeTable's choice of select path.
    inChildContext = false;
    pendingChildren.clear();
  }

  private void processDiscriminators(ResultRow pageData) throws LoadException 
  {
    String[] discColumns = StringUtils.sort(findMatchingColumns(pageData, "discrColumnType"));
    String[] links = StringUtils.sort(pageData.getValues("*.item.links.*.rel"));
    for (String discColumn : discColumns) 
    {
      // For a.b.c.discrColumnType, discTableName is c, the description xpath becomes
      // a.b.c.annotations.description, the attributes path becomes a/b/c/attributes and
      // buildDisplayName gives ac.
      String[] discColumnParts = StringUtils.split(discColumn, ".");
      String discTableName = discColumnParts[discColumnParts.length - 2];
      discColumnParts[discColumnParts.length - 1] = "annotations/description";
      String xpath = StringUtils.replace(joinPath(discColumnParts), "/", ".");
      // An empty resName, which comes from a column of more than six parts, means no child table
      // is queued for that column.
      String resName = buildDisplayName(discColumn, discColumnParts, discColumns);
      String resDescription = StringUtils.isEmpty(pageData.get(xpath))
          ? resourceName + resName : pageData.get(xpath);
      discColumnParts[discColumnParts.length - 1] = "attributes";
      for (String link : links) 
      {
        // The matching link must be canonical and must name the discriminator's table. Its href is
        // read from the sibling column whose last segment is href.
        if (StringUtils.equalsIgnoreCase(pageData.get(link), "canonical")
            && StringUtils.contains(link, discTableName, false)
            && !StringUtils.isEmpty(resName)) 
        {
          pendingChildren.put(resourceName + resName,
              pageData.get( toHrefPath(link)) + ";"
                  + joinPath(discColumnParts) + ";" + resDescription);

          // discriminatorNames is filled only by buildDisplayName for six-part columns. Those
          // names and child paths are attached to the table just queued, and both scratch buffers
          // are then cleared.
          if (discriminatorNames.size() > 0) 
          {
            discriminatorNamesByTable.put(StringUtils.toLowerCase(resourceName + resName), StringUtils.join(discriminatorNames));
            discriminatorNames.clear();
            tableChildren.put(StringUtils.toLowerCase(resourceName + resName), childPathBuffer.toString());
            childPathBuffer.setLength(0);
          }
        }
      }
    }
  }
  
  private void writeTable(String tableName, String catalogItemHref,
      String tableHrefs, String tableDescription) throws LoadException 
  {
    // tableName must be non-empty. Only its first letter is upper-cased, so invoices becomes
    // Invoices with the lower-case key invoices.
    String outputName = StringUtils.toUpperCase(tableName.substring(0, 1))
        + tableName.substring(1);
    String resourceHref = "";
    boolean isView = true;
    String tableKey = StringUtils.toLowerCase(outputName);
    String enableInserts = null, enableUpdates = null, enableDeletes = null;
    // A cached operation entry, keyed by the lower-case name before any simple-name conversion,
    // supplies the write URLs, unique ids, an optional fixed select URL and whether the table is a
    // view.
    if (ConnectorConstants.operationCache.containsKey(tableKey)) 
    {
      ResourceLinkDefinition rs = ConnectorConstants.operationCache.get(tableKey);
      
      enableInserts = StringUtils.ifEmpty(rs.insertUrl, "");
      enableUpdates = StringUtils.ifEmpty(rs.updateUrl, "");
      enableDeletes = StringUtils.ifEmpty(rs.deleteUrl, "");
      sink.setValue(ConnectorConstants.insertKey, enableInserts);
      sink.setValue(ConnectorConstants.updateKey, enableUpdates);
      sink.setValue(ConnectorConstants.deleteKey, enableDeletes);
      sink.setValue(ConnectorConstants.uniqueIdsKey,
          StringUtils.ifEmpty(rs.extraParameters, ""));
      resourceHref = StringUtils.ifEmpty(rs.resourceUrl, "");
      if (!StringUtils.isEmpty(resourceHref)) 
      {
        sink.setValue(ConnectorConstants.selectKey, resourceHref);
        sink.setValue(ConnectorConstants.relativeXPathKey, "/json/items/;/json");
        sink.setValue(ConnectorConstants.USES_CUSTOM_URL, "true");
        sink.setValue(ConnectorConstants.hasStaticSelectPathKey, "true");
      }
      if (rs.specialHandling)
        sink.setValue(ConnectorConstants.SPECIAL_HANDLING, StringUtils.valueOf(rs.specialHandling));
      sink.setValue(ConnectorConstants.EXTENDED_MODE,
          StringUtils.valueOf(rs.extendedMode));
      
      isView = rs.isView;
    }
    // Without a cache entry, the table is a view and none of the three write flags is true. A name
    // ending in _c is marked as non-standard.
    sink.setValue("TableType",
        isView ? "VIEW" : "TABLE");
    sink.setValue("IsInsertable",
        !StringUtils.isEmpty(enableInserts) ? "true" : "false");
    sink.setValue("IsUpdateable",
        !StringUtils.isEmpty(enableUpdates) ? "true" : "false");
    sink.setValue("IsDeletable",
        !StringUtils.isEmpty(enableDeletes) ? "true" : "false");
    sink.setValue("IsStandardTable", StringUtils.valueOf(!StringUtils.endsWith(tableKey, "_c", false)));
    if (simpleNames) 
    {
      outputName = StringUtils.toSimpleName(outputName);
      // From here on, tableKey follows the converted name, so the discriminator and child lookups
      // below use that name.
      tableKey = StringUtils.toLowerCase(outputName);
    }
    sink.setValue("TableName", outputName);
    sink.setValue("BaseCatalogName", settings.getCatalog());
    sink.setValue("BaseSchemaName", schemaName);
	
    if (StringUtils.isEmpty(resourceHref)) 
    {
      // When queued children exist, the select path is the parent of the last canonical href;
      // otherwise it is the parent of this table's own href.
      sink.setValue(
          ConnectorConstants.selectKey,
          pendingChildren.size() > 0 ? parentPath(canonicalHref) : parentPath(catalogItemHref));
      sink.setValue(ConnectorConstants.relativeXPathKey, "/json/items/;" + buildItemsXPath(tableHrefs));
    }
	
    sink.setValue(ConnectorConstants.metadataXPathKey, tableHrefs);
    sink.setValue("Description", tableDescription);
	sink.setValue(ConnectorConstants.actualTableNameKey, tableName);
    
    if (inChildContext) 
    {
      sink.setValue(ConnectorConstants.parentTableKey, resourceName);
      // Stores the whole queued href;attributesPath;description string for this child.
      sink.setValue(ConnectorConstants.childHrefKey, pendingChildren.get(tableName));
      sink.setValue(ConnectorConstants.parentXPathKey,
          "/json/Resources/" + resourceName);
      sink.setValue(ConnectorConstants.childApiNameKey, buildChildPath(tableHrefs));
      if (discriminatorNamesByTable.containsKey(tableKey))
        sink.setValue(ConnectorConstants.aggregateColumnsKey,
            (String) discriminatorNamesByTable.get(tableKey));
      if (tableChildren.containsKey(tableKey))
        sink.setValue(ConnectorConstants.expandKey,
            (String) tableChildren.get(tableKey));
    }
    sink.commitRow();
  }

  private void writeResourceTable(String key) throws LoadException
  {
    String[] hierarchicalColumns = StringUtils.split(key, ".");
    String resourceHrefs = "";
    boolean isView = true;
    String resourcePath = null, rInserts = null, rUpdates = null, rDeletes = null;
    String tableHrefs = buildResourcePath(key);
    // a.b becomes Ab, which uniqueName checks against usedNames. The name it returns is recorded
    // and, lower-cased, serves as the cache key.
    String resTableName = StringUtils.toUpperCase(key.substring(0, 1))
        + StringUtils.replace(key.substring(1), ".", "");
    String uniqueResTableName = StringUtils.uniqueName(usedNames, resTableName, true);
    usedNames.add(uniqueResTableName);
    String resTableKey = StringUtils.toLowerCase(uniqueResTableName);
    if (ConnectorConstants.operationCache.containsKey(resTableKey)) 
    {
      ResourceLinkDefinition rs2 = ConnectorConstants.operationCache.get(resTableKey);
      rInserts = StringUtils.ifEmpty(rs2.insertUrl, "");
      rUpdates = StringUtils.ifEmpty(rs2.updateUrl, "");
      rDeletes = StringUtils.ifEmpty(rs2.deleteUrl, "");
      sink.setValue(ConnectorConstants.insertKey, rInserts);
      sink.setValue(ConnectorConstants.updateKey, rUpdates);
      sink.setValue(ConnectorConstants.deleteKey, rDeletes);
      sink.setValue(ConnectorConstants.uniqueIdsKey, StringUtils.ifEmpty(rs2.extraParameters, ""));
      resourceHrefs = StringUtils.ifEmpty(rs2.resourceUrl, "");
      if (!StringUtils.isEmpty(resourceHrefs)) 
      {
        sink.setValue(ConnectorConstants.selectKey, resourceHrefs);
        sink.setValue(ConnectorConstants.relativeXPathKey, "/json/items/;/json");
        sink.setValue(ConnectorConstants.USES_CUSTOM_URL, "true");
        sink.setValue(ConnectorConstants.hasStaticSelectPathKey, "true");
      } 
      else 
      {
        // Unlike writeTable, a cache entry without a resource URL marks the table as using a
        // derived URL.
        sink.setValue(ConnectorConstants.USES_DERIVED_URL, "true");
      }
      if (rs2.specialHandling)
		sink.setValue(ConnectorConstants.SPECIAL_HANDLING, StringUtils.valueOf(rs2.specialHandling));
      sink.setValue(ConnectorConstants.EXTENDED_MODE, StringUtils.valueOf(rs2.extendedMode));
      isView = rs2.isView;
    }
    sink.setValue("TableType",
        isView ? "VIEW" : "TABLE");
    sink.setValue("IsInsertable",
        !StringUtils.isEmpty(rInserts) ? "true" : "false");
    sink.setValue("IsUpdateable",
        !StringUtils.isEmpty(rUpdates) ? "true" : "false");
    sink.setValue("IsDeletable",
        !StringUtils.isEmpty(rDeletes) ? "true" : "false");
    sink.setValue("IsStandardTable", "true");
    // A name-cache entry for the full key takes precedence; otherwise an entry for the first
    // segment is used with toPrefix of that segment in front. Either match fixes the select path.
    if (ConnectorConstants.nameCache != null) 
    {
      boolean found = false;
      String tablePrefix = StringUtils.toLowerCase(hierarchicalColumns[0]);
      if (ConnectorConstants.nameCache.containsKey(resTableKey)) 
      {
        resourcePath = ConnectorConstants.nameCache.get(resTableKey);
        sink.setValue(ConnectorConstants.CUSTOM_PATH, resourcePath);
        found = true;
      }
      else if (ConnectorConstants.nameCache.containsKey(tablePrefix)) 
      {
        resourcePath = StringUtils.toPrefix(hierarchicalColumns[0])
            + ConnectorConstants.nameCache.get(tablePrefix);
        sink.setValue(ConnectorConstants.CUSTOM_PATH, resourcePath);
        found = true;
      }
      if (found)
        sink.setValue(ConnectorConstants.hasStaticSelectPathKey, "true");
    }
    
    if (simpleNames) 
    {
      uniqueResTableName = StringUtils.toSimpleName(uniqueResTableName);
      resTableKey = StringUtils.toLowerCase(uniqueResTableName);
    }
    sink.setValue("TableName", uniqueResTableName);
    sink.setValue("BaseCatalogName", settings.getCatalog());
    sink.setValue("BaseSchemaName", schemaName);
    if (StringUtils.isEmpty(resourceHrefs)) 
	{
		// Without a resource URL, the select path is just the first segment, which is the
		// top-level resource.
		sink.setValue(ConnectorConstants.selectKey, hierarchicalColumns[0]);
		sink.setValue(ConnectorConstants.relativeXPathKey, "/json/items/;" + buildItemsXPath(tableHrefs));
    }
    sink.setValue(ConnectorConstants.metadataXPathKey, tableHrefs);
	sink.setValue(ConnectorConstants.actualTableNameKey, key);
	// The description reuses the capitalized, dotless name from before the uniqueness check and
	// any simple-name conversion.
	sink.setValue("Description", StringUtils.toUpperCase(key.substring(0, 1)) + StringUtils.replace(key.substring(1), ".", ""));
    
    if (inChildContext) 
    {
      sink.setValue(ConnectorConstants.parentTableKey, hierarchicalColumns[0]);
      sink.setValue(ConnectorConstants.parentXPathKey, "/json/Resources/" + hierarchicalColumns[0]);
      sink.setValue(ConnectorConstants.childApiNameKey, buildChildPath(tableHrefs));
      if (tableChildren.containsKey(resTableKey)) 
      {
        sink.setValue(ConnectorConstants.expandKey, (String) tableChildren.get(resTableKey));
        
        // Refills the scratch list from the stored child paths; the list is then joined into the
        // aggregate columns and cleared.
        collectDiscriminatorNames(resTableKey);
        
        sink.setValue(ConnectorConstants.aggregateColumnsKey, StringUtils.join(discriminatorNames));
        discriminatorNames.clear();
      }
    }
    sink.commitRow();
  }

  // Adds the last segment of each stored child path to the discriminator names
  private void collectDiscriminatorNames(String resTableKey) 
  {
    if (tableChildren.containsKey(resTableKey)) 
    {
      // For a.c.e.g,a.c.e.h the names g and h are added; duplicates are not filtered here.
      String[] linkCols = StringUtils.split((String) tableChildren.get(resTableKey), ",");
      for (String linkCol : linkCols) 
      {
        String[] linkColParts = StringUtils.split(linkCol, ".");
        discriminatorNames.add(linkColParts[linkColParts.length - 1]);
      }
    }
  }

  // Turns "a.b.c" into "/json/Resources/a/children/b/children/c/"
  private String buildResourcePath(String key) 
  {
    String[] hierarchicalColumns = StringUtils.split(key, ".");
    StringBuilder hrefPath = new StringBuilder();
    hrefPath.append("/json/Resources/");
    for (int j = 0; j < hierarchicalColumns.length; j++) 
    {
      if (j != 0)
        hrefPath.append("/children/");
      hrefPath.append(hierarchicalColumns[j]);
    }
    hrefPath.append("/");
    return hrefPath.toString();
  }

  // Builds one items xpath per "children" level, separated by ';'
  private String buildItemsXPath(String value)
  {
    StringBuilder resultPath = new StringBuilder();
    String[] parts = StringUtils.split(value, "/");
    for (int i = 0; i < parts.length; i++)
    {
      // For /json/Resources/a/children/b/children/c/ this yields
      // /json/items/b/items/;/json/items/b/items/c/items/, one path per level. With no children
      // segment the result is empty. Every children segment must be followed by a name.
      if ( StringUtils.equalsIgnoreCase(parts[i], "children"))
	  {
        resultPath.append("/json/items/");
        for (int n = 0; n <= i; n++)
        {
          if (StringUtils.equalsIgnoreCase(parts[n], "children"))
          {
            resultPath.append(parts[n + 1]);
            resultPath.append("/items/");
          }
        }
        resultPath.append(";");
      }
    }
    if (resultPath.length() > 0)
      resultPath.setLength(resultPath.length() - 1);
    return resultPath.toString();
  }
  
  // Drops the last path segment
  private String parentPath(String hrefs) 
  {
    String[] parts = StringUtils.split(hrefs, "/");
    StringBuilder path = new StringBuilder();
    for (int k = 0; k < parts.length - 1; k++) 
	{
      path.append(parts[k]);
      if (k != parts.length - 2)
        path.append("/");
    }
    return path.toString();
  }

  // Replaces the last dotted segment with "href"
  private String toHrefPath(String relColumn) 
  {
    // x.item.links.0.rel becomes x.item.links.0.href, which is the href column next to a rel
    // column.
    String[] parts = StringUtils.split(relColumn, ".");
    parts[parts.length - 1] = "href";
    StringBuilder path = new StringBuilder();
    for (int k = 0; k < parts.length; k++) 
    {
      path.append(parts[k]);
      if (k != parts.length - 1)
        path.append(".");
    }
    return path.toString();
  }
  
  private String[] findMatchingColumns(ResultRow pageData, String pattern) 
  {
    // Returns every column name that contains pattern, in row order; callers sort the result.
    String[] columns = pageData.getColumnNames();
    ArrayList partialColumns = new ArrayList();
    for (int m = 0; m < columns.length; m++)
      if (StringUtils.contains(columns[m], pattern, false))
        partialColumns.add(columns[m]);
    return StringUtils.toArray((List<String>) partialColumns);
  }

  private String joinPath(String[] path)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < path.length; i++)
    {
      if (i != 0)
        result.append("/");
      result.append(path[i]);
    }
    return result.toString();
  }

  private String buildDisplayName(String line, String[] nameParts, String[] lines) 
  {
    StringBuilder sb = new StringBuilder();
    boolean isTablePart;

    // Keeps the even-indexed parts, so a.b.c.d.e.f gives ace.
    for (int i = 0; i < nameParts.length; i++) 
    {
      isTablePart = (i % 2 == 0);
      if (isTablePart) 
        sb.append(nameParts[i]);
    }

    // Only six-part columns gather nested discriminator paths. Longer columns return an empty name
    // and so queue no table.
    if (nameParts.length == 6)
      collectDiscriminatorPaths(line, lines);

    return nameParts.length > 6 ? "" : sb.toString();
  }

  private void collectDiscriminatorPaths(String discrCol, String[] lines)
  {
    // The column name minus discrColumnType serves as a prefix. For a.b.c.d.e.discrColumnType and
    // a line a.b.c.d.e.f.g.discrColumnType, a.c.e.g is appended to childPathBuffer and g is added
    // to discriminatorNames.
    String inputStr = StringUtils.replace(discrCol, "discrColumnType", "");
    String[] discColumnParts;

    for (String l : lines)
    {
      if (StringUtils.contains(l, inputStr, true))
      {
        discColumnParts = StringUtils.split(l, ".");
        if (discColumnParts.length == 8)
        {
          if (childPathBuffer.length() > 0)
            childPathBuffer.append(",");
          for (int j = 0; j < discColumnParts.length; j++)
          {
            boolean isTablePart = (j % 2 == 0);
            if (isTablePart)
              childPathBuffer.append(discColumnParts[j]).append(".");
          }
          if (!discriminatorNames.contains(discColumnParts[6]))
            discriminatorNames.add(discColumnParts[6]);
          // Drops the trailing dot left by the loop.
          childPathBuffer.setLength(childPathBuffer.length() - 1);
        }
      }
    }
  }

  // Joins the names that follow each "children" segment with '.'
  private String buildChildPath(String value) 
  {
    // Needs at least one children segment followed by a name; with none, setLength(-1) throws.
    String[] parts = StringUtils.split(value, "/");
    StringBuilder resultPath = new StringBuilder();
    for (int i = 0; i < parts.length; i++) 
	{
      if (StringUtils.equalsIgnoreCase(parts[i], "children")) 
	  {
        resultPath.append(parts[i + 1]);
        resultPath.append(".");
      }
    }
    resultPath.setLength(resultPath.length() - 1);
    return resultPath.toString();
  }

  private String buildQueryString()
  {
	ArrayList restRequestParameterList = new ArrayList();
	if (includeMetadataMode) {
		restRequestParameterList.add(new QueryParam("metadataMode", metadataMode));
	}
	if (includeValue != null) {
		restRequestParameterList.add(new QueryParam("include", includeValue));
	}
	// The query string is appended to describeKey, the same key that the per-resource requests
	// use.
	return ConnectorConstants.describeKey + TableUtils.toQueryString(restRequestParameterList);
  }
}
