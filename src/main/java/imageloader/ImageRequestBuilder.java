package imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Builds one image request for a file path and hands it to Universal Image Loader, which
 * UILApplication sets up. The picture is decoded to the view's size and shown in place of the
 * placeholder once loaded.
 */
public class ImageRequestBuilder {
    private String path;
    private ImageView.ScaleType scaleType;
    private final DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY);

    public static ImageRequestBuilder with(Activity activity) {
        return new ImageRequestBuilder();
    }

    public ImageRequestBuilder load(String path) {
        this.path = path;
        return this;
    }

    /**
     * Shown while the picture loads.
     */
    public ImageRequestBuilder placeholder(int resId) {
        options.showImageOnLoading(resId);
        return this;
    }

    /**
     * Fills the view, cropping what overflows.
     */
    public ImageRequestBuilder centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    /**
     * The loader always decodes a still bitmap; for a video file its downloader gives the video's
     * frame.
     */
    public ImageRequestBuilder asBitmap() {
        return this;
    }

    /**
     * The whole picture, fitted inside the view.
     */
    public ImageRequestBuilder prepare() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    public void into(ImageView imageView) {
        if (scaleType != null)
            imageView.setScaleType(scaleType);
        ImageLoader.getInstance().displayImage("file://" + path, imageView, options.build());
    }
}
