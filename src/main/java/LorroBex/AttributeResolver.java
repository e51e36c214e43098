package LorroBex;

/** Turns the values of a script attribute into the one value it stands for. */
public interface AttributeResolver {
    /**
     * Reduces values to one value; failures come out as LoadException.
     */
    String resolve(String[] values, String[] filter) throws LoadException;
}
