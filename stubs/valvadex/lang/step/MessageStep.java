// Stand-in for the agent's message step of a transaction.
package valvadex.lang.step;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;
}
