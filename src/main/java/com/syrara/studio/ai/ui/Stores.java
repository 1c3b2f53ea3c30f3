/*
 * Locates and lazily creates the chat store, raw log and cost ledger that every chat view shares,
 * keeping them in static fields guarded by the class lock. Each package-visible accessor is
 * synchronized. The private helpers folders and placed are called only from inside those
 * accessors, so lazy creation and moves between the workspace and user folders run one at a time.
 * placed compares the sharing setting with the side last applied and asks ChatFolders to move the
 * data whenever the two differ. Every call to root, chats or raw therefore first follows a changed
 * setting.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.Activator;
import com.syrara.studio.ai.history.ChatFolders;
import com.syrara.studio.ai.history.ChatRecord;
import com.syrara.studio.ai.history.ChatStore;
import com.syrara.studio.ai.history.RawLog;
import com.syrara.studio.ai.history.UsageLog;
import com.syrara.studio.ai.settings.AiSettings;
import com.syrara.studio.ai.settings.UserFolder;

import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Where this workspace's chats and cost ledger live. Chats honour the sharing setting:
 * this workspace's own store, or the user folder's (see {@link ChatFolders}). The cost
 * ledger always lives in the user folder.
 */
final class Stores {
	/** Shared by every chat view. */
	private static ChatFolders folders;
	/**
	 * Null until a placement succeeds, then the side last applied, where true means the shared
	 * user folder.
	 */
	private static Boolean placed;
	/** Shared by every chat view. */
	private static UsageLog usage;

	private Stores() {}

	/** This plugin's state folder in the workspace. */
	static synchronized Path workspaceRoot() {
		return Activator.getDefault().getStateLocation().toFile().toPath();
	}

	/** This workspace's absolute path, which tells workspaces apart in the user folder. */
	static String workspace() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	}

	/** The root of the chat store, where the active setting says it lives. */
	static synchronized Path root() {
		return folders().root(placed());
	}

	/** The chat library, where the active setting says they are kept. */
	static synchronized ChatStore chats() {
		return folders().chats(placed());
	}

	/** The raw exchange log, where the active setting says it is kept. */
	static synchronized RawLog raw() {
		return folders().raw(placed());
	}

	/** Whether this workspace wrote the chat. */
	static synchronized boolean mine(ChatRecord.Summary chat) {
		return folders().mine(chat);
	}

	/** The cost ledger, shared by every view. */
	static synchronized UsageLog usage() {
		if(usage == null) {
			// Created only once, so the legacy import below also runs only on first use.
			usage = new UsageLog(UserFolder.path().resolve("usage.jsonl"), workspace());
			// Copy this workspace's older ledger into the user folder's.
			try {
				usage.importLegacy(workspaceRoot().resolve("usage.jsonl"), workspace());
			} catch(Exception e) {
				// A failed import is logged and the ledger is still returned, so costs keep being
				// recorded in the user folder.
				Activator.logFailure("Could not copy this workspace's cost ledger to " + UserFolder.path(), e);
			}
		}
		return usage;
	}

	private static ChatFolders folders() {
		// Built on first use; placement is decided separately, by placed.
		if(folders == null) {
			folders = new ChatFolders(workspaceRoot(), UserFolder.path(), workspace());
		}
		return folders;
	}

	/**
	 * Brings the stores to the setting that is now active, the first time it is asked and after
	 * every change, and returns the side to use.
	 */
	private static boolean placed() {
		boolean shared = AiSettings.shareChats();
		if(placed == null || placed.booleanValue() != shared) {
			try {
				folders().place(shared);
				placed = shared;
			} catch(Exception e) {
				// placed is left unchanged, so the next call tries the move again. For example, if
				// the data was last placed with false and the setting is now true, a failed move
				// makes this call return false, and the stores stay on the workspace side.
				Activator.logFailure("Could not move this workspace's saved chats", e);
				// A failed move keeps the side the data was last placed on.
				return placed == null ? shared : placed.booleanValue();
			}
		}
		return shared;
	}
}
