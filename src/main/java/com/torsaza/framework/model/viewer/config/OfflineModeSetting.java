/*
 * Two run-time flags with no defaults of their own, so both start false.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * State of the online book being read: whether it is an online (KOT) book and whether its
 * current chapter is available offline.
 */
public final class OfflineModeSetting {
    public boolean isinlineBook;
    public boolean isoffline;
}
