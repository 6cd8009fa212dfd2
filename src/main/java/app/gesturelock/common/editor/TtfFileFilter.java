/*
 * Accepts names ending in ".ttf" in any letter case, such as "Font.TTF"; the directory is ignored.
 */
package app.gesturelock.common.editor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

final class TtfFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return filename.toLowerCase(Locale.US).endsWith(".ttf");
    }
}
