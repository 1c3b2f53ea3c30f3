/*
 * Stand-in for the Mule debugger client's response callback
 * (com.mulesoft.mule.debugger.response.callback.IDebuggerResponseCallback): how executeScript and
 * loadInnerFields answer.
 */
package com.mulesoft.mule.debugger.response.callback;

import com.mulesoft.mule.debugger.response.ObjectFieldDefinition;
import com.mulesoft.mule.debugger.response.ScriptResultInfo;

public interface IDebuggerResponseCallback {

	void onScriptEvaluation(ScriptResultInfo result);

	void onScriptEvaluationException(Exception error);

	void onInnerFieldsLoaded(ObjectFieldDefinition field);

	void onError(String message);
}
