package LorroBex;

/** A finder column being collected from a describe: its name, type and name=attribute constraints. */
public class FinderEntry {
    public String name;
    public String type;
    public StringBuilder constraints = new StringBuilder();

    /**
     * Appended as given; the caller adds any separator between constraints.
     */
    public void addConstraint(String constraint) {
        constraints.append(constraint);
    }
}
