/*
 * Tests that RabbitTemplate's send and receive, with the agent's tracing in place, run the
 * original body once per call and record message steps in the thread's TraceContext. A send adds a
 * "RabbitMQ.Send" step and writes the process id, service and caller into the message headers. A
 * receive adds a "RabbitMQ.Recv" step listing the queue and those headers, and copies them into
 * the context. setUp binds the context to the thread and supplies the original body.
 */
package org.springframework.amqp.rabbit.core;

import static org.junit.Assert.*;
import static valvadex.agent.conf.ConfMTrace.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.core.Message;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.HashUtil;

public class RabbitTemplateTest {
	RabbitTemplate t = new RabbitTemplate() {};
	TraceContext ctx = new TraceContext();
	Message m = new Message(new byte[0]);
	/**
	 * The tests read and write this same map, the headers that m carries.
	 */
	Map<String, Object> headers = m.getMessageProperties().getHeaders();
	int calls;

	@Before
	public void setUp() {
		ctx.service = "/orders";
		ctx.mtid = 7;
		TraceContextManager.local.set(ctx);
		// Reads the field m at each call, so setting m to null later makes the next receive get
		// null.
		OriginMethod.body = () -> { calls++; return m; };
	}

	@Test
	public void send() {
		t.send("e", "r", m, null);
		assertEquals(1, calls);
		assertEquals(HashUtil.hash("RabbitMQ.Send"), ctx.profile.get(0).hash);
		assertEquals("exchange=e,routing=r", ctx.profile.get(0).desc);
		assertEquals(TraceContext.transferPOID(), headers.get(_trace_mtrace_poid_key));
		assertEquals("/orders", headers.get(_trace_mtrace_spec_key1));
		// The caller header is mtid and txid joined by a comma.
		assertEquals("7," + ctx.txid, headers.get(_trace_mtrace_caller_key));
	}

	@Test
	public void receive() {
		headers.put(_trace_mtrace_spec_key1, "/in");
		headers.put(_trace_mtrace_caller_key, "9,42");
		headers.put(_trace_mtrace_poid_key, "1@h");
		assertSame(m, t.receive("q", 100));
		assertSame(m, t.doReceiveNoWait("q"));
		// Each of the two receives adds one step, so index 1 is the step from doReceiveNoWait.
		assertEquals(HashUtil.hash("RabbitMQ.Recv"), ctx.profile.get(1).hash);
		assertEquals("queueName=q\n" + _trace_mtrace_spec_key1 + "=/in\n" + _trace_mtrace_caller_key + "=9,42\n"
				+ _trace_mtrace_poid_key + "=1@h\n", ctx.profile.get(1).desc);
		// "9,42" splits at the comma into mtid 9, replacing the 7 from setUp, and caller txid 42.
		assertEquals("9 42 1@h /in", ctx.mtid + " " + ctx.caller_txid + " " + ctx.caller_poid + " " + ctx.caller_spec_url);
		m = null;
		// A null message adds no step.
		assertNull(t.receive("q", 100));
		assertEquals(2, ctx.profile.size());
	}

	@Test
	public void tracesOnlyWhatIsOn() {
		ctx.mtid = 0;
		t.send("e", "r", m, null);
		// With mtid 0, only two of the three trace headers are written.
		assertEquals(2, headers.size());
		headers.clear();
		mtrace_enabled = false;
		t.send("e", "r", m, null);
		// Restored before the assertion, so a failure cannot leave it off.
		mtrace_enabled = true;
		assertTrue(headers.isEmpty());
		System.setProperty("trace_rabbitmq_enabled", "false");
		t.send("e", "r", m, null);
		t.receive("q", 1);
		System.clearProperty("trace_rabbitmq_enabled");
		TraceContextManager.local.remove();
		t.send("e", "r", m, null);
		t.receive("q", 1);
		// All six calls ran the body, but only two steps reached ctx.
		assertEquals(6, calls);
		assertEquals(2, ctx.profile.size());
	}

	@Test
	public void failureStillReturns() {
		// This value has no comma, so it cannot be parsed, yet receive must still return the
		// message.
		headers.put(_trace_mtrace_caller_key, "bad");
		assertSame(m, t.receive("q", 1));
		assertTrue(ctx.profile.isEmpty());
	}
}
