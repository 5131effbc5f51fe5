/*
 * Pairs an entry text with optional caller data, parsing the text into a CortexEntry at
 * construction. Equality ignores the raw text, so facades for "a" and "a@latest/a" with the same
 * data are equal.
 */
package com.dianping.neocortex.bean;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Facade implements Serializable {

	private static final long serialVersionUID = -7137459767465646179L;

	private CortexEntry cortexEntry;

	private String entry;

	private String data;

	public Facade() {
		this(null, null);
	}

	public Facade(String entry) {
		this(entry, null);
	}

	public Facade(String entry, String data) {
		// A blank entry leaves every field null, including any data passed in; getMod and toString
		// then need setCortexEntry to be called first.
		if (!StringUtils.isBlank(entry)) {
			this.entry = entry;
			this.cortexEntry = CortexEntry.fromString(entry);
			this.data = data;
		}
	}

	public String getEntry() {
		return entry;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public CortexEntry getCortexEntry() {
		return cortexEntry;
	}

	public void setCortexEntry(CortexEntry cortexEntry) {
		this.cortexEntry = cortexEntry;
	}

	/**
	 * Yields the canonical "name@version/path" form, e.g. "a@latest/a" for entry "a".
	 */
	public String getMod() {
		return cortexEntry.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Facade that = (Facade) o;

		if (!Objects.equal(cortexEntry, that.cortexEntry)) {
			return false;
		}
		if (!Objects.equal(data, that.data)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(cortexEntry, data);
	}

	@Override
	public String toString() {
		return "{ entry:" + cortexEntry.toString() + ", data: " + data + " }";
	}

}
