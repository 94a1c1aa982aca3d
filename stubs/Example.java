// Plays the agent and an application: a producer and a consumer over an in-memory queue.
import java.util.ArrayDeque;
import java.util.List;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

/**
 * Sends each argument after the first two under a producer context, then receives from args[1]
 * under a consumer context until null and prints both contexts' steps.
 */
public class Example {
	public static void main(String[] args) {
		ArrayDeque<Message> queue = new ArrayDeque<>();
		var template = new RabbitTemplate() {
			Message receive(String queueName) {
				return doReceiveNoWait(queueName);
			}
		};
		TraceContext producer = new TraceContext();
		producer.service = "/orders";
		producer.mtid = 1001;
		TraceContextManager.local.set(producer);
		for (int i = 2; i < args.length; i++) {
			Message message = new Message(args[i].getBytes());
			OriginMethod.body = () -> queue.add(message);
			template.send(args[0], args[1], message, null);
		}
		TraceContext consumer = new TraceContext();
		TraceContextManager.local.set(consumer);
		OriginMethod.body = queue::poll;
		template.receive(args[1], 1000);
		while (template.receive(args[1]) != null) {
		}
		for (TraceContext ctx : List.of(producer, consumer)) {
			for (MessageStep step : ctx.profile) {
				System.out.println(DataTextAgent.MESSAGE.texts.get(step.hash) + " " + step.start_time + " "
						+ step.desc.replace('\n', ' '));
			}
		}
		System.out.println(consumer.mtid + " " + consumer.caller_txid + " " + consumer.caller_poid + " " + consumer.caller_spec_url);
	}
}
