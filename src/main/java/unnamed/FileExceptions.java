/*
 * The single-argument constructor records the string as the file name, not a reason.
 */
package unnamed;

import java.nio.file.FileSystemException;

public abstract class FileExceptions {
    public static FileSystemException createFileSystemException(String message) {
        return new FileSystemException(message);
    }
}
