/*
 * Request type that holds only a Session, passed to BaseRequest.
 */
package LorroBex;

public class QueryRequest
extends BaseRequest
{
	public QueryRequest(Session session)
	{
		super(session);
	}
}
