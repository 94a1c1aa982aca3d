// Stand-in for the agent's transactions by thread.
package valvadex.agent.trace;

public class TraceContextManager {
	public static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}
}
