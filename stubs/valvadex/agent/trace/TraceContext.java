// Stand-in for the agent's transaction.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.MessageStep;

/**
 * Holds one transaction's steps and caller fields; setTransferMTID_CALLERTX parses the mtid,txid
 * text that transferMTID_CALLERTX builds, throwing when no comma is present.
 */
public class TraceContext {
	private final long start = System.currentTimeMillis();
	public final List<MessageStep> profile = new ArrayList<>();
	public final long txid = System.nanoTime();
	public long mtid;
	public String service;
	public long caller_txid;
	public String caller_poid;
	public String caller_spec_url;

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start);
	}

	public static String transferPOID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public String transferSPEC_URL1() {
		return service;
	}

	public String transferMTID_CALLERTX() {
		return mtid + "," + txid;
	}

	public void setTransferSPEC_URL1(String url) {
		caller_spec_url = url;
	}

	public void setCallerPOID(String poid) {
		caller_poid = poid;
	}

	public void setTransferMTID_CALLERTX(String value) {
		int comma = value.indexOf(',');
		mtid = Long.parseLong(value.substring(0, comma));
		caller_txid = Long.parseLong(value.substring(comma + 1));
	}
}
