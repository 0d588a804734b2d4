package com.belmeno.mgpa.foldscreen;

/**
 * The callback an app hands to FoldScreenManager.registerFoldChangeListener.
 */
public interface OnFoldChangeListener {
    /**
     * @param foldStatus 0 FLAT, 1 HALF_FOLD, 2 FOLD
     */
    void onFoldChange(int foldStatus);
}
