/*
 * Host stand-in: where an image can be loaded from (a photo size or a document).
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class ImageLocation {

    public TLRPC.PhotoSize photoSize;
    public TLRPC.Document document;
    public TLObject parentObject;

    public static ImageLocation getForObject(TLRPC.PhotoSize photoSize, TLObject object) {
        if (photoSize == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.parentObject = object;
        return location;
    }
}
