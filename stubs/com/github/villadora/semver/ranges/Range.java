package com.github.villadora.semver.ranges;

import com.github.villadora.semver.Version;
import com.vdurmont.semver4j.Requirement;

import java.util.List;

/**
 * Stand-in for the villadora semver library: an npm range ("", "*", ^, ~, x-ranges, hyphen ranges
 * and ||), backed by semver4j's npm requirements.
 */
public class Range {

	private final String range;

	private final Requirement requirement;

	private Range(String range) {
		this.range = range == null ? "" : range.trim();
		this.requirement = Requirement.buildNPM(this.range.isEmpty() ? "*" : this.range);
	}

	public static Range valueOf(String range) {
		return new Range(range);
	}

	public boolean satisfies(String version) {
		return Version.valid(version) && requirement.isSatisfiedBy(new Version(version).toSemver());
	}

	/**
	 * The greatest version in the range, or null when none is.
	 */
	public Version maxSatisfying(List<Version> versions) {
		Version max = null;
		for (Version v : versions) {
			if (requirement.isSatisfiedBy(v.toSemver()) && (max == null || v.compareTo(max) > 0)) {
				max = v;
			}
		}
		return max;
	}

	@Override
	public String toString() {
		return range;
	}
}
