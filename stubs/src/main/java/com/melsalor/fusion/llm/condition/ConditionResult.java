// Stand-in for the Fusion shared library's ConditionResult, which can't be had here. This service
// only names the type.
package com.melsalor.fusion.llm.condition;

/**
 * The LLM's answer to one condition.
 */
public final class ConditionResult {
}
