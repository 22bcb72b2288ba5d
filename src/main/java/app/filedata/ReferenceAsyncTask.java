package app.filedata;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An {@link AsyncTask} that holds its owner only weakly and hands it to each step. When the
 * owner has been collected, the steps are skipped ({@link #doInBackground(Object[])} then
 * returns null).
 *
 * @param <Ref>    the owner
 * @param <Params> the parameters of {@link #execute(Object[])}
 * @param <Result> the result of the background step
 */
public abstract class ReferenceAsyncTask<Ref, Params, Result> extends AsyncTask<Params, Void, Result> {

    private final WeakReference<Ref> reference;

    protected ReferenceAsyncTask(Ref reference) {
        this.reference = new WeakReference<>(reference);
    }

    @Override
    protected final void onPreExecute() {
        Ref ref = reference.get();
        if (ref != null) {
            onPreExecute(ref);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Ref ref = reference.get();
        if (ref == null) {
            return null;
        }
        return doInBackground(ref, params);
    }

    @Override
    protected final void onPostExecute(Result result) {
        Ref ref = reference.get();
        if (ref != null) {
            onPostExecute(ref, result);
        }
    }

    /** Runs on the main thread before the background step. */
    protected void onPreExecute(Ref reference) {
    }

    /** Runs on a background thread. */
    protected abstract Result doInBackground(Ref reference, Params... params);

    /** Runs on the main thread with the background step's result. */
    protected void onPostExecute(Ref reference, Result result) {
    }
}
