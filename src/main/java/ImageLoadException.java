/**
 * Thrown when an image cannot be loaded.
 */

public class ImageLoadException extends Exception {
}
