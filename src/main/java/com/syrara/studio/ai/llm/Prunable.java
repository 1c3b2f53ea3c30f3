/*
 * Points at one tool result by its list and index, so History can replace it there.
 */
package com.syrara.studio.ai.llm;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;

import java.util.List;

record Prunable(List<ChatMessage> messages, int index, ToolExecutionResultMessage result) {
}
