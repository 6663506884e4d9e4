// Stand-in for the device's media store read, for the Robolectric host (robolectric.properties
// turns it on): MediaStore.Images.Media.getBitmap opens the Uri through the ContentResolver and
// decodes what it holds, as a device does, where Robolectric's own shadow gives a blank bitmap.
package standin;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.NamedStream;

@Implements(MediaStore.Images.Media.class)
public class MediaStoreImagesShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            // Robolectric's stream for a content Uri that no provider serves: a device finds none
            if (input instanceof NamedStream) throw new FileNotFoundException("No content provider: " + url);
            return BitmapFactory.decodeStream(input);
        }
    }
}
