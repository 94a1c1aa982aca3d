// Stand-in for the agent's multi-trace settings.
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Each flag reads a system property through Configure, defaulting to true.
 */
public class ConfMTrace {
	public static boolean mtrace_enabled = Configure.getInstance().getBoolean("mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = Configure.getInstance().getBoolean("stat_mtrace_enabled", true);
	public static boolean mtid_mtrace_enabled = Configure.getInstance().getBoolean("mtid_mtrace_enabled", true);
	public static String _trace_mtrace_poid_key = "valvadex_poid";
	public static String _trace_mtrace_spec_key1 = "valvadex_spec";
	public static String _trace_mtrace_caller_key = "valvadex_caller";
}
