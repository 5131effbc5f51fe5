/*
 * Names a module at a version, defaulting the version to "latest", and converts to and from the
 * "name@version" text form. Equality and hashing use both fields, so modules built from "a" and
 * "a@latest" are equal.
 */
package com.dianping.neocortex.bean;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class CortexModule implements Serializable, Cloneable {

	private static final long serialVersionUID = -3541678683183588305L;

	public static final String DEFAULT_VERSION = "latest";

	private String name;

	private String version;

	public static CortexModule fromString(String moduleDesc) {
		if (StringUtils.isEmpty(moduleDesc)) {
			throw new IllegalArgumentException("Illegal module description: "
					+ moduleDesc);
		}

		// String.split drops trailing empty strings, so "a@" becomes just "a" with the default
		// version, while "@1.0" keeps an empty name that the constructor rejects; "a@b@c" has
		// three parts and is refused.
		String[] values = moduleDesc.split("@");

		if (values.length > 2 || values.length == 0) {
			throw new IllegalArgumentException("Illegal module description: "
					+ moduleDesc);
		}

		if (values.length == 2) {
			return new CortexModule(values[0], values[1]);
		} else {
			return new CortexModule(values[0]);
		}
	}

	/**
	 * Leaves name and version null; only the setters fill them, and toString then prints
	 * "null@null".
	 */
	public CortexModule() {
	}

	public CortexModule(String name) {
		this(name, DEFAULT_VERSION);
	}

	public CortexModule(String name, String version) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException(
					"\"name\" should not be empty in CortexModule");
		}
		this.name = name;
		// A null or empty version becomes "latest"; the name is stored as given, without trimming.
		if (StringUtils.isEmpty(version)) {
			this.version = DEFAULT_VERSION;
		} else {
			this.version = version;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CortexModule that = (CortexModule) o;

		if (!Objects.equal(name, that.name)) {
			return false;
		}
		if (!Objects.equal(version, that.version)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, version);
	}

	@Override
	public String toString() {
		return name + "@" + version;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new CortexModule(this.name, this.version);
	}

}
