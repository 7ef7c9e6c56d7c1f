// Stand-in for the host: does Fabric Loader's and the game window's part, and no more.
// Creates the mod's entrypoints from fabric.mod.json and shows the current screen in a desktop
// window at GUI scale 2, with ticks, key bindings and input passed on as the game would.
package host;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class Launcher {
    private static final int SCALE = 2;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        class_310 mc = class_310.method_1551();
        if (System.getProperty("fabric-api.datagen") != null) {
            FabricDataGenerator gen = new FabricDataGenerator();
            for (Object o : entrypoints("fabric-datagen")) ((DataGeneratorEntrypoint) o).onInitializeDataGenerator(gen);
            System.out.println("Data generation done: " + gen.packs.size() + " pack(s) created");
            System.exit(0);
        }
        new java.io.File(mc.field_1697, ".clickcrystals/scripts").mkdirs();
        // Everything runs on the AWT event thread, as the game runs on its render thread.
        SwingUtilities.invokeLater(() -> {
            try {
                startMod();
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the mod", e);
            }
            openWindow();
        });
    }

    /** Creates each main, then each client entrypoint and calls it, as Fabric Loader does. */
    public static void startMod() throws Exception {
        for (Object o : entrypoints("main")) ((ModInitializer) o).onInitialize();
        for (Object o : entrypoints("client")) ((ClientModInitializer) o).onInitializeClient();
    }

    public static List<Object> entrypoints(String kind) throws Exception {
        JsonObject json;
        try (Reader r = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"))) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        List<Object> out = new ArrayList<>();
        JsonArray arr = json.getAsJsonObject("entrypoints").getAsJsonArray(kind);
        if (arr == null) return out;
        // Each entry must be a plain class name with a no-argument constructor. Fabric Loader also
        // accepts object entries with a value and adapter, and Class::member references, which
        // this code cannot load.
        for (JsonElement e : arr) out.add(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
        return out;
    }

    private static void openWindow() {
        class_310 mc = class_310.method_1551();
        int[] mouse = {0, 0};
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                BufferedImage img = new BufferedImage(Math.max(1, mc.guiWidth), Math.max(1, mc.guiHeight), BufferedImage.TYPE_INT_ARGB);
                class_332 ctx = new class_332(img);
                class_437 screen = mc.field_1755;
                ctx.method_25294(0, 0, img.getWidth(), img.getHeight(), 0xFF203040);
                if (screen != null) screen.method_25394(ctx, mouse[0], mouse[1], 0f);
                else ctx.method_51433(mc.font, "No screen open. Press J to open the CCS editor.", 10, 10, 0xFFFFFFFF, true);
                g.drawImage(img, 0, 0, img.getWidth() * SCALE, img.getHeight() * SCALE, null);
            }
        };
        panel.setPreferredSize(new Dimension(mc.guiWidth * SCALE, mc.guiHeight * SCALE));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);

        MouseAdapter mouseInput = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                move(e);
                if (mc.field_1755 != null) mc.field_1755.method_25402(click(e), e.getClickCount() == 2);
            }
            @Override public void mouseReleased(MouseEvent e) {
                move(e);
                if (mc.field_1755 != null) mc.field_1755.method_25406(click(e));
            }
            @Override public void mouseDragged(MouseEvent e) {
                int ox = mouse[0], oy = mouse[1];
                move(e);
                if (mc.field_1755 != null) mc.field_1755.method_25403(click(e), mouse[0] - ox, mouse[1] - oy);
            }
            @Override public void mouseMoved(MouseEvent e) { move(e); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                // The horizontal scroll amount is always 0, unlike the game, which also passes on
                // horizontal wheel movement.
                if (mc.field_1755 != null) mc.field_1755.method_25401(e.getX() / (double) SCALE, e.getY() / (double) SCALE, 0, -e.getPreciseWheelRotation());
            }
            private void move(MouseEvent e) { mouse[0] = e.getX() / SCALE; mouse[1] = e.getY() / SCALE; }
            private class_11909 click(MouseEvent e) {
                int button = SwingUtilities.isRightMouseButton(e) ? 1 : SwingUtilities.isMiddleMouseButton(e) ? 2 : 0;
                return new class_11909(e.getX() / (double) SCALE, e.getY() / (double) SCALE, button, modifiers(e));
            }
        };
        panel.addMouseListener(mouseInput);
        panel.addMouseMotionListener(mouseInput);
        panel.addMouseWheelListener(mouseInput);

        panel.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int key = glfwKey(e);
                // Keys outside glfwKey's list are dropped, while the game passes every key on to
                // the screen or its key bindings.
                if (key < 0) return;
                if (mc.field_1755 == null) KeyBindingHelper.pressKey(key);
                else mc.field_1755.method_25404(new class_11908(key, modifiers(e)));
            }
            @Override public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (mc.field_1755 != null && c >= 32 && c != 127 && c != KeyEvent.CHAR_UNDEFINED) {
                    mc.field_1755.method_25400(new class_11905(c));
                }
            }
        });

        panel.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // The GUI size follows the window at a fixed scale of 2, whereas the game picks
                // its GUI scale from its options and the window size.
                mc.guiWidth = panel.getWidth() / SCALE;
                mc.guiHeight = panel.getHeight() / SCALE;
                if (mc.field_1755 != null) mc.field_1755.method_25410(mc.guiWidth, mc.guiHeight);
            }
        });

        JFrame frame = new JFrame("Minecraft (host stand-in)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        panel.requestFocusInWindow();

        new Timer(50, e -> {
            ClientTickEvents.tick(mc);
            panel.repaint();
        }).start();
    }

    private static int modifiers(InputEvent e) {
        // Only Shift and Control reach the mod, while GLFW's modifier bits in the game also
        // include Alt and Super.
        return (e.isShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (e.isControlDown() ? GLFW.GLFW_MOD_CONTROL : 0);
    }

    /** AWT key code to GLFW key code; -1 for keys the mod does not use. */
    private static int glfwKey(KeyEvent e) {
        int k = e.getKeyCode();
        if ((k >= KeyEvent.VK_A && k <= KeyEvent.VK_Z) || (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9)) return k;
        return switch (k) {
            case KeyEvent.VK_ENTER -> e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? GLFW.GLFW_KEY_KP_ENTER : GLFW.GLFW_KEY_ENTER;
            case KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
            case KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE;
            case KeyEvent.VK_DELETE -> GLFW.GLFW_KEY_DELETE;
            case KeyEvent.VK_TAB -> GLFW.GLFW_KEY_TAB;
            case KeyEvent.VK_LEFT -> GLFW.GLFW_KEY_LEFT;
            case KeyEvent.VK_RIGHT -> GLFW.GLFW_KEY_RIGHT;
            case KeyEvent.VK_UP -> GLFW.GLFW_KEY_UP;
            case KeyEvent.VK_DOWN -> GLFW.GLFW_KEY_DOWN;
            case KeyEvent.VK_HOME -> GLFW.GLFW_KEY_HOME;
            case KeyEvent.VK_END -> GLFW.GLFW_KEY_END;
            case KeyEvent.VK_F2 -> GLFW.GLFW_KEY_F2;
            case KeyEvent.VK_F3 -> GLFW.GLFW_KEY_F3;
            default -> -1;
        };
    }
}
