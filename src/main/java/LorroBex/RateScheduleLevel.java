package LorroBex;

/** The level at which the rates of a rate schedule are resolved. */
public class RateScheduleLevel {
    /**
     * Ultimate is the only tier.
     */
    public enum Tier {
        Ultimate
    }

    public final Tier tier;

    public RateScheduleLevel(Tier tier) {
        this.tier = tier;
    }
}
