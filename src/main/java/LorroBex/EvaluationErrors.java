package LorroBex;

/** Errors of evaluating script values; the code names the evaluation step (such as rsb:evaluation). */
public class EvaluationErrors {

    public static LoadException create(String code, String message, Object[] args) {
        // The code argument is not passed on. The error is category RSB with code 0.
        return ErrorFactory.create(ErrorCategory.RSB, message, args);
    }
}
