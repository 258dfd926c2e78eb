package net.mivorio.dev459376.app637018;

/**
 * Receives a tap on a row of a TitleListAdapter list.
 */
public interface ClickHandler {

    void onItemClick(int position);
}
