/*
 * Folder open and close states labelled with a FOLDER. prefix, such as FOLDER.OPEN; codes are
 * ordinals; always ongoing.
 */
package app.state;

public enum FolderState implements EventType {
    OPEN,
    CLOSE;

    @Override
    public String describe() {
        return "FOLDER." + this;
    }

    @Override
    public int getCode() {
        return this.ordinal();
    }

    @Override
    public boolean isOngoing() {
        return true;
    }
}
