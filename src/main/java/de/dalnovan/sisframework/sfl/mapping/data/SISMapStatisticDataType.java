/*
 * Kinds of statistics record, written to JSON as info and nav.
 */
package de.dalnovan.sisframework.sfl.mapping.data;

import com.google.gson.annotations.SerializedName;

public enum SISMapStatisticDataType {
	@SerializedName("info")
	INFO,
	@SerializedName("nav")
	NAVIGATION
}
