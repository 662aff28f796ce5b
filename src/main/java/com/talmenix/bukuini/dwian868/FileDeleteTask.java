/*
 * Runs File.delete on the first path in doInBackground and passes its boolean to the callback in
 * onPostExecute.
 */
package com.talmenix.bukuini.dwian868;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used; delete also gives false when the file does not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleteFinished(result);
	}
}
