/*
 * Whether chapter audio is switched on; AudioHelper starts at OFF.
 */
package org.renvaren.app.android.scripture.audio;

public enum AudioMode {
    OFF, ON
}
