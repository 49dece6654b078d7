/*
 * Selects which stored list a history tab shows: recents or favorites.
 */
package com.veltabex.framework.arise.history;

public enum HistoryTabType {
    RECENTS,
    FAVORITES
}
