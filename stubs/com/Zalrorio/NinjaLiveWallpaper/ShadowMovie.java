// Stand-in for Android's native GIF decoder, which Robolectric lacks: a shadow of
// android.graphics.Movie that reads the GIF's frames and delays with javax.imageio.
package com.Zalrorio.NinjaLiveWallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Movie.class)
public class ShadowMovie {
    private final List<Bitmap> mFrames = new ArrayList<>();
    private final List<Integer> mEnds = new ArrayList<>(); // each frame's end, in milliseconds
    private int mFrame;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        Movie movie = Shadow.newInstanceOf(Movie.class);
        ShadowMovie shadow = Shadow.extract(movie);
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(is));
            for (int i = 0, end = 0; i < reader.getNumImages(true); i++) {
                var image = reader.read(i);
                int w = image.getWidth(), h = image.getHeight();
                // Android's Movie composes each GIF frame over the earlier ones at its position
                // and reports the logical screen size, whereas this stub keeps each frame exactly
                // as ImageIO reads it, with no position or composing.
                shadow.mFrames.add(Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w),
                        w, h, Bitmap.Config.ARGB_8888));
                IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0"))
                        .getElementsByTagName("GraphicControlExtension").item(0);
                end += gce == null ? 0 : 10 * Integer.parseInt(gce.getAttribute("delayTime"));
                shadow.mEnds.add(end);
            }
        } catch (IOException e) {
            return null;
        }
        return movie;
    }

    @Implementation
    protected int width() {
        return mFrames.get(0).getWidth();
    }

    @Implementation
    protected int height() {
        return mFrames.get(0).getHeight();
    }

    @Implementation
    protected int duration() {
        return mEnds.get(mEnds.size() - 1);
    }

    @Implementation
    protected boolean setTime(int time) {
        int frame = 0;
        while (frame < mEnds.size() - 1 && time >= mEnds.get(frame)) {
            frame++;
        }
        boolean changed = frame != mFrame;
        mFrame = frame;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(mFrames.get(mFrame), x, y, null);
    }
}
