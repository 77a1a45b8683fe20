/*
 * Thin wrapper that forwards onboarding messages to a LinkusLogger with the given tag, debug to d
 * and verbose to v; each getLogger call builds a new wrapper.
 */
package net.alnetro.linkus.sdk.onboarding;

import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * 配网日志, 交给 LinkusLogger 输出
 */
final class OnboardingLogger {

	private final LinkusLogger logger;

	private OnboardingLogger(String tag) {
		logger = LinkusLogger.getLogger(tag);
	}

	static OnboardingLogger getLogger(String tag) {
		return new OnboardingLogger(tag);
	}

	void debug(Object msg) {
		logger.d(msg);
	}

	void verbose(Object msg) {
		logger.v(msg);
	}
}
