package com.syravio.brillien.ignition.transport.mq;

import com.rabbitmq.client.QueueingConsumer;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.nio.charset.StandardCharsets;

public class MqCommunication extends BrillienCommunication {

	/**
	 * Decodes the delivery body as UTF-8 and parses it as JSON. Parse
	 * failures are rethrown as BrillienException.
	 */
	public static MqCommunication wrap(QueueingConsumer.Delivery delivery) throws BrillienException {
		try {
			String json = new String(delivery.getBody(), StandardCharsets.UTF_8);
			return JsonServices.parseJSON(json, MqCommunication.class);
		} catch (StreamLineException e) {
			throw new BrillienException(e);
		}
	}
	
}
