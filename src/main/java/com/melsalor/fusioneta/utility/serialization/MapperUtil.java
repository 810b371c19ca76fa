package com.melsalor.fusioneta.utility.serialization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class MapperUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(MapperUtil.class);

	/**
	 * One shared mapper is built at class load and reused. Changing its configuration affects
	 * every caller.
	 */
	private static final ObjectMapper OBJECT_MAPPER = buildObjectMapper();

	/**
	 * Converts the supplied java object into a json tree and returns 
	 * its root node
	 * @param anything any java object
	 * @return {@link JsonNode} containing the JSON tree's root node or null if no
	 * root node could be extracted
 	 */
	public static JsonNode serializeJsonNode(Object anything) {
		// Null input and a failed conversion both return null, so callers cannot tell the two
		// apart.
		if(anything == null) {
			return null;
		}

		try {
			return OBJECT_MAPPER.valueToTree(anything);
		} catch (Exception e) {
			// any conversion failure is tolerated; the worst case is that null is returned
			LOGGER.debug("Failed to convert object to JSON tree; storing null metadata");
			LOGGER.trace("Trace: ", e);
		}
		
		return null;
	}

	private static ObjectMapper buildObjectMapper() {
	    SimpleModule module = new SimpleModule();
	    // HttpMethod is written through its toString, e.g. "POST", rather than as a bean with
	    // properties.
	    module.addSerializer(HttpMethod.class, new ToStringSerializer());

		return new ObjectMapper()
				.registerModule(module);
	}	

}
