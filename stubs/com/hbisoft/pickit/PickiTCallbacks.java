/*
 * Stand-in for com.hbisoft.pickit.PickiTCallbacks (PickiT is not served by any registry here):
 * what PickiT tells its caller while it turns a Uri into a file path.
 */
package com.hbisoft.pickit;

/**
 * Callbacks of PickiT.getPath.
 */
public interface PickiTCallbacks {

    /** A file of a drive was chosen and is not there yet. */
    void PickiTonUriReturned();

    /** Copying the file into the app starts. */
    void PickiTonStartListener();

    /** How much of the file is copied, in percent. */
    void PickiTonProgressUpdate(int progress);

    /** The file's path, or why there is none (wasSuccessful false). */
    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider,
                                  boolean wasSuccessful, String reason);
}
