package provider;

/**
 * Where the image picker takes images from.
 */
public enum ImageProvider {
    BOTH, CAMERA, GALLERY
}
