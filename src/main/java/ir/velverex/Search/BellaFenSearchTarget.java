/*
 * Implemented by fragments that accept a search item to focus when they open.
 */
package ir.velverex.Search;

public interface BellaFenSearchTarget {
    void setInitialFocusItem(BellaFenSearchItem item);
}
