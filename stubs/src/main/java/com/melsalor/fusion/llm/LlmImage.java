// Stand-in for the Fusion shared library's LlmImage, which can't be had here. This service only
// names the type.
package com.melsalor.fusion.llm;

/**
 * An image handed to the LLM.
 */
public final class LlmImage {
}
