/*
 * Stand-in server endpoints (see StandInServer): pictures. Every picture is a plain placeholder:
 * one solid colour, chosen from its name.
 */
package server;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

class PageApi {
    static void register(StandInServer server) {
        server.route("/media", PageApi::picture);
    }

    private static Object picture(StandInServer.Req req) throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (req.path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 80; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new StandInServer.Raw("image/png", out.toByteArray());
    }
}
