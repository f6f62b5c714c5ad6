package com.Telnovio.inc.galau;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file in the background, and tells the callback on the main
// thread whether it was deleted.
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onComplete(boolean success);
    }   // interface DeleteCallback

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }   // FileDeleteTask

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }   // doInBackground

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (null != callback) callback.onComplete(success);
    }   // onPostExecute

}   // class FileDeleteTask
