/*
 * Calls File.delete on every path on a worker thread and hands the combined result to the
 * DeleteCallback on the main thread.
 */
package com.mivorio.dev230101.app214458;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every one
 * of them was deleted.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }


    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback _callback)
    {
        super();
        callback = _callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // With no paths the loop is skipped and true is reported.
        boolean success = true;

        // A failed delete does not stop the loop; later paths are still tried.
        for(String path : paths)
        {
            if(!new File(path).delete())
            {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
