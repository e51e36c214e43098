/*
 * Holds the session a request belongs to; the reference never changes.
 */
package LorroBex;

class BaseRequest {
    final Session session;

    BaseRequest(Session session) {
        this.session = session;
    }
}
