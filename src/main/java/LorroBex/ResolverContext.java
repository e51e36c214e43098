package LorroBex;

/** The state a value resolver runs in. */
public class ResolverContext {
}
