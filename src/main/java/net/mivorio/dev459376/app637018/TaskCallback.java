package net.mivorio.dev459376.app637018;

/** Marks the app's background tasks that report back to a caller. */
interface TaskCallback {
}
