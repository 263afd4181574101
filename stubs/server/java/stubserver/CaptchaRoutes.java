/*
 * Stand-in backend area (not the real service): the built-in captcha. POST base/captcha makes one:
 * a random 4-digit answer kept under a new id, and its picture (the digits drawn as plain bars in
 * a PNG, base64). check(body) is how the areas a captcha guards read the fields that
 * CaptchaParamsBuilder wrote (captchaProvider "builtin", captchaId, captchaValue): each captcha
 * answers once, and a wrong or unknown one is refused.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public final class CaptchaRoutes implements StubServer.Routes {
    /** Segments a-g of each digit, as bits 0-6 (a top, b top right, c bottom right, d bottom, e bottom left, f top left, g middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Captcha id -> its answer, until it is checked. */
    private final Map<String, String> answers = new HashMap<>();
    private final Random random = new Random();
    private int nextId;

    @Override
    public void register(StubServer server) {
        server.on("POST", "base/captcha", req -> make());
    }

    @Override
    public synchronized void reset(StubServer.Seed seed) {
        answers.clear();
        nextId = 1;
    }

    private synchronized Object make() throws IOException {
        String id = "c" + nextId++;
        String answer = String.format("%04d", random.nextInt(10000));
        answers.put(id, answer);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("captchaId", id);
        data.put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(draw(answer)));
        return StubServer.ok(data);
    }

    /** The answer of a captcha not checked yet (what a user reads off the picture), or null. */
    public synchronized String answerFor(String captchaId) {
        return answers.get(captchaId);
    }

    /** Null when the body carries no built-in captcha or a right answer; else the refusal. */
    public synchronized Map<String, Object> check(JsonObject body) {
        if (!body.has("captchaProvider") || !"builtin".equals(body.get("captchaProvider").getAsString())) return null;
        String id = body.has("captchaId") ? body.get("captchaId").getAsString() : "";
        String value = body.has("captchaValue") ? body.get("captchaValue").getAsString() : "";
        String answer = answers.remove(id);
        return answer != null && answer.equals(value) ? null : StubServer.fail(1003, "图形验证码错误");
    }

    private static byte[] draw(String digits) throws IOException {
        BufferedImage img = new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 64);
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < digits.length(); i++) {
            int s = SEGMENTS[digits.charAt(i) - '0'], x = 12 + i * 38, y = 8;
            int[][] bars = {{x, y, 24, 4}, {x + 20, y, 4, 24}, {x + 20, y + 24, 4, 24}, {x, y + 44, 24, 4},
                    {x, y + 24, 4, 24}, {x, y, 4, 24}, {x, y + 22, 24, 4}};
            for (int b = 0; b < 7; b++) if ((s >> b & 1) != 0) g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
