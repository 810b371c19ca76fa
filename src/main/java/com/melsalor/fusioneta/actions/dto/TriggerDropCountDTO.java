/*
 * Number of dropped notifications for one trigger, identified by id.
 */
package com.melsalor.fusioneta.actions.dto;

public record TriggerDropCountDTO(Integer count, Integer id) {}
