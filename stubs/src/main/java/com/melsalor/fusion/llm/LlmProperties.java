// Stand-in for the Fusion shared library's LlmProperties, which can't be had here. It holds only
// what this service calls.
package com.melsalor.fusion.llm;

/**
 * Where and how the LLM client connects.
 */
public record LlmProperties(String provider, String model, String endpoint, String apiToken) {
}
