/*
 * The kinds of source a MediaSource can record, NONE among them.
 */
package lib.app.core.base.common.config;

public enum MediaSourceType {
    NONE, ASSETS, FOLDER, DOWNLOAD, FCBH
}
