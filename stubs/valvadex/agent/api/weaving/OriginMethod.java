// Stand-in for the agent's weaver: call() runs the original body that the host hands in.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {
	public static Supplier<Object> body;

	public static Object call() {
		return body.get();
	}
}
