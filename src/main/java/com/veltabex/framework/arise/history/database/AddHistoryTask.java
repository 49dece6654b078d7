package com.veltabex.framework.arise.history.database;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.SALog;

/**
 * {@link AsyncTask} to add detected recognition content to local SnapARise content database
 *
 */
public class AddHistoryTask extends AsyncTask<ImageRecognitionResponse.Result, Void, Long> {

    private static final String TAG = "SA-sdk.TaskAddHistory";

    private Context mContext;

    private ObjectMapper mObjectMapper;

    /**
     * Task constructor
     *
     * @param context
     */
    public AddHistoryTask(Context context) {
        mContext = context;
        mObjectMapper = new ObjectMapper();
    }

    /**
     * This method runs on background thread to add received {@link ImageRecognitionResponse.Result} into database.
     *
     * @param params array of {@link ImageRecognitionResponse.Result} objects (Only the first object will be added to the database)
     * @return the row id value of newly added recognition result into database
     */
    @Override
    protected Long doInBackground(ImageRecognitionResponse.Result... params) {
        // An empty varargs call gets -1, the same value as an invalid entry, so callers see one
        // "nothing stored" result.
        if (params.length == 0) {
            SALog.e(TAG, "Invalid params: Adding empty array of SnapARise entry.");
            return new Long(-1);
        }
        // Only params[0] is stored. Any further results passed to execute are ignored.
        try {
            // Add to database
            ImageRecognitionResponse.Result entryJson = params[0];
            String id = entryJson.getId();
            String posterUrl = entryJson.getPosterUrl();
            String name = entryJson.getName();
            // The whole Result is stored as JSON under its @JsonProperty names, so renaming those
            // keys changes the stored history format.
            String jsonString = mObjectMapper.writeValueAsString(entryJson);

            // Add entry to database only if it contains valid data
            if (id != null && !id.isEmpty() && jsonString != null && !jsonString.isEmpty()) {
                // The row id from addToHistory is returned as-is. A null or empty id, or empty
                // JSON, skips the insert.
                return DbHelper.getInstance(mContext).addToHistory(id, name, posterUrl, jsonString);
            } else {
                return new Long(-1);
            }
        } catch (JsonProcessingException jpe) {
            SALog.e(TAG, "Error while adding SnapARise entry into database", jpe);
        }
        // Reached only after a serialization failure.
        return new Long(-1);
    }

    /**
     * {@inheritDoc}
     *
     * @param aLong
     */
    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);
        // Runs on the UI thread after doInBackground. The result is only logged and nobody else is
        // told.
        SALog.i(TAG, "Result from adding to history: " + aLong);
    }
}
