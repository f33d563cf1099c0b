// Part of the stand-in for the app's payment backend: draws the plain pictures it serves (card faces,
// menu and merchant images) as PNG files, without AWT.
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {
    }

    /** A card face: the scheme's colour, a darker band, and a light block per digit of the last four. */
    static byte[] card(String scheme, String last4) {
        int color;
        switch (scheme == null ? "" : scheme) {
            case "MASTER": color = 0xE0601A; break;
            case "VISA": color = 0x1A3FA0; break;
            case "MAESTRO": color = 0x2A7FC0; break;
            case "AMEX": color = 0x2E8B57; break;
            default: color = 0x555555; break;
        }
        int w = 320, h = 200;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = color;
                if (y >= 40 && y < 70) {
                    c = (color >> 1) & 0x7F7F7F;
                }
                for (int i = 0; i < last4.length(); i++) {
                    int left = 170 + i * 34, digit = last4.charAt(i) - '0';
                    if (y >= 150 && y < 150 + 3 + digit * 3 && x >= left && x < left + 26) {
                        c = 0xF0F0F0;
                    }
                }
                px[y * w + x] = c;
            }
        }
        return encode(w, h, px);
    }

    /** A square of a colour taken from the name, for menu and merchant images. */
    static byte[] tile(String name) {
        int color = (name.hashCode() & 0x7F7F7F) | 0x404040;
        int w = 96, h = 96;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int x = i % w, y = i / w;
            px[i] = x > 16 && x < 80 && y > 16 && y < 80 ? 0xFFFFFF : color;
        }
        return encode(w, h, px);
    }

    static byte[] encode(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = rgb[y * w + x];
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
