/*
 * Deletes a single file on a background thread and hands the outcome to a DeleteCallback on the
 * main thread; once the task is cancelled, the callback is dropped and not invoked.
 */
package net.mivorio.dev459376.app637018;

import android.os.AsyncTask;

import java.io.File;

final class DeleteTask extends AsyncTask implements TaskCallback {

    private DeleteCallback listener;

    @Override
    protected final Object doInBackground(Object[] params) {
        String[] paths = (String[]) params;
        File f = new File(paths[0]);
        // Short-circuit: a task that is already cancelled skips the delete and reports false.
        boolean deleteOk =
                !isCancelled() && f.delete();
        return new Boolean(deleteOk);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object p1) {
        Boolean result = (Boolean) p1;
        if (!isCancelled() && listener != null) {
            listener.onResult(result);
        }
    }

    public DeleteTask(DeleteCallback listener) {
        this.listener = listener;
    }

    public interface DeleteCallback {
        void onResult(boolean result);
    }
}
