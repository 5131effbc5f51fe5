/*
 * Parses strictly with semver4j; an invalid string makes the constructor throw SemverException,
 * while valid() returns false.
 */
package com.github.villadora.semver;

import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

/**
 * Stand-in for the villadora semver library: a full MAJOR.MINOR.PATCH[-pre] version, backed by
 * semver4j.
 */
public class Version implements Comparable<Version> {

	private final Semver semver;

	public Version(String version) {
		this.semver = new Semver(version, Semver.SemverType.STRICT);
	}

	public static boolean valid(String version) {
		if (version == null) {
			return false;
		}
		try {
			new Semver(version, Semver.SemverType.STRICT);
			return true;
		} catch (SemverException e) {
			return false;
		}
	}

	public Semver toSemver() {
		return semver;
	}

	@Override
	public int compareTo(Version o) {
		return semver.compareTo(o.semver);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && semver.equals(((Version) o).semver);
	}

	@Override
	public int hashCode() {
		return semver.hashCode();
	}

	@Override
	public String toString() {
		return semver.getValue();
	}
}
