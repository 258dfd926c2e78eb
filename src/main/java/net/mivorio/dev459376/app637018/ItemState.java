package net.mivorio.dev459376.app637018;

/**
 * State kept for one row while the adapter's item cache is on.
 */
final class ItemState {

    ItemState(int capacity) {
    }
}
