package com.telbetix.kokos.sdk.events.model;

/**
 * How much a business event matters, as its audit records it in {@code event.level}; the audit is
 * cleared level by level.
 */
public enum TelbetixBusinessLevelData {
    LOW,
    MEDIUM,
    HIGH
}
