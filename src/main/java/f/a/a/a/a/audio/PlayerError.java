/*
 * Failure kinds AudioPlayer records while setting or preparing a source.
 */
package f.a.a.a.a.audio;

public enum PlayerError {
    NONE, FILE_NOT_FOUND, IO_ERROR
}
