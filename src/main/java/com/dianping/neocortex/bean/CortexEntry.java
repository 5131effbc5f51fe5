package com.dianping.neocortex.bean;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class CortexEntry implements Serializable, Cloneable {

	private boolean mainEntry = false;

	private static final long serialVersionUID = -6875775852831247764L;

	private CortexModule module;

	private String path; // eg. /a/b/c

	public static CortexEntry fromString(String entryDesc) {
		if (StringUtils.isEmpty(entryDesc)) {
			throw new IllegalArgumentException("Illegal entry description: "
					+ entryDesc);
		}
		String module = StringUtils.substringBefore(entryDesc, "/");
		String path = StringUtils.substringAfter(entryDesc, "/");
		if (StringUtils.isNotBlank(path)) {
			path = "/" + path.trim();
		}

		return new CortexEntry(CortexModule.fromString(module), path);
	}

	public CortexEntry(String name, String version, String path) {
		this(new CortexModule(name, version), path);
	}

	public CortexEntry(CortexModule module) {
		this(module, null);
	}

	public CortexEntry(CortexModule module, String path) {
		if (module == null) {
			throw new IllegalArgumentException("Module must not be empty");
		}

		this.module = module;

		// A null or empty path defaults to "/" plus the module name; a path without a leading
		// slash gets one added below.
		this.path = StringUtils.defaultIfEmpty(path, "/" + module.getName())
				.trim();
		if (!StringUtils.startsWith(this.path, "/")) {
			this.path = "/" + this.path;
		}

		// mainEntry is set only here; setPath and setModule do not recompute it, though clone does
		// because it goes through this constructor.
		if (this.path.equals("/" + module.getName())) {
			mainEntry = true;
		}
	}

	public CortexModule getModule() {
		return module;
	}

	public void setModule(CortexModule module) {
		this.module = module;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isMainEntry() {
		return this.mainEntry;
	}

	public String getName() {
		if (module == null) {
			return null;
		}
		return module.getName();
	}

	public String getVersion() {
		if (module == null) {
			return null;
		}
		return module.getVersion();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CortexEntry that = (CortexEntry) o;

		if (!Objects.equal(module, that.module)) {
			return false;
		}
		if (!Objects.equal(path, that.path)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(module, path);
	}

	@Override
	public String toString() {
		return module.toString() + this.path;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new CortexEntry(this.module, this.path);
	}

}
