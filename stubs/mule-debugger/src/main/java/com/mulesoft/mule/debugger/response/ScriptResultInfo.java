/*
 * Stand-in for the Mule debugger's script evaluation result: the value as a field, and its media type.
 */
package com.mulesoft.mule.debugger.response;

public final class ScriptResultInfo {

	private final ObjectFieldDefinition result;
	private final String resultMimeType;

	public ScriptResultInfo(ObjectFieldDefinition result, String resultMimeType) {
		this.result = result;
		this.resultMimeType = resultMimeType;
	}

	public ObjectFieldDefinition getResult() {
		return result;
	}

	public String getResultMimeType() {
		return resultMimeType;
	}
}
