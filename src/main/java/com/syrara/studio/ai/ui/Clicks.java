/*
 * Splits a click target at its first colon into a kind and an argument and calls the matching
 * action; the argument may itself contain colons.
 */
package com.syrara.studio.ai.ui;

import java.util.List;

/**
 * Decodes the {@code kind:argument} click targets posted from the chat transcript and
 * routes them to {@link Transcript.Actions}.
 */
final class Clicks {

	private Clicks() {
	}

	/**
	 * Run one click. Unknown kinds and malformed arguments are ignored.
	 */
	static void dispatch(String target, List<String> codes, Transcript.Actions actions) {
		int colon = target.indexOf(':');
		if (colon < 0) {
			return;
		}
		String kind = target.substring(0, colon);
		String arg = target.substring(colon + 1);
		switch (kind) {
		case "cmd" -> actions.command(arg);
		case "fill" -> actions.fillComposer(arg);
		case "quote" -> actions.quote(arg);
		// http(s) only: anything else could hand a file:// or other link to the desktop's handler.
		case "url" -> {
			if (arg.startsWith("https://") || arg.startsWith("http://")) {
				actions.open(arg);
			}
		}
		case "copy", "insert" -> {
			int index;
			try {
				index = Integer.parseInt(arg);
			} catch (NumberFormatException notANumber) {
				return;
			}
			// Both look the code block up by its position.
			if (index >= 0 && index < codes.size()) {
				if (kind.equals("copy")) {
					actions.copy(codes.get(index));
				} else {
					actions.insert(codes.get(index));
				}
			}
		}
		default -> {
		}
		}
	}

}
