package LorroBex;

import java.util.Hashtable;

/** Values kept for the length of one session (one per RequestContext). */
public class ContextHolder extends Hashtable<String, Object> {
}
