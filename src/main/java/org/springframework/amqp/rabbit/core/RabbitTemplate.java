/*
 * Wraps RabbitTemplate's send and receive calls so that, when a local trace context exists and the
 * trace_rabbitmq_enabled setting is true (its default), each call adds a MessageStep to the
 * context's profile. A send records the exchange and routing key, then copies multi-trace values
 * from the context into the message headers before the wrapped send runs. A receive runs the
 * wrapped call first and passes any returned message to _recv_tx, which records the queue and
 * copies those same headers back into the context. Tracing errors are logged rather than thrown.
 */
package org.springframework.amqp.rabbit.core;

import java.util.Map;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.lang.Nullable;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

@Weaving
public abstract class RabbitTemplate {

	/**
	 * Tracing runs before the delegated send so the headers set here are already on the message
	 * when it goes out, and the whole block sits inside the try so a tracing failure cannot stop
	 * the send.
	 */
	public void send(String exchange, String routingKey, Message message, @Nullable CorrelationData correlationData) throws AmqpException {
		try {

			MessageProperties prop = message.getMessageProperties();

			Configure conf = Configure.getInstance();

			TraceContext ctx = TraceContextManager.getLocalContext();

			if (ctx != null && conf.getBoolean("trace_rabbitmq_enabled", true)) {

				// The start time is the context's elapsed time at this point, not a wall-clock
				// time.
				int start_time = ctx.getElapsedTime();

				// The step stores only the hash, and the readable text is registered under that
				// same hash in DataTextAgent.MESSAGE.
				int hash = HashUtil.hash("RabbitMQ.Send");
				DataTextAgent.MESSAGE.add(hash, "RabbitMQ.Send");
				MessageStep step = new MessageStep();
				step.hash = hash;
				step.start_time = start_time;
				StringBuffer sb = new StringBuffer();
				// For example, exchange orders and routing key new give the desc
				// exchange=orders,routing=new, and a null argument appends as null.
				sb.append("exchange=").append(exchange);
				sb.append(",routing=").append(routingKey);
				step.desc = sb.toString();

				ctx.profile.add(step);

				// The poid header is added whenever multi-trace is on, the spec and caller headers
				// each need their own extra flag, and the caller header also needs a nonzero
				// ctx.mtid.
				if (ConfMTrace.mtrace_enabled) {
					prop.setHeader(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled) {
						prop.setHeader(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					}
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						prop.setHeader(ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX());
					}
				}

			}

		} catch (Throwable t) {
			// Any Throwable, Errors included, is only logged, so the delegated send below still
			// runs.
			Logger.println("RABBITMQ",10, t);
		}

		// invoke the original send
		OriginMethod.call();
	}

	protected Message doReceiveNoWait(String queueName) {
		// The wrapped receive runs first so that the step describes the message that was actually
		// returned.
		Message m = (Message) OriginMethod.call();
		_recv_tx(queueName,m);
		return m;
	}

	public Message receive(String queueName, long timeoutMillis) {
		Message m = (Message) OriginMethod.call();
		_recv_tx(queueName,m);
		return m;
	}

	protected void _recv_tx(String queueName, Message m ) {
			// A null message, meaning nothing was received, adds no step and leaves the context
			// unchanged.
			if ( m == null ) {
				return ;
			}

			try {

				Configure conf = Configure.getInstance();

				TraceContext ctx = TraceContextManager.getLocalContext();

				if (ctx != null && conf.getBoolean("trace_rabbitmq_enabled", true)) {

					MessageProperties prop = m.getMessageProperties();

					int start_time = ctx.getElapsedTime();

					int hash = HashUtil.hash("RabbitMQ.Recv");
					DataTextAgent.MESSAGE.add(hash, "RabbitMQ.Recv");
					MessageStep step = new MessageStep();
					step.hash = hash;
					step.start_time = start_time;
					StringBuffer sb = new StringBuffer();
					// Each entry ends with a newline, e.g. queueName=jobs followed by one line for
					// each trace header found.
					sb.append("queueName=").append(queueName).append("\n");

					// copy multi-trace headers from the message into the current context
					Map<String, Object> headers = prop.getHeaders();
					// Each header is checked on its own, so any subset that is present gets listed
					// in desc and copied into the context via toString, whatever type the header
					// value has.
					if (headers != null) {
						Object val = headers.get(ConfMTrace._trace_mtrace_spec_key1);
						if (val != null) {
							sb.append(ConfMTrace._trace_mtrace_spec_key1).append("=")
									.append(val).append("\n");
							ctx.setTransferSPEC_URL1(val.toString());
						}
						val = headers.get(ConfMTrace._trace_mtrace_caller_key);
						if (val != null) {
							sb.append(ConfMTrace._trace_mtrace_caller_key).append("=").append(val).append("\n");
							ctx.setTransferMTID_CALLERTX(val.toString());
						}
						val = headers.get(ConfMTrace._trace_mtrace_poid_key);
						if (val != null) {
							sb.append(ConfMTrace._trace_mtrace_poid_key).append("=")
									.append(val).append("\n");
							// The poid header that send writes on the producing side becomes the
							// caller POID of this context.
							ctx.setCallerPOID(val.toString());
						}
					}

					if (sb.length() == 0) {
						sb.append("no-trace-info");
					}

					step.desc = sb.toString();

					ctx.profile.add(step);
				}

			} catch (Throwable t) {
				// Failures while tracing are logged, and the message is still returned to the
				// caller.
				Logger.println("RABBITMQ",10, t);
			}
	}


}
