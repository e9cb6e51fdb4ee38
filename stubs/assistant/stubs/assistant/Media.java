/*
 * Assistant app stand-in (ir.bellafen.assistant), its media reading: what AssistantService computes
 * its answers from. An image gives its size and colours (decoded with BitmapFactory), an audio file
 * its length and peak level (WAV from its header and samples, MP4 from the mvhd box, Ogg Opus from
 * the last page's granule position).
 */
package stubs.assistant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Media {

    /** An image's size, its most and second most common colour and the share of pixels not in the first. */
    static final class Image {
        int width;
        int height;
        int main;
        int second = -1;
        float ink;

        String shape() {
            return width > height ? "landscape" : width < height ? "portrait" : "square";
        }
    }

    /** An audio file's length in seconds and its peak level, 0 to 1 (1 where the samples are not read). */
    static final class Audio {
        double seconds;
        double peak = 1;
    }

    /** Null when the bytes are no image. */
    static Image image(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        Image image = new Image();
        image.width = bitmap.getWidth();
        image.height = bitmap.getHeight();
        int[] pixels = new int[image.width * image.height];
        bitmap.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height);
        // Colours are counted in 8 levels per channel; each bucket keeps its first exact colour.
        Map<Integer, int[]> buckets = new HashMap<>();
        for (int pixel : pixels) {
            int bucket = (pixel >> 21 & 7) << 6 | (pixel >> 13 & 7) << 3 | (pixel >> 5 & 7);
            int[] entry = buckets.computeIfAbsent(bucket, b -> new int[]{0, pixel & 0xffffff});
            entry[0]++;
        }
        int[] first = null;
        int[] second = null;
        for (int[] entry : buckets.values()) {
            if (first == null || entry[0] > first[0]) {
                second = first;
                first = entry;
            } else if (second == null || entry[0] > second[0]) {
                second = entry;
            }
        }
        image.main = first[1];
        if (second != null) {
            image.second = second[1];
        }
        image.ink = pixels.length == 0 ? 0 : 1f - first[0] / (float) pixels.length;
        return image;
    }

    /** Null when the format is not one of WAV, MP4 or Ogg. */
    static Audio audio(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (starts(bytes, 0, "RIFF") && starts(bytes, 8, "WAVE")) {
            int bits = 0;
            int byteRate = 0;
            for (int pos = 12; pos + 8 <= bytes.length; ) {
                int size = in.getInt(pos + 4);
                if (starts(bytes, pos, "fmt ")) {
                    byteRate = in.getInt(pos + 16);
                    bits = in.getShort(pos + 22);
                } else if (starts(bytes, pos, "data") && byteRate > 0) {
                    int end = Math.min(bytes.length, pos + 8 + size);
                    Audio audio = new Audio();
                    audio.seconds = (end - pos - 8) / (double) byteRate;
                    int peak = 0;
                    for (int i = pos + 8; i + bits / 8 <= end; i += bits / 8) {
                        peak = Math.max(peak, bits == 8 ? Math.abs((bytes[i] & 0xff) - 128) : Math.abs((int) in.getShort(i)));
                    }
                    audio.peak = peak / (bits == 8 ? 128.0 : 32768.0);
                    return audio;
                }
                pos += 8 + size + (size & 1);
            }
            return null;
        }
        if (starts(bytes, 4, "ftyp")) {
            for (int pos = 0; pos + 28 <= bytes.length; pos++) {
                if (starts(bytes, pos, "mvhd")) {
                    ByteBuffer box = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                    boolean wide = bytes[pos + 4] == 1;
                    long scale = box.getInt(pos + (wide ? 24 : 16)) & 0xffffffffL;
                    long duration = wide ? box.getLong(pos + 28) : box.getInt(pos + 20) & 0xffffffffL;
                    Audio audio = new Audio();
                    audio.seconds = scale == 0 ? 0 : duration / (double) scale;
                    return audio;
                }
            }
            return null;
        }
        if (starts(bytes, 0, "OggS")) {
            Audio audio = new Audio();
            for (int pos = bytes.length - 14; pos >= 0; pos--) {
                if (starts(bytes, pos, "OggS")) {
                    audio.seconds = in.getLong(pos + 6) / 48000.0;
                    break;
                }
            }
            return audio;
        }
        return null;
    }

    /** A plain name for a colour: black, white, gray or its hue. */
    static String colourName(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        if (max < 50) {
            return "black";
        }
        if (max - min < 0.2 * max) {
            return max > 200 ? "white" : "gray";
        }
        float hue;
        if (max == r) {
            hue = (60f * (g - b) / (max - min) + 360) % 360;
        } else if (max == g) {
            hue = 60f * (b - r) / (max - min) + 120;
        } else {
            hue = 60f * (r - g) / (max - min) + 240;
        }
        String[] names = {"red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink", "red"};
        float[] upTo = {15, 45, 70, 160, 200, 260, 290, 345, 360};
        int i = 0;
        while (hue >= upTo[i]) {
            i++;
        }
        return names[i];
    }

    static String hex(int rgb) {
        return String.format("#%06X", rgb & 0xffffff);
    }

    private static boolean starts(byte[] bytes, int pos, String tag) {
        return pos >= 0 && pos + 4 <= bytes.length && new String(bytes, pos, 4, StandardCharsets.ISO_8859_1).equals(tag);
    }
}
