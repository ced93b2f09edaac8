package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user in a Toast; posted to the main thread.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String message;
    private final String details;

    /**
     * @param context Application context
     * @param message the error
     * @param details what caused it
     */
    public ErrorReporter(Context context, String message, String details) {
        this.context = context;
        this.message = message;
        this.details = details;
    }

    @Override
    public void run() {
        // This runs as a Runnable so the caller can post it to the main thread, where the Toast is
        // shown. The message and details go on separate lines of one Toast.
        Toast.makeText(context, message + "\n" + details, Toast.LENGTH_LONG).show();
    }
}
