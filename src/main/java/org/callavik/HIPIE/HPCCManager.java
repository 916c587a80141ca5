/*
 * Reads HPCC connections from a JSON property held by PropertyManager into a map from label to
 * connection, kept in key order, and can write them back in the same form. Both constructors call
 * load, which parses the property and then gives each connection its map key as its label. The
 * no-argument constructor logs a parse failure and keeps the empty map. The other loads a config
 * file first when one is given and lets failures through.
 */
package org.callavik.HIPIE;

import java.util.LinkedHashMap;

import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.PropertyManager;
import org.callavik.HIPIE.utils.Trace;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The HPCC connections of the config's HPCC_CONNECTIONS property: a JSON object from each label
 * to a connection's fields, its password in the stored form of getPwd/setPwd.
 */
public class HPCCManager {
	/**
	 * Reads and writes fields only, ignoring getters and setters. Null fields are left out of the
	 * output, and unknown JSON keys are skipped instead of causing an error.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private LinkedHashMap<String, HPCCConnection> connections = new LinkedHashMap<String, HPCCConnection>();

	/**
	 * The connections of the properties loaded already; none when they can't be read.
	 */
	public HPCCManager() {
		try {
			load();
		} catch (Exception e) {
			Trace.Error("Invalid " + PropertyManager.HPCC_CONNECTIONS + ": " + e.getMessage());
		}
	}

	/**
	 * A null cfgfile skips file loading and reads the properties that are already loaded.
	 */
	public HPCCManager(String cfgfile) throws Exception {
		if (cfgfile != null)
			PropertyManager.LoadFromFile(cfgfile);
		load();
	}

	private void load() throws Exception {
		connections = MAPPER.readValue(PropertyManager.GetProperty(PropertyManager.HPCC_CONNECTIONS),
				new TypeReference<LinkedHashMap<String, HPCCConnection>>() {
				});
		// In the JSON the label exists only as the map key, so a key "prod" becomes
		// setLabel("prod") on its connection here.
		for (String label : connections.keySet())
			connections.get(label).setLabel(label);
	}

	public HPCCConnection getConnection(String label) {
		return connections.get(label);
	}

	public LinkedHashMap<String, HPCCConnection> getConnections() {
		// Returns the live map, so changes made through it show up in toPropertyString.
		return connections;
	}

	public String getTempDir() {
		return PropertyManager.GetProperty(PropertyManager.TEMP_DIR);
	}

	public String toPropertyString() throws Exception {
		// Uses the same mapper as load, so the output can be read back as the property value.
		return MAPPER.writeValueAsString(connections);
	}
}
