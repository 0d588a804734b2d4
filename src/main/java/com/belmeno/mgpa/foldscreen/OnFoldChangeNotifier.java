package com.belmeno.mgpa.foldscreen;

/**
 * The listener type FoldScreenHelper notifies. FoldScreenHelperProxy loads it by name and adapts an
 * OnFoldChangeListener to it by method name, so both declare the same onFoldChange.
 */
public interface OnFoldChangeNotifier {
    /**
     * @param foldStatus 0 FLAT, 1 HALF_FOLD, 2 FOLD
     */
    void onFoldChange(int foldStatus);
}
