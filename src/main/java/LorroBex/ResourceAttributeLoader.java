/*
 * Builds the column attribute list for a table and writes it to the page data, taking one of three
 * paths in initialize. For accountCombinationsLOV it drops the base attributes and discovers
 * columns from live rows: it requests pages of up to 100 rows, and addColumns, while fetchingBatch
 * is set, counts each row and adds any unseen column as a string attribute. A RateSchedulesRates
 * request gets a fixed list, and a table whose resource name is listed keeps only an EffectiveDate
 * finder attribute. The addAttribute override and the before and after hooks adjust single columns
 * for given tables.
 */
package LorroBex;

public class ResourceAttributeLoader extends TableAttributeBuilder
{
  /**
   * Number of rows seen during column discovery; it grows only in addColumns, one per call while
   * fetchingBatch is set.
   */
  private int rowCount = 0;
  private boolean accountCombinationsMode;
  /**
   * Once true, addColumns takes the discovery branch instead of the base behaviour.
   */
  private boolean fetchingBatch = false;
  private boolean rateSchedulesMode;

  /**
   * Resource names whose tables get only an EffectiveDate finder attribute; matched against the
   * part of the actual table name before the first dot.
   */
  private String[] resourceNames = { 
    "purchaseOrders", "approvedSupplierListSourceDocuments", "complianceChecklistTemplates", "complianceChecklists", 
    "contentZones", "draftPurchaseOrders", "draftSupplierNegotiationResponses", "procurementApprovedSupplierListEntries", 
    "publicShoppingListLines", "publicShoppingLists", "purchaseAgreements", "purchaseOrderSchedules", "purchaseRequisitions", 
    "purchasingDocumentHistoryDetails", "requisitionPreferences", "requisitionProcessingRequests", 
    "shoppingCatalogSmartFormDetails", "supplierNegotiationResponses", "supplierNegotiations", "workConfirmations", 
    "buyersLOV", "purchaseOrdersLOV", "supplierNegotiationsLOV", "debitAuthorizations", "expenseCashAdvances", 
    "expenseDelegations", "expenseReports", "expenses", "fedBudgetExecutionControls", "invoices", "jointVentureSLATransactions", 
    "jointVentureTransactions", "payablesTaxReportingEntities", "finBusinessUnitsLOV" };

  @Override
  public void initialize(RequestContext requestContext, QueryDefinition queryDefinition, ParameterSource parameterSource)
    throws LoadException
  {
    // Taken from the page's tablename parameter, ignoring case, and set before super.initialize
    // because the addAttribute override reads it, so any call made during base initialization sees
    // the right value.
    this.rateSchedulesMode = StringUtils.equalsIgnoreCase(parameterSource.getPageData().getParameter("tablename"), "RateSchedulesRates");

    // Inherited lists assigned on every call, before super.initialize, so they are in place while
    // it runs.
    this.filterOnlyTables = new String[] { 
      "ExpenseReportsExpenseAttachments", "ExpensesAttachments", "ExpenseReportsAttachments", 
      "ProjectProgressNotes", "ProjectProgressTaskProgressResourceProgressNotes", "ProjectProgressTaskProgressNotes", 
      "DraftPurchaseOrderslinesattachments", "PurchaseOrdersattachments", "PurchaseOrderslinesattachments", 
      "PurchaseOrderslinesschedulesattachments", "SupplierNegotiationsattachments", "WorkConfirmationsattachments" };

    this.excludedTables = new String[] { 
      "PurchaseAgreementsattachments", "ExpenseReportsExpensePayment", "ExpensesexpenseErrors", "ExpenseReportsExpenseexpenseErrors", 
      "DeliverablesAttachment", "ProjectPlanDetailsTaskDeliverablesAttachments", "ProjectPlanDetailsTaskExpenseResourceAssignments", 
      "ProjectPlanDetailsTaskLaborResourceAssignments", "ProjectPlansTaskDeliverablesAttachments", 
      "ProjectPlansTaskExpenseResourceAssignments", "SupplierNegotiationslinesattachments", 
      "ProjectPlansTaskLaborResourceAssignments", "WorkPlanTemplatesTaskExpenseResourceAssignments", 
      "ProjectProgressAttachments", "CashPoolscashPoolMembers", "JointVenturesattachments", "JointVenturesownershipDefinitions", 
      "JointVenturesownershipDefinitionsattachments", "JointVenturesownershipDefinitionsownershipDefinitionDFF", 
      "JointVenturesownershipDefinitionsownershipPercentages", 
      "JointVenturesownershipDefinitionsownershipPercentagesownershipPercentageDFF", 
      "JointVenturesstakeholdersattachments", "DraftPurchaseOrderslinesschedulesattachments", 
      "DraftPurchaseOrderslinesschedulesDFF", "DraftPurchaseOrderslinesschedulesdistributions", 
      "DraftPurchaseOrderslinesschedulesglobalDFFs", "ShoppingSearchesbrandFilters", 
      "ShoppingSearchesresultItems", "ShoppingSearchesresultPunchoutCatalogs", "SupplierNegotiationResponseslines", 
      "SupplierNegotiationResponseslinesattachments", "SupplierNegotiationResponseslinescostFactors", 
      "SupplierNegotiationResponseslineslineAttributeGroups", 
      "SupplierNegotiationResponseslineslineAttributeGroupslineAttributes", 
      "SupplierNegotiationResponseslinespriceBreaks", "SupplierNegotiationResponseslinespriceTiers", 
      "SupplierNegotiationsnegotiationActivities", "SupplierNegotiationsthreads", 
      "SupplierNegotiationsthreadsmessages", "SupplierNegotiationsthreadsmessagesattachments", 
      "Supplierssitesattachments", "SuppliersbusinessClassificationsattachments", 
      "ExternalPurchasePricesBusinessUnitsrequisitioningBusinessUnits", "AwardsAttachment", 
      "AwardsAwardProjectAwardProjectAttachment", "ProjectTemplatesProjectTeamMembers", 
      "LaborSchedulesCostslaborSchedulesCostDistributions", 
      "LaborSchedulesCostslaborSchedulesCostDistributionscostDistributionErrors", "ProjectPlanDetailsTaskWorkItems", 
      "ProjectProgramsProgramNotes", "ProjectProgramsProgramProjectsProgramProjectNotes", 
      "ShoppingCatalogItemDetailsbuyingOptions", "SupplierNegotiationsthreadsmessagesrecipients", 
      "PurchaseOrderLifeCycleDetailsinvoices", "PurchaseOrderLifeCycleDetailsreceipts", "PurchaseOrderLifeCycleDetailsschedules", 
      "PurchaseOrderLifeCycleDetailsshipments" };

    super.initialize(requestContext, queryDefinition, parameterSource);
    // Computed after super.initialize because it reads this.table, which must be available by
    // then.
    this.accountCombinationsMode = StringUtils.equalsIgnoreCase(this.table.getName(), "accountCombinationsLOV");

    if (this.accountCombinationsMode) {
      PageData pageData = parameterSource.getPageData();
      // RowScanDepth caps how many rows are scanned for column names and defaults to 1000.
      int rowScanDepth = requestContext.getInt("RowScanDepth", 1000);
      int offset = 0;

      // Cleared so that only columns found in the returned rows are written.
      this.attributes.clear();
      // Keep fetching pages of 100 rows while each page came back full and the scan depth is not reached.
      while ((this.rowCount < rowScanDepth) && (this.rowCount % 100 == 0)) {
        // The page limit is capped so the total never exceeds rowScanDepth; with a depth of 250,
        // the limits are 100, 100 and then 50, after which rowCount equals 250 and the loop ends.
        // A page that returns fewer rows than requested leaves rowCount off a multiple of 100 and
        // also ends it.
        int min = Math.min(rowScanDepth - this.rowCount, 100);
        this.fetchingBatch = true;
        ConnectorConstants.executeRequest(
          requestContext, 
          ConnectorConstants.createWriter(pageData, this, "/json/items", false), "accountCombinationsLOV?limit=" + min + "&offset=" + offset, 
          true);

        // The offset moves by a full 100 even after a shorter page, since only the last page can
        // be short.
        offset += 100;
      }

      // Writes the discovered attributes to the page data.
      FieldWriter.writeAttributes(this.attributes, pageData);
    }
    else if (this.rateSchedulesMode) {
      this.attributes.clear();

      // Replaces the base attributes with a fixed list of thirteen rate-schedule columns, all
      // sharing the same operator list.
      addAttribute("RateId", true, "Long", "RateId", "RateId", "Unique identifier of the rate.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("UnitOfMeasureCode", true, "String", "UnitOfMeasureCode", "UnitOfMeasureCode", "Unit of measure code associated with the resource class in the resource class rate schedule line.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("UnitOfMeasureName", true, "String", "UnitOfMeasureName", "UnitOfMeasureName", "Unit of measure associated with the resource class in the resource class rate schedule line.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("Rate", true, "Decimal", "Rate", "Rate", "The rate, assigned to the rate schedule line, that's to be applied to calculate the raw cost and revenue amounts.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("StartDateActive", true, "Date", "StartDateActive", "StartDateActive", "Date from which the rate schedule line is effective.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("EndDateActive", true, "Date", "EndDateActive", "EndDateActive", "Date after which the rate schedule line is no longer effective.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("CreationDate", true, "DateTime", "CreationDate", "CreationDate", "The date when the record was created.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("CreatedBy", true, "String", "CreatedBy", "CreatedBy", "The user who created the record.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("LastUpdateDate", true, "DateTime", "LastUpdateDate", "LastUpdateDate", "The date when the record was last updated.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("LastUpdatedBy", true, "String", "LastUpdatedBy", "LastUpdatedBy", "The user who last updated the record.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("JobId", true, "Long", "JobId", "JobId", "Identifier of the job for which the rate is entered.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("JobCode", true, "String", "JobCode", "JobCode", "Code of the job to which a rate is defined in the rate schedule.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      addAttribute("JobName", true, "String", "JobName", "JobName", "Name of the job to which a rate is defined in the rate schedule.", true, "=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN", false, "", false, false);

      FieldWriter.writeAttributes(this.attributes, parameterSource.getPageData());
    } else {
      // Only the first element of the actual table name split on "." is compared; for example,
      // "purchaseOrders.lines" matches "purchaseOrders".
      String filterValue = this.table.getProperty(ConnectorConstants.actualTableNameKey);
      if ((!StringUtils.isEmpty(filterValue)) && 
        (StringUtils.containsElement(this.resourceNames, StringUtils.split(filterValue, ".")[0], false))) {
        this.attributes.clear();

        // EffectiveDate becomes the only attribute: a date finder that allows just "=".
        addAttribute("EffectiveDate", false, "date", "effectiveDate", "effectiveDate", "This query parameter is used to fetch resources which are effective dated as of the specified start date.", true, "=", false, "", true, false, true, null, false);

        FieldWriter.writeAttributes(this.attributes, parameterSource.getPageData());
      }
    }
  }

  @Override
  public void addColumns(PageData pageData)
    throws LoadException
  {
    if ((this.fetchingBatch) && (this.accountCombinationsMode)) {
      this.rowCount += 1;

      // Skips names already in columnNames, names starting with "@context", and the four control
      // names; each remaining name is added as a non-key string attribute whose description is the
      // name itself.
      for (String columnName : pageData.getRow().getColumnNames())
        if ((!this.columnNames.contains(columnName)) && (
          (!StringUtils.startsWith(columnName, "@context", true)) && ((!StringUtils.containsElement(new String[] { "_op", "operationname", "tablename", "schemaname" }, columnName, false)))))
          addAttribute(columnName, false, "string", columnName, null, columnName, false, "", false, "", false, false, false);
    }
    else {
      super.addColumns(pageData);
    }
  }

  @Override
  protected void addAttribute(String name, boolean primaryKey, String type, String jsonKey, String path, String desc, boolean filterable, String operatorValues, boolean foreignKey, String exporterfk, boolean mirror, boolean finderColumn, boolean finderValue, String constraints, boolean cudColumn, String parentCol)
  {
    // Table and column names are compared ignoring case. CurrencyUnitPrice in
    // RequisitionProductDetails is forced to decimal. In rate-schedule mode,
    // RateSchedulesRateScheduleId becomes a primary key that can't be filtered, allows only "=",
    // and has mirror and finderValue set with finderColumn and cudColumn cleared. Every other
    // column passes through unchanged.
    if ((StringUtils.equalsIgnoreCase(this.table.getName(), "RequisitionProductDetails")) && (StringUtils.equalsIgnoreCase(name, "CurrencyUnitPrice")))
      super.addAttribute(name, primaryKey, "decimal", jsonKey, path, desc, filterable, operatorValues, foreignKey, exporterfk, mirror, finderColumn, finderValue, constraints, cudColumn, parentCol);
    else if ((this.rateSchedulesMode) && (StringUtils.equalsIgnoreCase(name, "RateSchedulesRateScheduleId")))
      super.addAttribute(name, true, type, jsonKey, path, desc, false, "=", foreignKey, exporterfk, true, false, true, constraints, false, parentCol);
    else
      super.addAttribute(name, primaryKey, type, jsonKey, path, desc, filterable, operatorValues, foreignKey, exporterfk, mirror, finderColumn, finderValue, constraints, cudColumn, parentCol);
  }

  @Override
  protected void beforeAttributes()
  {
    // Registers ProjectId as the key column for projectProgress before any attributes are built.
    this.keyColumnsByTable.put("projectProgress", new String[] { "ProjectId" });
  }

  @Override
  protected void afterAttributes()
  {
    // Only for ProjectProgressAttachments: adds a non-key string column read from the
    // "@context.key" JSON key with path projectId.
    if (StringUtils.equalsIgnoreCase(this.table.getName(), "ProjectProgressAttachments"))
      addAttribute("ProjectProgressProjectUniqId", false, "String", "@context.key", "projectId", 
        "An identifier of the project. Use this column's value in insert, update and delete operations, wherever applicable, instead of ProjectId.", false, "", false, 
        "", false, false, false, null, false, null);
  }
}
