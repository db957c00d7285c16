/*
 * Stands in for the listener interface of the DLRoundMenuView library
 * (com.dlong.rep.dlroundmenuview), which no registry serves. Only what the project calls.
 */
package com.dlong.rep.dlroundmenuview;

public interface Interface {

    interface OnMenuClickListener {
        /** @param position the sector touched, 0 to 3 clockwise from the top, or -1 for the centre */
        void OnMenuClick(int position);
    }
}
