import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 3D scene's cars: their parts and colour follow the profile, their place follows the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    // Part 0 at level 2, part 1 none (its default model), part 2 at level 3, part 3 at level 1:
    // each 2-bit field holds the level plus one, and a part's id is 5006 + variant + part * 4.
    private static final int PARTS = 2 | 0 << 2 | 3 << 4 | 1 << 6;
    private static final String PART_IDS = "5007 5010 5016 5018";
    private static GameMidlet midlet;
    private static Menus menus;
    private static Race race;
    private static Texture texture;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        midlet = Emulator.start();
        menus = new Menus(midlet);
        race = new Race(midlet);
        menus.toMainMenu();
    }

    static Mascot3DManager scene() throws Exception {
        return (Mascot3DManager) Emulator.field(midlet, "renderer3D");
    }

    /** The group holding the car's body model and its parts. */
    static NodeGroup body(int slot) throws Exception {
        NodeGroup car = (NodeGroup) ((RenderNode[]) Emulator.field(scene(), "nodes"))[slot];
        return (NodeGroup) ((NodeGroup) car.child(0)).child(0);
    }

    /** The part ids in the group; the body model (id 0) and the parts must share one texture. */
    static String parts(NodeGroup group) throws Exception {
        String ids = "";
        texture = null;
        Vector children = (Vector) Emulator.field(group, "children");
        for (int i = 0; i < children.size(); i++) {
            RenderNode child = (RenderNode) children.elementAt(i);
            boolean part = child.id >= 5006 && child.id < 5030;
            ids += part ? (ids.length() > 0 ? " " : "") + child.id : "";
            if (child instanceof FigureSprite && (part || child.id == 0)) {
                assertTrue("texture of node " + child.id, child.getTexture() != null && (texture == null || texture == child.getTexture()));
                texture = child.getTexture();
            }
        }
        return ids;
    }

    static void garageAwait(final int mode) throws Exception {
        Emulator.await("garage mode " + mode, 20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object garage = Emulator.field(midlet, "garageView");
                return garage != null && ((Boolean) Emulator.field(garage, "ready")).booleanValue() && Emulator.intField(garage, "mode") == mode;
            }
        });
    }

    /** The garage shows the parts on the car and a copy under the floor's reflection. */
    static void assertGarageParts(String ids) throws Exception {
        assertEquals(ids, parts((NodeGroup) body(0).findChild(5004)));
        Texture reflection = texture;
        assertEquals(ids, parts(body(0)));
        assertSame(reflection, texture);
    }

    @Test
    public void aPartsAndColourFollowTheProfileInTheGarageTheMenuAndTheRace() throws Exception {
        int car = midlet.playerProfile.selectedCar;
        midlet.playerProfile.setLevel(car, PARTS);
        midlet.playerProfile.setLimit(0xff3050c0, car);
        menus.choose(TextResources.getString(TextResources.TEXT_SOLO));
        menus.awaitState(9);
        menus.choose(TextResources.getString(TextResources.TEXT_PLAY));
        garageAwait(0);
        assertGarageParts(PART_IDS);
        // Slot 0's level list opens on the level after the stored one and previews each level.
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        garageAwait(1);
        assertGarageParts("5008 5010 5016 5018");
        Emulator.press(midlet, Emulator.UP);
        assertGarageParts("5006 5010 5016 5018");
        Emulator.press(midlet, Emulator.DOWN);
        assertGarageParts("5008 5010 5016 5018");
        // Leaving the list without buying puts the profile's part back, also after another slot's list.
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        garageAwait(0);
        assertGarageParts(PART_IDS);
        Emulator.press(midlet, Emulator.DOWN);
        Emulator.press(midlet, Emulator.FIRE);
        garageAwait(1);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        garageAwait(0);
        Emulator.press(midlet, Emulator.UP);
        Emulator.press(midlet, Emulator.FIRE);
        garageAwait(1);
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        garageAwait(0);
        assertGarageParts(PART_IDS);
        Texture garage = texture;

        // Back in the menu the car is built again from the profile, with a freshly tinted texture.
        Emulator.press(midlet, Emulator.SOFT_RIGHT);
        menus.awaitState(9);
        assertEquals(PART_IDS, parts(body(0)));
        assertTrue(texture != null && texture != garage);

        race.start(0, 1, 1, false, car, 0);
        assertEquals(PART_IDS, parts(body(0)));
        assertNotNull("the player's shadow", body(0).findChild(5002));
        parts(body(1));
        assertNotNull("the computer's car", texture);
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        menus.awaitState(4);
    }

    /** Textures are 8-bit bitmaps whose rows are padded to four bytes, as bitmap readers expect. */
    @Test
    public void cATextureOfAnyWidthReadsBackPixelForPixel() throws Exception {
        int[] argb = {0xff0000ff, 0xff00ff00, 0xffff0000, 0xff00ff00, 0xffff0000, 0xff0000ff};
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(BmpEncoder.toBmp(argb, 3, 2, 0xffffff)));
        for (int i = 0; i < argb.length; i++) {
            assertEquals(argb[i], image.getRGB(i % 3, i / 3));
        }
    }

    /** The car's node sits at its place in scene units. */
    static void assertPlaced(Vehicle car) throws Exception {
        AffineTrans world = new AffineTrans();
        ((RenderNode[]) Emulator.field(scene(), "nodes"))[car.slotId].copyViewTransform(world);
        assertEquals(Mascot3DManager.toUnits(car.posX), world.m03);
        assertEquals(0, world.m13);
        assertEquals(Mascot3DManager.toUnits(car.posY), world.m23);
    }

    /** Puts b at this offset from a and asks the scene, both ways round, whether they touch. */
    static boolean touch(Vehicle a, Vehicle b, int dx, int dz) throws Exception {
        b.setPosition(a.posX + dx, a.posY + dz);
        assertEquals(scene().collides(a, b), scene().collides(b, a));
        return scene().collides(a, b);
    }

    @Test
    public void bTheCarsSitWhereTheRaceMovesThemAndCollideOnlyWhenTheyOverlap() throws Exception {
        race.start(0, 1, 1, false, 0, 0);
        Vehicle player = race.player();
        Vehicle computer = (Vehicle) Emulator.field(race.view(), "computer");
        int x = player.posX, z = player.posY, heading = player.heading;
        race.drive(2000);
        Emulator.hold(midlet, Emulator.LEFT, 500);
        Emulator.press(midlet, Emulator.SOFT_LEFT);
        race.awaitState(5);
        assertTrue(player.posX != x && player.posY != z && player.heading != heading);
        assertPlaced(player);
        assertPlaced(computer);

        // Side by side and nose to tail facing the same way, then crossways ahead.
        int w = player.sizeX, l = player.sizeZ;
        player.setHeading(0);
        computer.setHeading(0);
        assertTrue(touch(player, computer, w / 2, 0));
        assertFalse(touch(player, computer, w * 5 / 4, 0));
        assertTrue(touch(player, computer, 0, -l * 3 / 4));
        assertFalse(touch(player, computer, 0, -l * 5 / 4));
        computer.setHeading(FixedMath.fromInt(90));
        assertTrue(touch(player, computer, 0, l / 2 + w / 4));
        assertFalse(touch(player, computer, 0, l / 2 + w * 3 / 4));
        race.choose(TextResources.getString(TextResources.TEXT_QUIT));
        menus.awaitState(4);
    }
}
