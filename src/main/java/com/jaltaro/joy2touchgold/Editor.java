/*
 * Holds the edit-mode flag and the TouchProfile in use. TouchOverlay.toggleEditMode flips editing,
 * reloadProfile replaces profile, and getMode reports the flag as 0 or 1.
 */
package com.jaltaro.joy2touchgold;

/**
 * Edit mode of the touch layout. While editing, mapped input only previews the touches on the
 * overlay, and the IME holds back its hotkeys and plain key output.
 */
public class Editor {

    public boolean editing;
    /** The touch profile: the layout's controls and the mappings bound to them. */
    public TouchProfile profile;

    Editor(TouchProfile profile) {
        this.profile = profile;
    }

    /** 0 when touches go out, 1 while editing. */
    public int getMode() {
        return editing ? 1 : 0;
    }
}
