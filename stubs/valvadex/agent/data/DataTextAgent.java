// Stand-in for the agent's texts, kept by their hash.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent();
	public final Map<Integer, String> texts = new ConcurrentHashMap<>();

	public void add(int hash, String text) {
		texts.put(hash, text);
	}
}
