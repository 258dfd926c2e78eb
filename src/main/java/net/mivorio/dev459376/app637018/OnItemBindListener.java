package net.mivorio.dev459376.app637018;

/**
 * Follows the rows a TitleListAdapter binds.
 */
interface OnItemBindListener {

    void onItemBound(int boundCount, int itemCount);

    void onPositionBound(int position);
}
