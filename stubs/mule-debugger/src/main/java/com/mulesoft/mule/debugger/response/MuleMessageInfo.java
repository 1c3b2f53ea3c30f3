/*
 * Stand-in for the Mule debugger's stopped message (MuleMessageInfo), made from the stand-in
 * server's ARRIVED message: the app, the message id with its correlation id, the processor (path,
 * identifier and its XML attributes as fields) and the event as definitions (payload, attributes
 * and vars, each loaded one level down). The event's values stay here for executeScript and
 * loadInnerFields.
 */
package com.mulesoft.mule.debugger.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MuleMessageInfo {

	/** The message id, by which the client's calls name the stop. */
	public static final class MuleMessageInfoId {
		private final String correlationId;

		MuleMessageInfoId(String correlationId) {
			this.correlationId = correlationId;
		}

		public String getCorrelationId() {
			return correlationId;
		}
	}

	/** The processor the message stopped at. */
	public static final class MessageProcessorInfo {
		private final String path;
		private final String identifier;
		private final List<ObjectFieldDefinition> fields = new ArrayList<>();

		MessageProcessorInfo(String path, String identifier) {
			this.path = path;
			this.identifier = identifier;
		}

		public String getPath() {
			return path;
		}

		public String getIdentifier() {
			return identifier;
		}

		public List<ObjectFieldDefinition> getFields() {
			return fields;
		}
	}

	private final String appName;
	private final MuleMessageInfoId id;
	private final MessageProcessorInfo processor;
	private final Map<String, Object> event;
	private final List<ObjectFieldDefinition> definitions = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public MuleMessageInfo(Map<String, Object> arrived) {
		appName = (String) arrived.get("app");
		id = new MuleMessageInfoId((String) arrived.get("correlationId"));
		processor = new MessageProcessorInfo((String) arrived.get("path"), (String) arrived.get("identifier"));
		((Map<String, Object>) arrived.get("fields")).forEach((name, value) -> processor.fields
				.add(new ObjectFieldDefinition(name, String.class.getName(), String.valueOf(value), null)));
		event = (Map<String, Object>) arrived.get("event");
		event.forEach((name, value) -> definitions.add(ObjectFieldDefinition.of(name, name, value, 1)));
	}

	public String getAppName() {
		return appName;
	}

	public MuleMessageInfoId getMuleMessageInfoId() {
		return id;
	}

	public MessageProcessorInfo getMessageProcessorInfo() {
		return processor;
	}

	public List<ObjectFieldDefinition> getDefinitions() {
		return definitions;
	}

	/** payload, attributes and vars, for evaluating at this stop. */
	public Map<String, Object> event() {
		return event;
	}
}
