package de.dalnovan.sisframework.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson instances for the JSON bodies that the framework sends.
 */
public class GsonUtils {

	/**
	 * @return a new Gson that writes the fields named by their SerializedName and leaves nulls out
	 */
	public static Gson newSerializerInstance() {
		return new GsonBuilder().create();
	}
}
