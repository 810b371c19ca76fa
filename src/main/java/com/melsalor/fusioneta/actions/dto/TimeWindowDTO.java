/*
 * Time window bounded by start and stop times in milliseconds.
 */
package com.melsalor.fusioneta.actions.dto;

public record TimeWindowDTO(Long startMs, Long stopMs) {}
