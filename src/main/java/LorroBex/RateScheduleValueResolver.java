/*
 * Resolves the RateSchedulesRateScheduleId column of table RateSchedulesRates, matched
 * case-insensitively, to an Ultimate-tier RateScheduleLevel. Every other table and column goes to
 * the base resolver.
 */
package LorroBex;

public class RateScheduleValueResolver extends ResolverBase
{
  @Override
  protected Object resolveValue(ResolverContext ctx, TableRef table, String columnName) throws LoadException
  {
    if (StringUtils.equalsIgnoreCase(table.getName(), "RateSchedulesRates")
        && StringUtils.equalsIgnoreCase(columnName, "RateSchedulesRateScheduleId"))
      return new RateScheduleLevel(RateScheduleLevel.Tier.Ultimate);
    return super.resolveValue(ctx, table, columnName);
  }
}
