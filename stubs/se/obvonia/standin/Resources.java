// Stands in for the MobiTime server's resource files (/cgi/mtc/res, ResourceIdentifier): each file with its
// validity. Images named <width>x<height>.png are placeholders: one oval inside the image, in the region's main colour
// for the region's own images, in a colour that its name picks for others (payment methods).
package se.obvonia.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.XUtils;

class Resources {

    private static final int REGION_ALL = -1;
    private static final int TYPE_FILE = 0;
    private static final int COLOR_MAIN = 22;
    private static final int COLOR_NONE = 0xFF808080;
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFFAD1457};
    private static final String[] REGION_IMAGES = {"", "g/hi/", "bg/"};
    private static final byte[] EMPTY_VALIDITY = new byte[0];
    private static final Pattern IMAGE = Pattern.compile(".*?(\\d+)(?:\\.\\d+)?x(\\d+)(?:\\.\\d+)?\\.png");

    interface File {
        byte[] get(int region) throws IOException;
    }

    private final StandInData data;
    final Map<String, File> files = new HashMap<>();

    Resources(StandInData data) {
        this.data = data;
        files.put("about.txt", region -> {
            StandInData.RegionData regionData = data.findRegion(region);
            return regionData == null || regionData.about == null ? null : regionData.about.getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The answer to /cgi/mtc/res?key=<region>/<type>/<id>: the validity, then the checksum and the file. */
    byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        String key = query.get("key");
        if (key == null) {
            throw new StandInServer.Failure(400, "No resource key");
        }
        String[] parts = key.split("/", 3);
        byte[] file = getFile("ALL".equals(parts[0]) ? REGION_ALL : Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
        byte[] checksum = getChecksum(file);

        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writePCountedByteArrayOutput(getValidity(checksum));
        answer.writePCountedByteArray(checksum);
        if (file != null) {
            answer.writeByteArray(file);
        }
        return answer.toByteArray();
    }

    /** The validities of a resource as ResourceValidity.readValidityInput reads them. */
    ByteArrayOutput getValidity(int region, int type, String id) throws IOException {
        return getValidity(getChecksum(getFile(region, type, id)));
    }

    private static ByteArrayOutput getValidity(byte[] checksum) {
        ByteArrayOutput validity = new ByteArrayOutput();
        validity.writePCountedByteArray(checksum);
        ByteArrayOutput validities = new ByteArrayOutput();
        validities.writePCountedByteArrayOutput(validity);
        return validities;
    }

    private static byte[] getChecksum(byte[] file) {
        return file == null ? EMPTY_VALIDITY : XUtils.SHA1Encode(file);
    }

    // The file a resource names, or null where there is none
    private byte[] getFile(int region, int type, String id) throws IOException {
        StandInData.PolicyData policy = data.findPolicy(region, id);
        if (type == TYPE_FILE && policy != null) {
            return policy.text.getBytes(StandardCharsets.UTF_8);
        }
        File named = files.get(id);
        if (type == TYPE_FILE && named != null) {
            return named.get(region);
        }
        if (type == Timetables.TYPE_TIMETABLE2) {
            return new Timetables(data).getFile(region, id);
        }
        Matcher image = IMAGE.matcher(id);
        if (type == TYPE_FILE && data.texts != null && data.texts.containsKey(id)) {
            return data.texts.get(id).getBytes(StandardCharsets.UTF_8);
        }
        if (type != TYPE_FILE || !image.matches()) {
            return null;
        }
        int width = Integer.parseInt(image.group(1));
        int height = Integer.parseInt(image.group(2));
        String name = id.substring(0, image.start(1));
        int color = Arrays.asList(REGION_IMAGES).contains(name) ? getMainColor(region) : COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = png.createGraphics();
        graphics.setColor(new Color(color, true));
        graphics.fillOval(width / 20, height / 20, width - width / 10, height - height / 10);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        return out.toByteArray();
    }

    private int getMainColor(int region) {
        StandInData.RegionData regionData = data.findRegion(region);
        String color = regionData != null ? regionData.colors.get(COLOR_MAIN) : null;
        return color != null ? StandInData.color(color) : COLOR_NONE;
    }
}
