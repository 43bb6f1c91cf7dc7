package callback;

import com.squareup.picasso.Callback;

/**
 * Picasso load callback that the full-screen image pages implement anonymously.
 */
public abstract class ImageLoadCallback implements Callback {
}
