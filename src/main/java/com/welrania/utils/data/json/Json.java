package com.welrania.utils.data.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Json {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Parses one JSON document.
	 *
	 * @throws UncheckedIOException if the text is not valid JSON or is blank
	 */
	public static JsonNode parse(String json) {
		JsonNode node;
		try {
			node = mapper.readTree(json);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
		if (node.isMissingNode())
			throw new UncheckedIOException(new IOException("No JSON content"));
		return node;
	}
}
