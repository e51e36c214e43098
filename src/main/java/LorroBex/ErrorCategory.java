/*
 * Categories an ErrorInfo records: DATA_SOURCE, HTTP and RSB.
 */
package LorroBex;

public enum ErrorCategory {
    DATA_SOURCE, HTTP, RSB
}
