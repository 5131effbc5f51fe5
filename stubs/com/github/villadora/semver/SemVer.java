package com.github.villadora.semver;

import com.github.villadora.semver.ranges.Range;

/**
 * Stand-in for the villadora semver library, handing on to semver4j with npm's rules.
 */
public final class SemVer {

	private SemVer() {
	}

	public static boolean valid(String version) {
		return Version.valid(version);
	}

	public static Range range(String range) {
		return Range.valueOf(range);
	}
}
