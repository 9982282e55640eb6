/*
 * Builds, updates and draws MascotCapsule micro3d scenes of cars: a garage-model scene with a
 * floor and a mirrored car (mode 0), a track scene with up to four cars, shadows, flames and
 * labels (mode 1), and a lone tilted car (mode 2). setupBackground picks the scene after setup has
 * run, and mode 0 also needs setCarView to have placed the player car first. Each scene is a tree
 * of NodeGroup, FigureSprite and MeshPrimitive nodes under worldRoot, plus a road tree drawn
 * before it, and the nodes array holds the pieces other methods address by slot. Each car is three
 * nested groups, so moveNode sets its x, y and z rotations on different levels, while
 * translateNode and nudgeNode act on the whole car. paint fills the mode's background, renders
 * through Graphics3D into an offscreen image when there is one, and copies that image to the
 * screen; collides and isBlocked test cars in each other's frames.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mascot3DManager
{
  /**
   * Static scratch objects reused by collides, moveNode, nudgeNode and the scene builders. Every
   * instance shares them, and a callee may overwrite scratchVector, so each user sets the
   * components it needs right before passing it on, and calls must not interleave.
   */
  private static AffineTrans scratchTransform = new AffineTrans();
  private static Vector3D scratchVector = new Vector3D();
  /**
   * Uniform scale applied to every loaded figure. It is also folded into maxRangeRatio, so toUnits
   * and the figure scale change together.
   */
  private static final int unitScale = FixedMath.fromFloat(2.0f);
  private static final int maxRange = FixedMath.fromFloat(39.37f);
  /**
   * Factor that toUnits multiplies by. It is computed at class load, before any instance field
   * initializer below calls toUnits.
   */
  private static final int maxRangeRatio = FixedMath.mul(maxRange, unitScale);
  /**
   * Distances below pass through toUnits and angles through TransformHelper.toUnitAngle; lapLineZ
   * and the shadow sizes stay plain FixedMath values.
   */
  private final int groundClearance = toUnits(FixedMath.fromFloat(0.3f));
  private final int lapLineZ = FixedMath.fromFloat(0.4f);
  private final int shadowWidth = FixedMath.fromFloat(3.5f);
  private final int shadowLength = FixedMath.fromFloat(8.75f);
  private final int cameraX = toUnits(FixedMath.fromFloat(0.0f));
  private final int cameraY = toUnits(FixedMath.fromFloat(0.25f));
  private final int cameraZOffset = toUnits(FixedMath.fromFloat(2.25f));
  private final int carSpacing = TransformHelper.toUnitAngle(FixedMath.fromFloat(22.0f));
  private final int cameraTargetX = -toUnits(FixedMath.fromFloat(1.0f));
  private final int cameraTargetY = toUnits(FixedMath.fromFloat(1.75f));
  private final int minCameraDistance = toUnits(FixedMath.fromFloat(7.95f));
  private final int cameraDistance = toUnits(FixedMath.fromFloat(6.25f)) + Math.abs(cameraTargetX);
  private final int garageOffset = TransformHelper.toUnitAngle(FixedMath.fromFloat(8.25f));
  private final int floorX = toUnits(FixedMath.fromFloat(25.0f));
  private final int floorZ = toUnits(FixedMath.fromFloat(25.0f));
  private final int fieldOfView = TransformHelper.toUnitAngle(FixedMath.fromFloat(45.0f));
  private final int steerLimitNarrow = TransformHelper.toUnitAngle(FixedMath.fromFloat(10.5f));
  private final int steerLimitWide = TransformHelper.toUnitAngle(FixedMath.fromFloat(3.0f));
  private final int steerWobble = toUnits(FixedMath.fromFloat(0.1f));
  private final int steerStep = TransformHelper.toUnitAngle(4096);
  private final int lapLineHeight = toUnits(FixedMath.fromInt(0));
  private final int verticalOffset = toUnits(FixedMath.fromInt(0));
  private final int shadowHeight = toUnits(FixedMath.fromInt(0));
  /**
   * One row per background variant, indexed by loadBackground, so valid variants are 0 to 2.
   * Column 0 feeds skyColor and both columns feed composeBackground; skyBackgroundColors below is
   * the parallel clearColor table.
   */
  private final int[][] skyGradients = { { 10801382, 16765640 }, { 4352421, 12879216 }, { 1052688, 8267008 } };
  /**
   * Road model number minus one for each template index, one row per track variant. loadTrack
   * reads row variant - 1, so only variants 1 and 2 work, and the row lengths 7 and 9 match the
   * template counts loadTrack uses.
   */
  private final int[][] roadVariants = { { 0, 1, 2, 3, 4, 6, 6 }, { 3, 3, 2, 3, 4, 5, 6, 7, 8 } };
  private final int[] skyBackgroundColors = { 1845522, 1845522, 0 };
  private CameraView camera;
  private Graphics3D renderer;
  private NodeGroup worldRoot;
  private NodeGroup trackRoot;
  private NodeGroup trackRoadRoot;
  private AffineTrans tempTransform;
  private GameMidlet midlet;
  private MeshPrimitive floorSprite;
  private Effect3D effect;
  private Image backgroundImage;
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  /**
   * Twelve slots: 0 and 1 hold the player and opponent car roots, 2 to 5 the label sprites, 6 and
   * 7 their flame groups, 8 an extra car and 9 a copy of the opponent, with 10 and 11 as their
   * flames.
   */
  private RenderNode[] nodes;
  private FigureSprite[] trackSegments;
  private FigureSprite[] trackRoadSegments;
  private Texture mainTexture;
  private float[] matrixBuffer;
  private float[] vectorBuffer;
  /**
   * Per-slot copies of carPosition and carRotation, made when a car node is built. initGame,
   * initRenderer and setViewport read nodeRotations[slot] to place flames and the camera.
   */
  private int[][] nodePositions;
  private int[][] nodeRotations;
  /**
   * The texture-coordinate arrays of the two original flame meshes, cut from the left and right
   * halves of the flame image; randomizeFlames swaps meshes between them.
   */
  private int[][] flameTextureCoords;
  private int[] carPosition;
  private int[] carRotation;
  /**
   * Set by updateCamera from the view width and cameraPitch. setViewport, initRenderer and
   * createGarageScene use it to decide how far back the camera goes.
   */
  private int cameraAngle;
  private int cameraNear;
  private int cameraFar;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  /**
   * Pixel x at which paint starts tiling the background every 128 pixels. moveNode keeps it at
   * zero or below.
   */
  private int scrollOffset;
  private int backgroundY;
  private int skyColor;
  private int clearColor;
  private int opponentCarIndex;
  public int carIndex;
  /**
   * Scene kind from setupBackground: 0, 1 or 2, or -1 when paint draws nothing. paint and
   * updateCarView branch on it, and updateCamera adjusts the angle only in mode 1.
   */
  private int renderMode;
  private int cameraPitch;
  private int cameraDepth;
  /**
   * Base perspective angle from updateCamera; accelerate adds steerOffset on top of it.
   */
  private int steerBase;
  private int steerOffset;
  private int cameraMode;
  public int trackLength;
  private boolean compact;
  /**
   * When true, paint draws straight into the Graphics it is given instead of using the offscreen
   * image.
   */
  private boolean hideOffscreen = false;

  /**
   * Reads the three car.dat values once per instance. carRotation holds the same values converted
   * with toUnits, and both arrays are copied per slot whenever a car node is built.
   */
  public Mascot3DManager()
  {
    this.carPosition = new int[3];
    readCarData(this.carPosition);
    this.carRotation = new int[3];
    for (int i = 0; i < 3; i++)
    {
      this.carRotation[i] = toUnits(this.carPosition[i]);
    }
  }

  /**
   * Must run before setupBackground or setCarView, because it allocates the nodes array and the
   * per-slot tables they fill; camera, renderer and worldRoot stay unset here.
   */
  public final void setup(GameMidlet midlet, int viewWidth, int viewHeight)
  {
    this.midlet = midlet;
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;

    this.tempTransform = new AffineTrans();
    this.nodes = new RenderNode[12];
    this.nodePositions = new int[12][];
    this.nodeRotations = new int[12][];
    this.scrollOffset = 0;
    this.clearColor = 0;
  }

  /**
   * Builds a fresh car node in slot 0 for the player or slot 1 for the opponent. lvl becomes the
   * parts value for attachCarParts and limit the colour for setPosition. The node is not attached
   * to any parent here.
   */
  public final void setCarView(boolean player, int index, int lvl, int limit)
  {
    if (player)
    {
      this.carIndex = index;
      createCarNode(0, index, lvl, limit);
    }
    else {
      this.opponentCarIndex = index;
      createCarNode(1, index, lvl, limit);
    }
  }

  /**
   * Swaps a car for the one in profile slot while keeping it in worldRoot. The old node is removed
   * first because setCarView overwrites nodes[nodeIndex]. The new node lacks the extras the scene
   * builder added, so mode 0 reattaches floor and reflection and mode 2 reapplies the carSpacing
   * tilt, both to slot 0.
   */
  public final void updateCarView(boolean player, int slot)
  {
    int nodeIndex;
    if (player)
      nodeIndex = 0;
    else {
      nodeIndex = 1;
    }
    this.worldRoot.removeChild(this.nodes[nodeIndex]);
    setCarView(player, slot, this.midlet.playerProfile.getLevel(slot), this.midlet.playerProfile.getLimit(slot));
    if (this.renderMode == 0)
    {
      initFloor();
      this.nodes[0].translate(0, 0, 0);
    }
    else if (this.renderMode == 2) {
      scratchVector.x = this.carSpacing;
      scratchVector.y = 0;
      scratchVector.z = 0;
      findChildAt(this.nodes[0], 0).rotate(scratchVector);
    }
    this.worldRoot.addChild(this.nodes[nodeIndex]);
  }

  /**
   * Stores the view rectangle, builds the scene for mode, and stores renderMode only after the
   * builder returns, so updateCamera and paint called inside the builder still see the previous
   * mode. A null img keeps the current backgroundImage; an unknown mode sets -1.
   */
  public final void setupBackground(int mode, int x, int y, int w, int h, int playerCar, int playerParts, int playerColor, int opponentCar, int opponentParts, int opponentColor, Image img)
  {
    this.viewX = x;
    this.viewY = y;
    this.viewWidth = w;
    this.viewHeight = h;
    if (img != null)
      this.backgroundImage = img;
    switch (mode)
    {
    case 0:
      createGarageScene(playerCar, playerParts, playerColor);
      this.renderMode = 0;
      break;
    case 1:
      initGame(playerCar, playerParts, playerColor, opponentCar, opponentParts, opponentColor);
      this.renderMode = 1;
      break;
    case 2:
      initRenderer(playerCar, playerParts, playerColor);
      this.renderMode = 2;
      break;
    default:
      this.renderMode = -1;
    }
  }

  /**
   * Rebuilds the optional parts on a car's inner group (depth 2) from the packed parts value.
   * Every id from 5006 to 5029 is removed first, from the body and from the mirrored copy 5004 if
   * present, so repeated calls do not stack parts. The texture is read before that removal and
   * given to each new part.
   */
  public final void attachCarParts(int carIdx, int slot, int parts)
  {
    NodeGroup body = findChildAt(this.nodes[slot], 2);
    Texture texture = body.getTexture();
    if (body != null)
    {
      NodeGroup reflection = (NodeGroup)body.findChild(5004);
      for (int id = 5006; id < 5030; id++)
      {
        body.removeChildById(id);
        if (reflection != null) {
          reflection.removeChildById(id);
        }
      }
      FigureSprite part;
      int variant;
      // extractChoice giving 0 means no choice and makes variant -1. Parts 1 and 2 then fall back
      // to buildModSingle, while parts 0 and 3 are left off. Each part also goes onto the
      // reflection as a copy, so the mirrored car shows the same set.
      if ((variant = MascotStageScreen.extractChoice(parts, 0) - 1) > -1)
      {
        part = buildModPart(carIdx, 0, variant);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null) {
          reflection.addChild(part.copy());
        }
      }
      if ((variant = MascotStageScreen.extractChoice(parts, 1) - 1) > -1) {
        part = buildModPart(carIdx, 1, variant);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null) {
          reflection.addChild(part.copy());
        }
      }
      else {
        part = buildModSingle(carIdx, 1);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null) {
          reflection.addChild(part.copy());
        }
      }
      if ((variant = MascotStageScreen.extractChoice(parts, 2) - 1) > -1) {
        part = buildModPart(carIdx, 2, variant);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null) {
          reflection.addChild(part.copy());
        }
      }
      else {
        part = buildModSingle(carIdx, 2);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null) {
          reflection.addChild(part.copy());
        }
      }
      if ((variant = MascotStageScreen.extractChoice(parts, 3) - 1) > -1) {
        part = buildModPart(carIdx, 3, variant);
        part.setTexture(texture);
        body.addChild(part);
        if (reflection != null)
          reflection.addChild(part.copy());
      }
    }
  }

  /**
   * Shows or hides segment index in the trackRoot and trackRoadRoot lists together. An index
   * outside 0 to trackLength - 1 is ignored; loadTrack must have filled both arrays.
   */
  public final void setTrackSegmentVisible(int index, boolean visible)
  {
    if ((index >= this.trackSegments.length) || (index < 0)) {
      return;
    }
    this.trackSegments[index].visible = visible;
    this.trackRoadSegments[index].visible = visible;
  }

  /**
   * Picks the sky colours for variant 0 to 2 and composes the background from the course picture
   * with the two gradient colours, adding clouds for variants 0 and 1. Any failure, including an
   * out-of-range variant, is swallowed, and fields already set before the failing step keep their
   * new values.
   */
  public final void loadBackground(int variant)
  {
    try
    {
      this.skyColor = (0xFF000000 | this.skyGradients[variant][0]);
      this.clearColor = this.skyBackgroundColors[variant];
      // Course 1 selects the city picture and every other course the forest one.
      Image image = TextResources.loadImage(this.midlet.getCourse() == 1 ? "/city.png" : "/forest.png");
      Image cloudImage = TextResources.loadImage("/clouds.png");
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      this.backgroundImage = TextResources.composeBackground(width, 128, this.skyGradients[variant][0], this.skyGradients[variant][1], pixels, width, height, true);
      if ((variant == 0) || (variant == 1)) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the clouds' top-left corner sits at (0,
        // 32).
        this.backgroundImage.getGraphics().drawImage(cloudImage, 0, 32, 20);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the stored array itself, so a caller's writes change the slot's data.
   */
  public final int[] getNodePositions(int index) {
    return this.nodePositions[index];
  }

  /**
   * Each axis goes through toUnits before translate; index -1 addresses the camera instead of a
   * node.
   */
  public final void translateNode(int nodeIndex, int xUnits, int yUnits, int zUnits)
  {
    int i = toUnits(xUnits);
    int j = toUnits(yUnits);
    int k = toUnits(zUnits);
    if (nodeIndex == -1)
      this.camera.translate(i, j, k);
    else
      this.nodes[nodeIndex].translate(i, j, k);
  }

  /**
   * Sets an absolute rotation about one axis. The first nonzero of alongX, alongY and alongZ picks
   * the axis and its sign the direction, and all zero gives a zero rotation. For cars in slots 0,
   * 1, 8 and 9 each axis goes to its own level (x to inner, y to root, z to middle), so setting
   * one axis leaves the others intact; other nodes take the vector whole, and -1 means the camera.
   */
  public final void moveNode(int nodeIndex, int amount, int alongX, int alongY, int alongZ)
  {
    Vector3D vector = scratchVector;
    int angle = TransformHelper.toUnitAngle(amount);
    vector.set(0, 0, 0);
    if (alongX > 0) {
      vector.x = angle;
    }
    else if (alongX < 0) {
      vector.x = (-angle);
    }
    else if (alongY > 0) {
      vector.y = angle;
    }
    else if (alongY < 0) {
      vector.y = (-angle);
    }
    else if (alongZ > 0) {
      vector.z = angle;
    }
    else if (alongZ < 0) {
      vector.z = (-angle);
    }

    if (nodeIndex == -1) {
      if (vector.y != 0)
      {
        // Background scrolls with the camera's heading
        this.scrollOffset = ((int)(-1.4222223F * FixedMath.toInt(amount)));
        // Positive offsets are lowered in steps of 128 until they reach zero or below, so the
        // first tile starts at or left of x 0. Since 1.4222223 is 128 / 90, toInt(amount) -45
        // gives 64 and then -64, while 45 gives -64 unchanged.
        if (this.scrollOffset > 0)
        {
          while (this.scrollOffset > 0)
            this.scrollOffset -= 128;
        }
      }
      this.camera.setRotation(vector);
      return;
    }
    if ((nodeIndex == 0) || (nodeIndex == 1) || (nodeIndex == 8) || (nodeIndex == 9)) {
      NodeGroup group;
      if (alongX != 0) {
        group = findChildAt(this.nodes[nodeIndex], 2);
      }
      else if (alongY != 0)
        group = findChildAt(this.nodes[nodeIndex], 0);
      else {
        group = findChildAt(this.nodes[nodeIndex], 1);
      }
      group.setRotation(vector);
    }
    else
    {
      this.nodes[nodeIndex].setRotation(vector);
    }
  }

  /**
   * Picks the axis exactly as moveNode does, but calls rotate on the camera or the node's root
   * rather than setRotation on a nesting level.
   */
  public final void nudgeNode(int nodeIndex, int amount, int px, int py, int pz)
  {
    Vector3D vector = scratchVector;
    int angle = TransformHelper.toUnitAngle(amount);
    vector.set(0, 0, 0);
    if (px > 0) {
      vector.x = angle;
    }
    else if (px < 0) {
      vector.x = (-angle);
    }
    else if (py > 0) {
      vector.y = angle;
    }
    else if (py < 0) {
      vector.y = (-angle);
    }
    else if (pz > 0) {
      vector.z = angle;
    }
    else if (pz < 0) {
      vector.z = (-angle);
    }

    if (nodeIndex == -1)
      this.camera.rotate(vector);
    else
      this.nodes[nodeIndex].rotate(vector);
  }

  /**
   * An index past the end of the array or an empty slot is ignored.
   */
  public final void setNodeVisible(int nodeIndex, boolean visible)
  {
    if ((nodeIndex >= this.nodes.length) || (this.nodes[nodeIndex] == null))
      return;
    this.nodes[nodeIndex].visible = visible;
  }

  /**
   * Draws the mode's background and then the 3D scene. The target is the offscreen image when one
   * exists and hideOffscreen is false, otherwise graphics, and the offscreen image is finally
   * copied to (viewX, viewY). The road tree is rendered before worldRoot because it is not part of
   * worldRoot.
   */
  public final void paint(Graphics graphics)
  {
    Graphics target;
    if ((this.offscreenGraphics != null) && (!this.hideOffscreen))
      target = this.offscreenGraphics;
    else {
      target = graphics;
    }
    switch (this.renderMode)
    {
    case 0:
      target.setColor(this.clearColor);
      target.fillRect(0, 0, this.viewWidth, this.viewHeight);
      break;
    case 1:
      if (this.backgroundImage != null)
      {
        // Mode 1 fills the sky colour from the top down to backgroundY + 128, a fixed ground
        // colour below that, and then tiles the background every 128 pixels from scrollOffset
        // until the view width is reached. For example, -64 on a 176-wide view draws tiles at -64
        // and 64 and stops at 192.
        int offset = this.scrollOffset;
        target.setColor(this.skyColor);
        target.fillRect(0, 0, this.viewWidth, this.backgroundY + 128);
        target.setColor(5199406);
        target.fillRect(0, this.backgroundY + 128, this.viewWidth, this.viewHeight);
        while (offset < this.viewWidth)
        {
          target.drawImage(this.backgroundImage, offset, this.backgroundY, 20);
          offset += 128;
        }
      }
      break;
    case 2:
      if (this.backgroundImage == null)
      {
        target.setColor(this.clearColor);
        target.fillRect(0, 0, this.viewWidth, this.viewHeight);
      }
      else {
        target.drawImage(this.backgroundImage, 0, 0, 20);
      }
      break;
    default:
      break;
    }
    if (this.renderMode != -1)
    {
      try {
        if (this.worldRoot != null)
        {
          // The target is bound once for both trees and flushed once after them; any render
          // exception is swallowed.
          this.renderer.bind(target);
          if (this.trackRoadRoot != null) {
            this.trackRoadRoot.render(this.renderer, this.camera, this.effect, 0, 0);
          }
          this.worldRoot.render(this.renderer, this.camera, this.effect, 0, 0);
          this.renderer.flush();
        }
      } catch (Exception e) {
      }
      finally {
        // Release runs even if rendering throws, so the target bound above is never left bound.
        if (this.worldRoot != null)
          this.renderer.release(target);
      }
      if ((this.offscreenImage != null) && (!this.hideOffscreen))
        graphics.drawImage(this.offscreenImage, this.viewX, this.viewY, 20);
    }
  }

  /**
   * Drops every reference the manager holds so its 3D objects and images can be collected, then
   * requests a collection. setup and setupBackground have to run again before the instance is
   * used.
   */
  public final void release() {
    this.camera = null;
    this.renderer = null;
    this.worldRoot = null;
    this.tempTransform = null;
    this.midlet = null;
    this.nodes = null;
    this.trackSegments = null;
    this.nodePositions = null;
    this.nodeRotations = null;
    this.matrixBuffer = null;
    this.vectorBuffer = null;
    this.mainTexture = null;
    this.trackRoot = null;
    this.trackRoadRoot = null;
    this.effect = null;
    this.backgroundImage = null;
    this.offscreenImage = null;
    this.offscreenGraphics = null;
    this.nodes = null;
    this.trackSegments = null;
    this.trackRoadSegments = null;
    this.nodePositions = null;
    this.nodeRotations = null;
    this.matrixBuffer = null;
    this.vectorBuffer = null;
    this.flameTextureCoords = null;
    this.floorSprite = null;
    System.gc();
  }

  /**
   * Tears a scene down but keeps the player car object in nodes[0]. Mode 0 removes floor 5005 and
   * reflection 5004; mode 1 strips shadows 5002 and 5003 and flames 5007 and 5008 from the cars,
   * detaches the labels and drops the track; mode 2 drops only the offscreen image. Every mode
   * then detaches nodes[0], empties the other slots and clears the camera and renderer.
   */
  public final void unload(int mode)
  {
    RenderNode child;
    NodeGroup group = (NodeGroup)this.nodes[0];
    switch (mode)
    {
    case 0:
      if ((child = group.findChild(5005)) != null) {
        group.removeChild(child);
      }
      if ((child = group.findChild(5004)) != null) {
        group.removeChild(child);
      }
      this.floorSprite = null;
      this.nodes[0].translate(0, 0, 0);
      break;
    case 1:
      if ((child = group.findChild(5002)) != null) {
        group.removeChild(child);
      }
      if ((child = group.findChild(5007)) != null) {
        group.removeChild(child);
      }
      group = (NodeGroup)this.nodes[1];
      if (group != null)
      {
        if ((child = group.findChild(5003)) != null) {
          group.removeChild(child);
        }
        if ((child = group.findChild(5008)) != null) {
          group.removeChild(child);
        }
      }
      group = (NodeGroup)this.nodes[8];
      if (group != null)
      {
        if ((child = group.findChild(5002)) != null) {
          group.removeChild(child);
        }
        if ((child = group.findChild(5007)) != null) {
          group.removeChild(child);
        }
      }
      group = (NodeGroup)this.nodes[9];
      if (group != null)
      {
        if ((child = group.findChild(5003)) != null) {
          group.removeChild(child);
        }
        if ((child = group.findChild(5008)) != null) {
          group.removeChild(child);
        }
      }
      for (int i = 0; i < 4; i++) {
        if ((this.nodes[(2 + i)] != null) && (this.nodes[(2 + i)].parent != null)) {
          this.nodes[(2 + i)].parent.removeChild(this.nodes[(2 + i)]);
        }
      }
      this.backgroundImage = null;
      this.flameTextureCoords = null;
      this.trackRoot = null;
      this.worldRoot = null;
      this.trackRoadRoot = null;
      resetStateAll();
      break;
    case 2:
      this.offscreenImage = null;
    }

    if ((group = this.nodes[0].parent) != null) {
      group.removeChild(this.nodes[0]);
    }
    for (int i = 0; i < this.nodes.length; i++)
      if (i != 0)
        this.nodes[i] = null;
    // Amount 0 along x, then y, then z reaches the inner, root and middle groups of node 0 in
    // turn, clearing the rotation at each nesting level.
    moveNode(0, 0, 4096, 0, 0);
    moveNode(0, 0, 0, 4096, 0);
    moveNode(0, 0, 0, 0, 4096);
    this.camera = null;
    this.renderer = null;
    this.worldRoot = null;
    this.trackSegments = null;
    this.matrixBuffer = null;
    this.vectorBuffer = null;
    this.mainTexture = null;
    System.gc();
  }

  /**
   * Shows both main cars again and drops any accelerate offset; the perspective itself changes
   * only at the next accelerate or camera update.
   */
  public final void resetStateAll()
  {
    if (this.nodes[0] != null)
      this.nodes[0].visible = true;
    if (this.nodes[1] != null)
      this.nodes[1].visible = true;
    this.steerOffset = 0;
  }

  /**
   * Tests vehicle A's footprint against B's in B's frame. B's sizeX and sizeZ, halved after
   * toUnits, form the rectangle. A's transform array supplies four corners as x, y, z, w groups of
   * four floats, which are mapped into B's node frame with the relative transform between the two
   * nodes. matrixBuffer exists only after initGame.
   */
  public final boolean collides(Vehicle vehicleA, Vehicle vehicleB)
  {
    AffineTrans transform = scratchTransform;
    float maxX;
    float minX = -(maxX = FixedMath.toFloat(toUnits(vehicleB.sizeX)) / 2.0F);
    float maxZ;
    float minZ = -(maxZ = FixedMath.toFloat(toUnits(vehicleB.sizeZ)) / 2.0F);

    int[] corners = vehicleA.transform;
    for (int n = 0; n < corners.length; n++)
      this.matrixBuffer[n] = FixedMath.toFloat(toUnits(corners[n]));
    this.nodes[vehicleA.slotId].setTransformTo(this.nodes[vehicleB.slotId], transform);

    TransformHelper.transformVertices(transform, this.matrixBuffer, 0);
    // Each edge runs from corner n to corner n + 1, with the index wrapping mod 16 so the fourth
    // edge closes back to corner 0. Using Cohen–Sutherland outcodes, an edge counts as a hit when
    // its ends share no outside bit, with no further clipping: codes 8 and 4 hit, codes 8 and 10
    // do not.
    for (int n = 0; n < 4; n++) {
      float x1 = this.matrixBuffer[(0 + n * 4)];
      float z1 = this.matrixBuffer[(2 + n * 4)];
      float x2 = this.matrixBuffer[((0 + (n + 1) * 4) % this.matrixBuffer.length)];
      float z2 = this.matrixBuffer[((2 + (n + 1) * 4) % this.matrixBuffer.length)];
      int code1 = clipCode(x1, z1, minX, maxX, minZ, maxZ);
      int code2 = clipCode(x2, z2, minX, maxX, minZ, maxZ);
      if ((code1 == 0) && (code2 == 0))
        return true;
      if ((code1 & code2) == 0)
        return true;
    }
    return false;
  }

  /**
   * Expresses (posX, 0, posZ), used as given without toUnits, in the vehicle node's local frame by
   * inverting a copy of the node's transform. It returns true when the point lands at negative
   * local x. vectorBuffer exists only after initGame.
   */
  public final boolean isBlocked(Vehicle vehicle, int posX, int posZ)
  {
    this.vectorBuffer[0] = 0.0F;
    this.vectorBuffer[1] = 0.0F;
    this.vectorBuffer[2] = 0.0F;
    this.vectorBuffer[3] = 4096.0F;
    this.nodes[vehicle.slotId].copyViewTransform(this.tempTransform);
    TransformHelper.transformVertices(this.tempTransform, this.vectorBuffer, 0);

    TransformHelper.invert(this.tempTransform);
    this.vectorBuffer[0] = posX;
    this.vectorBuffer[1] = 0.0F;
    this.vectorBuffer[2] = posZ;
    this.vectorBuffer[3] = 4096.0F;
    TransformHelper.transformVertices(this.tempTransform, this.vectorBuffer, 0);
    if (this.vectorBuffer[0] < 0.0F)
      return true;
    return false;
  }

  /**
   * Only retextures: it builds the tinted texture for car carIdx in colour color and applies it to
   * the car in nodeIndex.
   */
  public final void setPosition(int nodeIndex, int carIdx, int color)
  {
    setCarTexture(nodeIndex, loadCarTexture(carIdx, color));
  }

  /**
   * Builds the opponent's tinted texture from colors[0] into mainTexture without applying it;
   * applyTexture then puts it on slot 1. The old texture is dropped and a collection requested
   * before the new one is built.
   */
  public final void loadTexture(int index, int[] colors)
  {
    this.mainTexture = null;
    System.gc();
    this.mainTexture = loadCarTexture(this.opponentCarIndex, colors[0]);
  }

  public final void applyTexture(int index) {
    setCarTexture(1, this.mainTexture);
  }

  /**
   * Detaches all four label sprites from whatever car holds them. Unless labelIndex is -1, it then
   * hangs label labelIndex (0 to 3) on the opponent, or on slot 9 when useSecondOpponent is set.
   * createLabels must have filled slots 2 to 5.
   */
  public final void attachLabel(int carSlot, boolean player, int labelIndex, boolean useSecondOpponent)
  {
    for (int i = 0; i < 4; i++) {
      if (this.nodes[(2 + i)].parent != null)
        this.nodes[(2 + i)].parent.removeChild(this.nodes[(2 + i)]);
    }
    if (labelIndex != -1)
      ((NodeGroup)this.nodes[(useSecondOpponent ? 9 : 1)]).addChild(this.nodes[(2 + labelIndex)]);
  }

  /**
   * steerOffset widens the perspective angle above steerBase. While boosting it grows
   * by steerStep per call, up to steerLimitWide in the car view or steerLimitNarrow otherwise.
   * Because steerLimitWide is the smaller of the two, an offset above it snaps down in one call.
   * Without the boost the offset shrinks back to 0.
   */
  public final void accelerate(boolean boosting, boolean inCarView)
  {
    if (boosting)
    {
      if (inCarView) {
        this.steerOffset += this.steerStep;
        if (this.steerOffset > this.steerLimitWide)
          this.steerOffset = this.steerLimitWide;
      }
      else {
        this.steerOffset += this.steerStep;
        if (this.steerOffset > this.steerLimitNarrow) {
          this.steerOffset = this.steerLimitNarrow;
        }
      }
      this.camera.setPerspective(this.steerBase + this.steerOffset, this.cameraPitch, this.cameraDepth);
      // Java's remainder keeps the dividend's sign, so nextInt() % steerWobble already spans
      // -(steerWobble - 1) to steerWobble - 1 before the extra flip; a zero steerWobble would
      // throw here.
      int sign = TextResources.random.nextInt() % 2 == 1 ? -1 : 1;
      this.camera.translate(TextResources.random.nextInt() % this.steerWobble * sign, 0, 0);
    }
    else {
      this.steerOffset -= this.steerStep;
      if (this.steerOffset < 0)
        this.steerOffset = 0;
      this.camera.setPerspective(this.steerBase + this.steerOffset, this.cameraPitch, this.cameraDepth);
    }
  }

  /**
   * Adds a lap-line model under trackRoot at posZ. It is scaled in x by 1.6 times the span between
   * startX and endX and in z by lapLineZ, and offset from startX by the span passed through
   * FixedMath.div with 8192. Before loadTrack, or if the model fails to load, the exception is
   * swallowed and nothing is added.
   */
  public final void spawnLapLine(int startX, int endX, int index, int posZ)
  {
    int width = FixedMath.mul(Math.abs(endX - startX), FixedMath.fromFloat(1.6F));
    int j = toUnits(startX + FixedMath.div(Math.abs(endX - startX), 8192));
    try {
      FigureSprite lapLine = new FigureSprite(new Figure(TextResources.readResource("/lapline.mbac")), null, false);
      scratchVector.x = width;
      scratchVector.y = 4096;
      scratchVector.z = this.lapLineZ;
      lapLine.scale(scratchVector);
      lapLine.translate(j, this.lapLineHeight, toUnits(posZ));
      lapLine.shaded = true;
      this.trackRoot.addChild(lapLine);
    } catch (Exception e) {
    }
  }

  /**
   * Maps car slot 0, 1, 8 or 9 to its flame group 6, 7, 10 or 11; any other value is ignored.
   */
  public final void setFlameActive(int carIndex, boolean visible) {
    if (carIndex == 0) {
      this.nodes[6].visible = visible;
    }
    else if (carIndex == 1) {
      this.nodes[7].visible = visible;
    }
    else if (carIndex == 8) {
      this.nodes[10].visible = visible;
    }
    else if (carIndex == 9)
      this.nodes[11].visible = visible;
  }

  /**
   * Gives each of the car's two flame meshes, independently and at random, one of the two stored
   * coordinate sets. Only car slots 0, 1, 8 and 9 are valid; any other leaves first null and
   * throws.
   */
  public final void randomizeFlames(int carIndex)
  {
    MeshPrimitive first = null;
    MeshPrimitive second = null;
    if (carIndex == 0)
    {
      first = (MeshPrimitive)((NodeGroup)this.nodes[6]).child(0);
      second = (MeshPrimitive)((NodeGroup)this.nodes[6]).child(1);
    }
    else if (carIndex == 1)
    {
      first = (MeshPrimitive)((NodeGroup)this.nodes[7]).child(0);
      second = (MeshPrimitive)((NodeGroup)this.nodes[7]).child(1);
    }
    else if (carIndex == 8)
    {
      first = (MeshPrimitive)((NodeGroup)this.nodes[10]).child(0);
      second = (MeshPrimitive)((NodeGroup)this.nodes[10]).child(1);
    }
    else if (carIndex == 9) {
      first = (MeshPrimitive)((NodeGroup)this.nodes[11]).child(0);
      second = (MeshPrimitive)((NodeGroup)this.nodes[11]).child(1);
    }
    // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is 0, so the index is
    // always 0 or 1.
    int j = Math.abs(TextResources.random.nextInt()) % 2;
    first.texCoords = this.flameTextureCoords[j];
    j = Math.abs(TextResources.random.nextInt()) % 2;
    second.texCoords = this.flameTextureCoords[j];
  }

  /**
   * Builds the track scene in this order: buffers for collides and isBlocked, the track, the
   * camera, the player car with a shadow as the inner group's first child, the opponent when
   * gameMode > 0, the flame groups, two extra cars when stageType is 5, flames on the cars, and
   * labels. A single try covers all of it, so a failure leaves the scene built up to that point.
   */
  private void initGame(int playerCar, int playerParts, int playerColor, int opponentCar, int opponentParts, int opponentColor)
  {
    this.offscreenImage = null;
    this.offscreenGraphics = null;
    this.matrixBuffer = new float[16];
    this.vectorBuffer = new float[4];
    this.scrollOffset = 0;
    this.renderer = new Graphics3D();
    this.steerOffset = 0;
    try
    {
      this.worldRoot = new NodeGroup();
      loadTrack(this.midlet.getCourse(), this.midlet.getTrack());
      this.camera = new CameraView();
      setCarView(true, playerCar, playerParts, playerColor);
      this.nodes[0].visible = true;
      NodeGroup body = findChildAt(this.nodes[0], 2);
      body.translate(0, this.verticalOffset, 0);
      this.worldRoot.addChild(this.nodes[0]);
      FigureSprite shadow = createShadow(0, true);
      shadow.id = 5002;
      body.attachChild(shadow, 0);
      if (this.midlet.gameMode > 0) {
        int opponent = opponentCar;
        this.opponentCarIndex = opponent;
        setCarView(false, opponentCar, opponentParts, opponentColor);
        NodeGroup opponentRoot = (NodeGroup)this.nodes[1];
        opponentRoot.visible = true;
        FigureSprite opponentShadow = createShadow(opponent, false);
        opponentShadow.id = 5003;
        findChildAt(opponentRoot, 2).attachChild(opponentShadow, 0);
        findChildAt(opponentRoot, 2).translate(0, -this.shadowHeight, 0);
        // The opponent goes in at worldRoot index 1, right after the player node, while the extra
        // cars below are appended.
        this.worldRoot.attachChild(opponentRoot, 1);
      }
      createFlames();
      if (this.midlet.stageType == 5) {
        int alternate = this.midlet.alternateSelection;
        NodeGroup extraRoot = createCarNode(8, alternate, this.midlet.playerProfile.getLevel(alternate), this.midlet.playerProfile.getLimit(alternate));
        FigureSprite extraShadow = createShadow(8, true);
        extraShadow.id = 5002;
        this.worldRoot.addChild(extraRoot);
        findChildAt(extraRoot, 2).attachChild(extraShadow, 0);
        ((NodeGroup)this.nodes[8]).addChild(this.nodes[10]);
        // Flames are placed from the car data in nodeRotations: entry 0 divided by 4 sideways,
        // lifted by groundClearance plus verticalOffset, and back by entry 2 through FixedMath.div
        // with 8192.
        this.nodes[10].translate(FixedMath.div(this.nodeRotations[8][0], FixedMath.fromInt(4)), this.groundClearance + this.verticalOffset, -FixedMath.div(this.nodeRotations[8][2], 8192));
        // Slot 9 copies the opponent node, so this branch needs gameMode > 0. It gets its own car
        // data because createCarNode never ran for it.
        NodeGroup copyRoot = (NodeGroup)this.nodes[1].copy();
        this.nodes[9] = copyRoot;
        this.nodePositions[9] = new int[3];
        System.arraycopy(this.carPosition, 0, this.nodePositions[9], 0, 3);
        this.nodeRotations[9] = new int[3];
        System.arraycopy(this.carRotation, 0, this.nodeRotations[9], 0, 3);
        FigureSprite copyShadow = createShadow(9, false);
        copyShadow.id = 5002;
        this.worldRoot.addChild(copyRoot);
        findChildAt(copyRoot, 2).attachChild(copyShadow, 0);
        findChildAt(copyRoot, 2).translate(0, -this.shadowHeight, 0);
        ((NodeGroup)this.nodes[9]).addChild(this.nodes[11]);
        this.nodes[11].translate(FixedMath.div(this.nodeRotations[9][0], FixedMath.fromInt(4)), this.groundClearance + this.verticalOffset, -FixedMath.div(this.nodeRotations[9][2], 8192));
      }
      ((NodeGroup)this.nodes[0]).addChild(this.nodes[6]);
      this.nodes[6].translate(FixedMath.div(this.nodeRotations[0][0], FixedMath.fromInt(4)), this.groundClearance + this.verticalOffset, -FixedMath.div(this.nodeRotations[0][2], 8192));
      if (this.midlet.gameMode > 0) {
        ((NodeGroup)this.nodes[1]).addChild(this.nodes[7]);
        this.nodes[7].translate(FixedMath.div(this.nodeRotations[1][0], FixedMath.fromInt(4)), this.groundClearance + this.verticalOffset, -FixedMath.div(this.nodeRotations[1][2], 8192));
      }
      createLabels();
    } catch (Exception e) {
    }
    // These run after the try, so even a partly built scene gets a camera setup. setCompactView
    // then replaces updateCamera's perspective with fieldOfView, cameraNear and cameraFar.
    this.cameraNear = 256;
    this.cameraFar = 32767;
    updateCamera(this.viewWidth / 2, this.viewHeight / 3 * 2, this.viewWidth, this.viewHeight);
    setCompactView(false);
  }

  /**
   * Loads a fresh shadow model and scales it by shadowWidth and shadowLength times unitScale in x
   * and z, with y at 4096. It lifts the model by shadowHeight and returns null if loading fails.
   */
  private FigureSprite createShadow(int index, boolean shaded)
  {
    FigureSprite shadow = null;
    try {
      shadow = new FigureSprite(new Figure(TextResources.readResource("/carshadow.mbac")), null, false);
      scratchVector.x = FixedMath.mul(this.shadowWidth, unitScale);
      scratchVector.y = 4096;
      scratchVector.z = FixedMath.mul(this.shadowLength, unitScale);
      shadow.scale(scratchVector);
      shadow.translate(0, this.shadowHeight, 0);
      shadow.shaded = shaded;
    } catch (Exception e) {
    }
    return shadow;
  }

  /**
   * Switches to a new offscreen image of the given size, drawn at (originX, originY), and
   * recentres the perspective on it. The camera then backs off by nodeRotations[0][2] over the
   * tangent of cameraAngle, both passed through FixedMath.div with 8192, plus cameraZOffset.
   * camera and slot 0's data must exist.
   */
  public final void setViewport(int width, int height, int originX, int originY, Image backgroundImage)
  {
    this.backgroundImage = backgroundImage;
    this.viewWidth = width;
    this.viewHeight = height;
    this.viewX = originX;
    this.viewY = originY;
    this.offscreenImage = Image.createImage(this.viewWidth, this.viewHeight);
    this.offscreenGraphics = this.offscreenImage.getGraphics();
    updateCamera((int)(this.viewWidth * 0.5F), (int)(this.viewHeight * 0.5F), this.viewWidth, this.viewHeight);
    int i = FixedMath.div(FixedMath.div(this.nodeRotations[0][2], 8192), FixedMath.tan(FixedMath.div(this.cameraAngle, 8192), true));
    this.camera.translate(this.cameraX, this.cameraY, i + this.cameraZOffset);
  }

  /**
   * Builds the single-car view: the player car tilted about x by carSpacing on its root, the
   * camera pulled back as in setViewport, and a first frame painted offscreen. An OutOfMemoryError
   * runs unload(2), which also clears camera, renderer and worldRoot; other exceptions are
   * swallowed.
   */
  private void initRenderer(int playerCar, int playerParts, int playerColor)
  {
    setCarView(true, playerCar, playerParts, playerColor);
    this.renderer = new Graphics3D();
    this.offscreenImage = Image.createImage(this.viewWidth, this.viewHeight);
    this.offscreenGraphics = this.offscreenImage.getGraphics();
    try {
      this.worldRoot = new NodeGroup();
      this.clearColor = 5588070;
      this.effect = new Effect3D();
      this.camera = new CameraView();
      this.cameraPitch = 256;
      this.cameraDepth = 16000;
      updateCamera((int)(this.viewWidth * 0.5F), (int)(this.viewHeight * 0.5F), this.viewWidth, this.viewHeight);
      scratchVector.x = this.carSpacing;
      scratchVector.y = 0;
      scratchVector.z = 0;
      findChildAt(this.nodes[0], 0).rotate(scratchVector);
      this.nodes[0].visible = true;
      this.worldRoot.addChild(this.nodes[0]);
      int distance = FixedMath.div(FixedMath.div(this.nodeRotations[0][2], 8192), FixedMath.tan(FixedMath.div(this.cameraAngle, 8192), true));
      this.camera.translate(this.cameraX, this.cameraY, distance + this.cameraZOffset);
    } catch (OutOfMemoryError e) {
      unload(2);
    } catch (Exception e) {
    }
    paint(this.offscreenGraphics);
  }

  /**
   * Builds the mode 0 scene: floor sprite 5005, the garage model at unitScale turned about y, the
   * camera tilted about x by -garageOffset, and the player car that setCarView must already have
   * placed in nodes[0]. The camera backs off by cameraDistance over tan(cameraAngle), but never
   * less than minCameraDistance.
   */
  private void createGarageScene(int playerCar, int playerParts, int playerColor)
  {
    this.renderer = new Graphics3D();
    this.offscreenImage = Image.createImage(this.viewWidth, this.viewHeight);
    this.offscreenGraphics = this.offscreenImage.getGraphics();
    this.clearColor = 8027499;
    try {
      this.worldRoot = new NodeGroup();
      this.effect = new Effect3D();
      try {
        // If loading fails, floorSprite stays null, the id assignment below throws, and the outer
        // catch ends the build there.
        this.floorSprite = createFloorSprite("/floor.png", true);
      } catch (Exception e) {
      }
      this.floorSprite.id = 5005;
      this.floorSprite.depthWrite = true;
      this.floorSprite.shaded = true;
      this.floorSprite.lighting = false;
      Texture texture = new Texture(BmpEncoder.encodeImage("/garage.png", 16711935), true);
      FigureSprite garage = new FigureSprite(new Figure(TextResources.readResource("/garage.mbac")), null, false);
      garage.setTexture(texture);
      garage.depthWrite = true;
      this.worldRoot.addChild(garage);
      scratchVector.x = unitScale;
      scratchVector.y = unitScale;
      scratchVector.z = unitScale;
      garage.scale(scratchVector);
      scratchVector.x = 0;
      scratchVector.y = TransformHelper.toUnitAngle(184320);
      scratchVector.z = 0;
      garage.setRotation(scratchVector);
      this.camera = new CameraView();
      scratchVector.x = (-this.garageOffset);
      scratchVector.y = 0;
      scratchVector.z = 0;
      this.camera.setRotation(scratchVector);
      this.nodes[0].translate(0, 0, 0);
      initFloor();
      this.worldRoot.addChild(this.nodes[0]);
      this.cameraNear = 256;
      this.cameraFar = 16000;
      updateCamera(this.viewWidth / 2, this.viewHeight / 2, this.viewWidth, this.viewHeight);
      int dist = Math.max(FixedMath.div(this.cameraDistance, FixedMath.tan(this.cameraAngle, true)), this.minCameraDistance);
      this.camera.translate(this.cameraTargetX, this.cameraTargetY, dist);
    }
    catch (Exception e) {
    }
  }

  /**
   * Hangs the floor and a mirrored copy of the body under the inner group of nodes[0]. The copy is
   * taken before the floor is attached, so the reflection holds the body and its parts but no
   * floor. Its id 5004 lets attachCarParts and unload find it, and the floor is rescaled to floorX
   * by floorZ with y 0 on every call.
   */
  private void initFloor()
  {
    NodeGroup body = findChildAt(this.nodes[0], 2);
    scratchVector.x = this.floorX;
    scratchVector.y = 0;
    scratchVector.z = this.floorZ;
    this.floorSprite.scale(scratchVector);
    // Mirrored copy of the car body shown as a floor reflection
    NodeGroup reflection = (NodeGroup)body.copy();
    scratchVector.x = 0;
    scratchVector.y = 0;
    scratchVector.z = TransformHelper.toUnitAngle(737280);
    reflection.rotate(scratchVector);
    reflection.id = 5004;
    reflection.depthWrite = true;
    body.attachChild(this.floorSprite, 0);
    body.attachChild(reflection, 0);
  }

  /**
   * Reads three big-endian ints from car.dat into out. A failure prints the trace and leaves
   * unread entries unchanged, which is 0 for a new array. If the stream never opened, the close in
   * finally throws and the outer catch absorbs it.
   */
  private void readCarData(int[] out) {
    InputStream stream = null;
    try {
      try {
        stream = TextResources.openStream("/car.dat");
        DataInputStream dataInputStream = new DataInputStream(stream);
        out[0] = dataInputStream.readInt();
        out[1] = dataInputStream.readInt();
        out[2] = dataInputStream.readInt();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        stream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.gc();
  }

  /**
   * Derives the view angle from half the width over cameraPitch + 16 with FixedMath.atan,
   * multiplies it by 8192 and, in mode 1, subtracts 16384. It stores the toUnitAngle result as
   * steerBase, which accelerate widens. It does nothing until a camera exists, so callers set
   * cameraPitch and cameraDepth before calling it.
   */
  private void updateCamera(int centerX, int centerY, int width, int height)
  {
    if (this.camera != null)
    {
      this.cameraAngle = FixedMath.atan(FixedMath.div(FixedMath.fromInt(width / 2), FixedMath.fromInt(this.cameraPitch + 16)));
      this.cameraAngle = FixedMath.mul(this.cameraAngle, 8192);
      if (this.renderMode == 1)
        this.cameraAngle -= 16384;
      this.steerBase = TransformHelper.toUnitAngle(this.cameraAngle);
      this.camera.setCenter(centerX, centerY);
      this.camera.setPerspective(this.steerBase, this.cameraPitch, this.cameraDepth);
    }
  }

  // Outcode of a point against the rectangle [minX, maxX] x [minZ, maxZ]
  private int clipCode(float x, float z, float minX, float maxX, float minZ, float maxZ)
  {
    // Bits: 8 means left of minX, 4 right of maxX, 2 below minZ and 1 above maxZ. 0 means inside, and
    // points on the bounds count as inside.
    int code = 0;
    if (x < minX)
      code = 8;
    else if (x > maxX)
      code = 4;
    if (z < minZ)
      code = (code | 0x2);
    else if (z > maxZ)
      code = (code | 0x1);
    return code;
  }

  /**
   * With a path, builds an 8 by 8 grid textured from the image, using the width and height found
   * at byte offsets 18 and 22 of the encoded BMP header. Without a path it builds a plain
   * rectangle. shaded also sets render mode 32.
   */
  private MeshPrimitive createFloorSprite(String texturePath, boolean shaded)
    throws Exception
  {
    MeshPrimitive sprite;
    if (texturePath != null) {
      byte[] bytes = BmpEncoder.encodeImage(texturePath, 16777215);
      sprite = MeshPrimitive.createGrid(new Texture(bytes, true), FixedMath.fromFloat(0.5F), FixedMath.fromFloat(0.5F), 0, 0, BmpEncoder.readInt32(bytes, 18), BmpEncoder.readInt32(bytes, 22), 8, 8, 4096, 4096);
    } else {
      sprite = MeshPrimitive.createRect(-65281, 0, 0, 4096, 4096);
    }
    if ((sprite != null) && (shaded)) {
      sprite.setRenderMode(32);
      sprite.shaded = true;
    }
    return sprite;
  }

  /**
   * Gets car_<carIdx>.png's pixels by drawing the image onto a mutable copy, recolours them with
   * tintCarTexture toward palette, and encodes them with the same colour key used for the world
   * textures. Returns null if any step fails.
   */
  private Texture loadCarTexture(int carIdx, int palette)
  {
    Texture texture = null;
    try {
      Image image = TextResources.loadImage(new StringBuffer().append("/car_").append(carIdx).append(".png").toString());
      int width = image.getWidth();
      int height = image.getHeight();
      Image tempImage = Image.createImage(width, height);
      Graphics graphics = tempImage.getGraphics();
      graphics.drawImage(image, 0, 0, 20);
      int[] data = new int[width * height];
      tempImage.getRGB(data, 0, width, 0, 0, width, height);
      tintCarTexture(data, palette, width, height, carIdx);
      texture = new Texture(BmpEncoder.toBmp(data, width, height, 16711935), true);
    }
    catch (Exception e)
    {
    }
    return texture;
  }

  /**
   * setAllTextures would also retexture a floor sprite hanging under the body, so the floor's
   * texture (id 5005) is saved first and restored afterwards.
   */
  private void setCarTexture(int index, Texture texture)
  {
    NodeGroup body = findChildAt(this.nodes[index], 2);
    Texture floorTexture = null;
    RenderNode floor;
    if ((floor = body.findChild(5005)) != null) {
      floorTexture = floor.getTexture();
    }
    body.setAllTextures(texture);
    if (floor != null)
      floor.setTexture(floorTexture);
    System.gc();
  }

  /**
   * Recolours car pixels toward targetColor. The mask file holds two shorts, whose product is the
   * byte count, then one byte per pixel. Only pixels whose mask byte is 0 and whose colour lies
   * outside red 161 to 239, green 1 to 79 and blue 1 to 63 are blended. An unread mask throws at
   * the first pixel, and a short mask stops the loop part way.
   */
  private void tintCarTexture(int[] data, int targetColor, int width, int height, int carIdx)
  {
    byte[] mask = null;
    InputStream stream = null;
    try {
      try {
        stream = TextResources.openStream(new StringBuffer().append("/car").append(carIdx).append("_pixels.dat").toString());
        DataInputStream dataIn = new DataInputStream(stream);
        mask = new byte[dataIn.readShort() * dataIn.readShort()];
        for (int i = 0; i < mask.length; i++) {
          mask[i] = dataIn.readByte();
        }
      }
      catch (Exception e) {
      }
      finally {
        stream.close();
      }
      for (int i = 0; i < data.length; i++)
      {
        int r = (data[i] & 0xFF0000) >> 16;
        int g = (data[i] & 0xFF00) >> 8;
        int b = data[i] & 0xFF;
        if (((r <= 160) || (r >= 240) || (g <= 0) || (g >= 80) || (b <= 0) || (b >= 64)) && 
          (mask[i] == 0))
          data[i] = blendColor(-1, data[i], targetColor);
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * With sourceColor -1 every source channel is 255, so luminance is the pixel's average darkness.
   * Each tint channel is lowered by it and clamped to 0 to 255, and alpha comes from tintColor.
   * Pixel (128, 128, 128) with tint (200, 50, 50) gives darkness 127 and the result (73, 0, 0); a
   * white pixel yields the tint unchanged.
   */
  private static int blendColor(int sourceColor, int targetColor, int tintColor)
  {
    int luminance = (((sourceColor & 0xFF0000) >> 16) - ((targetColor & 0xFF0000) >> 16)
        + (((sourceColor & 0xFF00) >> 8) - ((targetColor & 0xFF00) >> 8))
        + ((sourceColor & 0xFF) - (targetColor & 0xFF))) / 3;

    int r = clampColor(((tintColor & 0xFF0000) >> 16) - luminance);
    int g = clampColor(((tintColor & 0xFF00) >> 8) - luminance);
    int b = clampColor((tintColor & 0xFF) - luminance);
    return (tintColor & 0xFF000000) + (r << 16) + (g << 8) + b;
  }

  private static int clampColor(int color) {
    if (color < 0)
      color = 0;
    else if (color > 255) {
      color = 255;
    }
    return color;
  }

  /**
   * Copies the image's pixels into a BMP texture keyed on transparentColor and wraps it in a
   * sprite of the image's size; flush turns on setFlushOnRender.
   */
  private MeshPrimitive createLabelSprite(Image img, boolean flush, int transparentColor)
  {
    int[] pixels = new int[img.getWidth() * img.getHeight()];
    img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    MeshPrimitive sprite = MeshPrimitive.createSprite(new Texture(BmpEncoder.toBmp(pixels, img.getWidth(), img.getHeight(), transparentColor), true), 0, 0, img.getWidth(), img.getHeight());
    if (flush) sprite.setFlushOnRender(true);
    return sprite;
  }

  /**
   * Renders the four label texts into square images and stores their sprites in nodes[2] to
   * nodes[5], each scaled by 7 and raised by toUnits(8192).
   */
  private void createLabels()
  {
    Vector3D labelScale = new Vector3D(FixedMath.fromFloat(7.0F), FixedMath.fromFloat(7.0F), FixedMath.fromFloat(7.0F));
    int width = 0;
    for (int i = 0; i < 4; i++) {
      int w = TextResources.font.stringWidth(TextResources.labelText(i));
      if (w > width)
        width = w;
    }
    // Rounds the widest text up to a multiple of 4: 37 becomes 38 and then, because 19 is odd, 40,
    // while 36 stays. The square side is never below 40.
    if (width % 2 == 1)
      width++;
    if (width / 2 % 2 == 1)
      width += 2;
    int size = Math.max(40, width); int halfSize = size / 2;

    for (int i = 0; i < 4; i++) {
      Image labelImage = Image.createImage(size, size);
      Graphics g = labelImage.getGraphics();
      g.setFont(TextResources.font);
      g.setColor(0);
      g.fillRect(0, 0, labelImage.getWidth(), labelImage.getHeight());
      g.setColor(2301728);
      // Text and pointer are drawn twice, first in one colour shifted one pixel right and down,
      // then in the second on top; anchor 17 is TOP | HCENTER. The fill value 0 is also the
      // transparent key passed to createLabelSprite.
      g.drawString(TextResources.labelText(i), labelImage.getWidth() / 2 + 1, 3, 17);
      g.fillTriangle(halfSize - 6, size - 11, halfSize + 6, size - 11, halfSize, size - 1);
      g.setColor(16711680);
      g.drawString(TextResources.labelText(i), labelImage.getWidth() / 2, 2, 17);
      g.fillTriangle(halfSize - 6, size - 12, halfSize + 6, size - 12, halfSize, size - 2);
      MeshPrimitive sprite = createLabelSprite(labelImage, true, 0);
      sprite.scale(labelScale);
      sprite.translate(0, toUnits(8192), 0);
      this.nodes[(2 + i)] = sprite;
    }
  }

  /**
   * Wraps the scaled body in root (id slot), middle (slot + 1) and inner (slot + 2) groups, the
   * nesting that moveNode and findChildAt rely on. nodes[slot] is set before attachCarParts and
   * setPosition because they look the car up there. On failure the method returns null, though
   * nodes[slot] may already hold the new root.
   */
  private NodeGroup createCarNode(int slot, int carIdx, int level, int limit)
  {
    NodeGroup root = null;
    try
    {
      FigureSprite body = new FigureSprite(new Figure(TextResources.readResource(new StringBuffer().append("/car_").append(carIdx).append(".mbac").toString())), null, false);
      body.scale(new Vector3D(unitScale, unitScale, unitScale));
      NodeGroup inner = new NodeGroup();
      inner.id = (slot + 2);
      inner.addChild(body);
      NodeGroup middle = new NodeGroup();
      middle.id = (slot + 1);
      middle.addChild(inner);
      root = new NodeGroup();
      root.id = (slot + 0);
      root.addChild(middle);
      this.nodes[slot] = root;
      attachCarParts(carIdx, slot, level);
      setPosition(slot, carIdx, limit);
      this.nodePositions[slot] = new int[3];
      System.arraycopy(this.carPosition, 0, this.nodePositions[slot], 0, 3);
      this.nodeRotations[slot] = new int[3];
      System.arraycopy(this.carRotation, 0, this.nodeRotations[slot], 0, 3);
    } catch (Exception e) {
    }
    return root;
  }

  /**
   * Follows first children depth times, so depth 2 on a car yields the inner group holding the
   * body. A failed cast or a null link prints the trace and returns the last group reached, or
   * null if the parent itself fails.
   */
  private NodeGroup findChildAt(RenderNode parent, int depth)
  {
    NodeGroup group = null;
    try {
      group = (NodeGroup)parent;
      int i = 0;
      while (i++ < depth)
        group = (NodeGroup)group.child(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return group;
  }

  // Converts a fixed-point value into scene units
  public static final int toUnits(int value) {
    // The product with maxRangeRatio is shifted right by 12 bits; the arithmetic shift rounds
    // negatives toward minus infinity, so -4095 becomes -1 where division would give 0.
    return FixedMath.mul(value, maxRangeRatio) >> 12;
  }

  /**
   * Puts the strip top 128 pixels above two thirds of the height when compact, or above half
   * otherwise. In both cases it centres the projection at two thirds of the height and applies
   * fieldOfView with cameraNear and cameraFar. Without a camera only the flag is kept.
   */
  public final void setCompactView(boolean compact) {
    this.compact = compact;
    if (this.camera != null) {
      if (this.compact) {
        this.backgroundY = (this.viewHeight / 3 * 2 - 128);
        this.camera.translate(0, this.verticalOffset, 0);
      }
      else {
        this.backgroundY = (this.viewHeight / 2 - 128);
        this.camera.translate(0, this.verticalOffset, 0);
      }
      this.camera.setCenter(this.viewWidth / 2, this.viewHeight / 3 * 2);
      this.camera.setPerspective(this.fieldOfView, this.cameraNear, this.cameraFar);
    }
  }

  /**
   * Makes one flame group of two meshes cut from the left and right 16-pixel halves of flame0.png,
   * tilted ±512 about z and hidden, then copies it for slots 7, 10 and 11. Ids alternate between
   * 5007 and 5008, matching what unload removes from cars 0 and 8 versus cars 1 and 9.
   */
  private void createFlames()
  {
    Texture texture = new Texture(BmpEncoder.encodeImage("/flame0.png", 16777215), true);
    this.flameTextureCoords = new int[2][];
    NodeGroup flames = new NodeGroup();
    MeshPrimitive leftFlame = MeshPrimitive.createGrid(texture, 16, 95, 0, 0, 16, 32, 2, 2, 32, 96);
    this.flameTextureCoords[0] = leftFlame.texCoords;
    leftFlame.setFlushOnRender(true);
    leftFlame.setRotation(new Vector3D(0, 0, -512));
    flames.addChild(leftFlame);
    MeshPrimitive rightFlame = MeshPrimitive.createGrid(texture, 16, 95, 16, 0, 16, 32, 2, 2, 32, 96);
    this.flameTextureCoords[1] = rightFlame.texCoords;
    rightFlame.setFlushOnRender(true);
    rightFlame.setRotation(new Vector3D(0, 0, 512));
    flames.addChild(rightFlame);
    flames.id = 5007;
    flames.visible = false;
    this.nodes[6] = flames;
    flames = (NodeGroup)flames.copy();
    flames.id = 5008;
    this.nodes[7] = flames;
    flames = (NodeGroup)flames.copy();
    flames.id = 5007;
    this.nodes[10] = flames;
    flames = (NodeGroup)flames.copy();
    flames.id = 5008;
    this.nodes[11] = flames;
  }

  /**
   * Loads the track for variant 1 or 2 and the given stage. It builds segment and road templates
   * and one decoration template, places decorations from the distance_objects file, then places
   * the segments from the track file. Only trackRoot joins worldRoot, because paint draws
   * trackRoadRoot separately. Exceptions are swallowed, leaving whatever was built.
   */
  private void loadTrack(int variant, int stage)
    throws Exception
  {
    InputStream stream = null;
    try {
      try {
        // Variant 1 uses 7 templates and any other 9, matching the row lengths of roadVariants.
        int count = variant == 1 ? 7 : 9;
        scratchVector.x = unitScale;
        scratchVector.y = unitScale;
        scratchVector.z = unitScale;
        FigureSprite[] templateSegments = new FigureSprite[count];
        FigureSprite[] templateRoads = new FigureSprite[count];

        Texture texture = new Texture(BmpEncoder.encodeImage(new StringBuffer().append("/world_texture_").append(variant).append(".png").toString(), 16711935), true);

        for (int i = 0; i < count; i++) {
          templateSegments[i] = new FigureSprite(new Figure(TextResources.readResource(new StringBuffer().append("/segment").append(i + 1).append("_").append(variant).append(".mbac").toString())), null, false);
          templateSegments[i].setTexture(texture);
          templateSegments[i].scale(scratchVector);

          templateRoads[i] = new FigureSprite(new Figure(TextResources.readResource(new StringBuffer().append("/road").append(this.roadVariants[(variant - 1)][i] + 1).append("_").append(variant).append(".mbac").toString())), null, false);
          templateRoads[i].setTexture(texture);
          templateRoads[i].scale(scratchVector);
        }

        FigureSprite[] decorations = new FigureSprite[1];
        for (int i = 0; i < decorations.length; i++) {
          decorations[i] = new FigureSprite(new Figure(TextResources.readResource(new StringBuffer().append("/distance_object").append(variant).append(".mbac").toString())), null, true);
          decorations[i].setTexture(texture);
          decorations[i].scale(scratchVector);

          if (variant == 2) {
            ActionTable animations = new ActionTable(TextResources.readResource("/anim2.mtra"));
            decorations[i].setActionTable(animations);
          }
        }

        stream = TextResources.openStream(new StringBuffer().append("/distance_objects_").append(variant).append("_").append(stage).append(".dat").toString());
        DataInputStream dataIn = new DataInputStream(stream);
        // The count is a signed byte, so at most 127 records are read and a negative count reads
        // none. Each record holds a template index, an ignored int, x, y and z scaled by 40 and
        // unitScale, and a y angle. With one template only index 0 works.
        byte objectCount = dataIn.readByte();
        scratchVector.set(0, 0, 0);
        for (int i = 0; i < objectCount; i++) {
          int templateIndex = dataIn.readInt();
          dataIn.readInt();
          int posX = FixedMath.mul(dataIn.readInt() * 40, unitScale) >> 12;
          int posY = FixedMath.mul(dataIn.readInt() * 40, unitScale) >> 12;
          int posZ = FixedMath.mul(dataIn.readInt() * 40, unitScale) >> 12;
          int angle = TransformHelper.toUnitAngle(dataIn.readInt());

          FigureSprite decoration = (FigureSprite)decorations[templateIndex].copy();
          this.worldRoot.addChild(decoration);
          decoration.translate(posX, posY, posZ);
          scratchVector.x = 0;
          scratchVector.y = angle;
          scratchVector.z = 0;
          decoration.setRotation(scratchVector);
        }

        stream.close();
        stream = null;
        System.gc();
        stream = TextResources.openStream(new StringBuffer().append("/track_").append(variant).append("_").append(stage).append(".dat").toString());
        DataInputStream trackData = new DataInputStream(stream);
        // trackLength also sizes the segment lists. Each record holds a template index, x, y and z
        // scaled by unitScale without the factor 40, and a y angle.
        this.trackLength = trackData.readInt();
        this.trackRoot = new NodeGroup();
        this.trackRoadRoot = new NodeGroup();
        scratchVector.x = 0;
        scratchVector.z = 0;
        for (int i = 0; i < this.trackLength; i++) {
          int templateIndex = trackData.readInt();
          int trackSegmentX = FixedMath.mul(trackData.readInt(), unitScale) >> 12;
          int trackSegmentY = FixedMath.mul(trackData.readInt(), unitScale) >> 12;
          int trackSegmentZ = FixedMath.mul(trackData.readInt(), unitScale) >> 12;
          int segmentAngle = TransformHelper.toUnitAngle(trackData.readInt());

          FigureSprite segment = (FigureSprite)templateSegments[templateIndex].copy();
          // Segment and road copies share id 9000 + i, which the loop after this one uses to
          // rebuild trackSegments and trackRoadSegments by lookup.
          segment.id = (9000 + i);
          FigureSprite road = (FigureSprite)templateRoads[templateIndex].copy();
          road.id = (9000 + i);

          segment.translate(trackSegmentX, trackSegmentY, trackSegmentZ);
          road.translate(trackSegmentX, trackSegmentY, trackSegmentZ);
          scratchVector.x = 0;
          scratchVector.y = segmentAngle;
          scratchVector.z = 0;
          segment.setRotation(scratchVector);
          road.setRotation(scratchVector);
          segment.shaded = false;
          road.shaded = false;

          this.trackRoot.addChild(segment);
          this.trackRoadRoot.addChild(road);
          road.depthWrite = true;
        }
        stream.close();
        stream = null;
        this.worldRoot.addChild(this.trackRoot);

        this.trackSegments = new FigureSprite[this.trackLength];
        this.trackRoadSegments = new FigureSprite[this.trackLength];
        for (int i = 0; i < this.trackSegments.length; i++) {
          this.trackSegments[i] = ((FigureSprite)this.trackRoot.findChild(9000 + i));
          this.trackRoadSegments[i] = ((FigureSprite)this.trackRoadRoot.findChild(9000 + i));
        }
        // Segment 0 starts hidden in both lists until setTrackSegmentVisible changes it.
        this.trackSegments[0].visible = false;
        this.trackRoadSegments[0].visible = false;
      } catch (IOException e) {
      }
      finally {
        if (stream != null)
          stream.close();
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * Camera modes 0, 1, 2 and 4 put the background strip a third of the way down, and mode 3 halfway;
   * both are shifted up by viewY. For example, viewHeight 208 with viewY 0 gives 69 - 128 = -59.
   * Without a camera only the mode is stored.
   */
  public final void setCameraMode(int mode)
  {
    this.cameraMode = mode;
    if (this.camera != null) {
      switch (this.cameraMode) {
      case 0:
      case 1:
      case 2:
      case 4:
        this.backgroundY = (this.viewHeight / 3 - 128 - this.viewY);
        this.clearColor = 8289918;
        break;
      case 3:
        this.backgroundY = (this.viewHeight / 2 - 128 - this.viewY);
        this.clearColor = 8289918;
        break;
      default:
        break;
      }

      // updateCamera reads cameraPitch for the angle and passes both values to setPerspective, so
      // they are set before it runs.
      this.cameraPitch = 256;
      this.cameraDepth = 32767;
      updateCamera((int)(this.viewWidth * 0.5F), (int)(this.viewHeight * 0.5F), this.viewWidth, this.viewHeight);
    }
  }

  /**
   * Loads mod_<car>_<part>_<slot>.mbac and gives it id 5006 + slotIndex + 4 × partIndex, so part 2
   * variant 1 gets 5015. Parts and variants 0 to 3 stay within 5006 to 5021, inside the range
   * attachCarParts clears. Returns null if loading fails.
   */
  private FigureSprite buildModPart(int carIndex, int partIndex, int slotIndex)
  {
    FigureSprite part = null;
    try {
      Figure figure = new Figure(TextResources.readResource(new StringBuffer().append("/mod_").append(carIndex).append("_").append(partIndex).append("_").append(slotIndex).append(".mbac").toString()));
      part = new FigureSprite(figure, null, false);
      scratchVector.x = unitScale;
      scratchVector.y = unitScale;
      scratchVector.z = unitScale;
      part.scale(scratchVector);
      part.id = (5006 + slotIndex + partIndex * 4);
    }
    catch (Exception e)
    {
    }
    return part;
  }

  /**
   * Loads the default piece mod_<car>_<part>.mbac under id 5006 + 4 × partIndex, the same as
   * variant 0 of that part, so attachCarParts' clearing removes it too.
   */
  private FigureSprite buildModSingle(int carIndex, int partIndex)
  {
    FigureSprite part = null;
    try {
      Figure figure = new Figure(TextResources.readResource(new StringBuffer().append("/mod_").append(carIndex).append("_").append(partIndex).append(".mbac").toString()));
      part = new FigureSprite(figure, null, false);
      scratchVector.x = unitScale;
      scratchVector.y = unitScale;
      scratchVector.z = unitScale;
      part.scale(scratchVector);
      part.id = (5006 + partIndex * 4);
    }
    catch (Exception e)
    {
    }
    return part;
  }
}
