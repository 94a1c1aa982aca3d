// Stand-in for the agent's mark on a class whose methods it weaves.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
