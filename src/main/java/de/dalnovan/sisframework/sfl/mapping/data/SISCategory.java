/*
 * Holds one map category read from JSON by Gson. Equality and hashing use only the id, so two
 * categories with the same id but different names count as equal in sets and maps.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

import de.dalnovan.sisframework.data.SISLocatedText;

import java.io.Serializable;

public class SISCategory implements Serializable {

	private static final long serialVersionUID = -1978534285858593795L;

	@SerializedName("id")
	private String mId;

	@SerializedName("name")
	private SISLocatedText mName;

	@SerializedName("names")
	private SISLocatedText mNames;

	public String getId() {
		return mId;
	}

	/**
	 * Falls back to the names field when name is absent, so either JSON key gives a label; returns
	 * null when both are missing.
	 */
	public SISLocatedText getName() {
		if (mName == null) {
			return mNames;
		}
		return mName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SISCategory other = (SISCategory) obj;
		if (mId == null) {
			if (other.mId != null) {
				return false;
			}
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		return true;
	}

}
