/*
 * Draws the in-race heads-up display with MIDP Graphics. Along the top it shows position and time
 * bars. On the left is a vertical progress gauge with one marker per racer. At the bottom right
 * are the rev dial and an optional NOS dial, each with a needle, and at the bottom left is the lap
 * counter. It also draws a centred message with turn arrows, and modal menus or info screens with
 * soft-key labels. The constructor loads the images once into int arrays whose last two entries
 * hold width and height, so getPixelWidth and getPixelHeight work on any array built by
 * loadPixels, imageToPixelsKeyed, createSolidPixels or loadRevDial. showMenu builds the title,
 * message lines and items from menuId, carState and the player profile; selectPrevious, selectNext
 * and getSelectedItem move over those items, and drawHud paints everything each frame.
 * drawGearBars keeps per-racer heights and the player's peak between frames until clearGearHeights
 * zeroes them, and release drops all references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud {
   /**
    * Needle lengths and angles are stored in FixedMath form through fromInt, so they combine
    * directly with drawHud's fixed-point fraction arguments through FixedMath.mul.
    */
   private static final int REV_NEEDLE_LENGTH = FixedMath.fromInt(26);
   private static final int NOS_NEEDLE_LENGTH = FixedMath.fromInt(11);

   /**
    * Each needle angle is start plus fraction times sweep. For the rev dial, a fraction of 0 gives
    * 210, and a fraction equal to FixedMath.fromInt(1) gives 210 + 240 = 450, the value handed to
    * FixedMath.cos and FixedMath.sin.
    */
   private static final int REV_START_ANGLE = FixedMath.fromInt(210);
   private static final int REV_SWEEP_ANGLE = FixedMath.fromInt(240);
   private static final int NOS_START_ANGLE = FixedMath.fromInt(225);
   private static final int NOS_SWEEP_ANGLE = FixedMath.fromInt(270);
   /**
    * Looked up once here, then drawn beside or centred over the lap box every frame.
    */
   private final String lapLabel;
   private GameMidlet midlet;
   private RaceScreen carState;
   /**
    * The character at index i of this string is drawn with digitGlyphs[i]; a character not found
    * here gets no glyph and zero width.
    */
   private String digitChars;
   private Image revCenterImage;
   private Image[] digitGlyphs;
   private String[] menuItems;
   private String menuTitle;
   private String[] messageLines;
   /**
    * Holds x positions in the digital font strip, one more entry than there are glyphs; glyph i
    * spans digitOffsets[i] up to digitOffsets[i + 1].
    */
   private int[] digitOffsets;
   private int[] revDialPixels;
   private int[] nosDialPixels;
   private int[] topBarPixels;
   private int[] lapBoxPixels;
   /**
    * Holds a single screenWidth-long row, so menus and soft-key bars are filled by drawing it once
    * per screen row.
    */
   private int[] overlayPixels;
   private int[] rightArrowPixels;
   private int[] leftArrowPixels;
   /**
    * Per-racer progress values indexed by place minus one; drawGearBars divides each by
    * carState.getGoalY() to place a gauge marker.
    */
   private int[] gearBarHeights;
   private int[] gaugeBarPixels;
   private int[] markerPixels;
   private int[] markerDimPixels;

   private int screenWidth;
   private int screenHeight;
   private int digitHeight;
   private int menuWidth;
   private int menuHeight;
   /**
    * Width of the selection highlight: the widest item in pixels plus 6.
    */
   private int menuMaxWidth;
   /**
    * Only ids 5, 6, 7, 8, 11, 12, 13 and 14 make hasMenu true, and those are also the only ids for
    * which showMenu fills any text field.
    */
   private int menuId;
   private int menuSelection;
   /**
    * Highest player value drawGearBars has seen since the last clearGearHeights; it starts at 0.
    */
   private int playerPeak;
   /**
    * gaugeTop is fixed at 26 and gaugeHeight fills down to just above the lap box; loadImages sets
    * both.
    */
   private int gaugeHeight;
   private int gaugeTop;
   private int labelWidth;
   /**
    * How many pixels the target-time label exceeds labelWidth, or 0; it widens the second
    * right-hand bar in course mode 2.
    */
   private int labelWidthDiff;

   public RaceHud(GameMidlet midlet, RaceScreen carState, int screenWidth, int screenHeight) {
      this.lapLabel = TextResources.getString(TextResources.TXT_LAP);
      this.midlet = midlet;
      this.carState = carState;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      // One slot per racer, the player plus rivalCount rivals; drawGearBars fills indices
      // 0..rivalCount.
      this.gearBarHeights = new int[this.carState.rivalCount + 1];
      this.playerPeak = 0;
      // The menu box is 9/10 of the screen width and 3/4 of its height; for example, 240×320 gives
      // 216×240, which drawHud centres on screen.
      this.menuWidth = this.screenWidth * 9 / 10;
      this.menuHeight = this.screenHeight * 3 / 4;
      // Must run after carState and the screen size are set, since loadRevDial reads
      // carState.courseMode and the overlay row is screenWidth long.
      this.loadImages();
   }

   /**
    * The three text fields are nulled first, so no text from an earlier menu carries over, and an
    * id with no case leaves no menu text. The selection always restarts at item 0.
    */
   public final void showMenu(int menuId) {
      this.menuItems = null;
      this.menuTitle = null;
      this.messageLines = null;
      switch(menuId) {
      case 5:
         this.menuTitle = TextResources.getString(TextResources.TXT_PAUSE_TITLE);
         // With lockInput set, Restart is left out, so index 1 means Quit here but Restart in the
         // three-item list.
         if(this.carState.lockInput) {
            this.menuItems = new String[]{TextResources.getString(TextResources.TXT_RESUME), TextResources.getString(TextResources.TXT_QUIT)};
         } else {
            this.menuItems = new String[]{TextResources.getString(TextResources.TXT_RESUME), TextResources.getString(TextResources.TXT_RESTART), TextResources.getString(TextResources.TXT_QUIT)};
         }
         break;
      case 6:
         // The result text becomes message lines wrapped to menuWidth - 20 pixels, and the choices
         // follow below it.
         this.messageLines = TextResources.wrapText(this.getResultLabel(this.carState.resultCode), this.menuWidth - 20, false);
         if(this.carState.lockInput) {
            this.menuItems = new String[]{TextResources.getString(TextResources.TXT_QUIT)};
         } else {
            this.menuItems = new String[]{TextResources.getString(TextResources.TXT_RESTART), TextResources.getString(TextResources.TXT_QUIT)};
         }
         break;
      case 7:
         // Ids 7, 8, 12 and 14 put wrapped text into menuItems rather than messageLines. drawHud
         // therefore spaces these lines like items (font height plus 3) but draws no highlight for
         // them.
         this.menuItems = TextResources.wrapText(TextResources.getString(TextResources.TXT_SCREEN7_MESSAGE), this.menuWidth - 20, false);
         break;
      case 8:
         this.menuItems = TextResources.wrapText(TextResources.getString(TextResources.TXT_SCREEN8_MESSAGE), this.menuWidth - 20, false);
         break;
      case 11:
         this.messageLines = TextResources.wrapText(this.getResultLabel(this.carState.resultCode), this.menuWidth - 20, false);
         // Result code 8 leaves menuItems null, so the screen shows only the message, and
         // selectPrevious and selectNext do nothing.
         if(this.carState.resultCode != 8) {
            this.menuItems = new String[]{TextResources.getString(TextResources.TXT_RESTART), TextResources.getString(TextResources.TXT_QUIT)};
         }
         break;
      case 12:
         // Each page writes TextResources.formatArgs[0], a shared static slot, right before
         // formatting, so the formatted value is the one set just above it. A rewardPage outside 0
         // to 4 leaves menuItems null.
         switch(this.carState.rewardPage) {
         case 0:
            TextResources.formatArgs[0] = TextResources.formatNumber(this.midlet.playerProfile.getCost(this.carState.speedClass));
            this.menuItems = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_STAGE_INFO_0), TextResources.formatArgs), this.menuWidth - 20, false);
            break;
         case 1:
            TextResources.formatArgs[0] = this.midlet.playerProfile.getTypeName(this.midlet.playerProfile.getNewSlot(this.carState.speedClass));
            this.menuItems = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_STAGE_INFO_1), TextResources.formatArgs), this.menuWidth - 20, false);
            break;
         case 2:
            TextResources.formatArgs[0] = this.midlet.playerProfile.describeSlot(this.carState.speedClass);
            this.menuItems = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_STAGE_INFO_2), TextResources.formatArgs), this.menuWidth - 20, false);
            break;
         case 3:
            TextResources.formatArgs[0] = this.midlet.playerProfile.getGroupName(this.midlet.playerProfile.getBonusRow(this.carState.speedClass));
            this.menuItems = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_STAGE_INFO_3), TextResources.formatArgs), this.menuWidth - 20, false);
            break;
         case 4:
            TextResources.formatArgs[0] = this.midlet.playerProfile.getCategoryName(this.midlet.playerProfile.getNextRowIndex(this.carState.speedClass));
            this.menuItems = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_STAGE_INFO_4), TextResources.formatArgs), this.menuWidth - 20, false);
         }
         break;
      case 13:
         // Course, playerIndex and player count are each passed minus 1, so course 1 uses profile
         // index 0.
         if(this.midlet.playerProfile.isFlagAvailable(this.carState.course - 1, this.carState.playerIndex - 1, this.carState.getPlayerCount() - 1, this.carState.getBestLapTime())) {
            // The best lap time is stored with setFlag before the new-record message is built from
            // it.
            this.midlet.playerProfile.setFlag(this.carState.course - 1, this.carState.playerIndex - 1, this.carState.getPlayerCount() - 1, this.carState.getBestLapTime());
            TextResources.formatArgs[0] = TextResources.formatTime(this.carState.getBestLapTime());
            this.messageLines = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_NEW_RECORD), TextResources.formatArgs), this.menuWidth - 20, false);
         } else {
            // Otherwise the gap between the best lap time and the stored value is formatted as a
            // time; for example, 6500 against a stored 6000 shows formatTime(500).
            int missingPoints = this.carState.getBestLapTime() - this.midlet.playerProfile.getFlag(this.carState.course - 1, this.carState.playerIndex - 1, this.carState.getPlayerCount() - 1);
            TextResources.formatArgs[0] = TextResources.formatTime(missingPoints);
            this.messageLines = TextResources.wrapText(TextResources.format(TextResources.getString(TextResources.TXT_POINTS_MISSING), TextResources.formatArgs), this.menuWidth - 20, false);
         }

         this.menuItems = new String[]{TextResources.getString(TextResources.TXT_RESTART), TextResources.getString(TextResources.TXT_QUIT)};
         break;
      case 14:
         this.menuItems = TextResources.wrapText(TextResources.getString(TextResources.TXT_SCREEN14_MESSAGE), this.menuWidth - 20, false);
      }

      // The width is recomputed only when items exist. A message-only screen keeps the old value,
      // which is harmless because the highlight is drawn only for items.
      if(this.menuItems != null) {
         this.menuMaxWidth = -1;

         for(int index = 0; index < this.menuItems.length; ++index) {
            if(TextResources.getTextWidth(this.menuItems[index]) > this.menuMaxWidth) {
               this.menuMaxWidth = TextResources.getTextWidth(this.menuItems[index]);
            }
         }

         // For example, a widest item of 50 pixels gives a 56-pixel highlight, 3 pixels wider on
         // each side once centred.
         this.menuMaxWidth += 6;
      }

      this.menuId = menuId;
      this.menuSelection = 0;
   }

   /**
    * After this call the player marker may move back down, since drawGearBars otherwise holds it
    * at playerPeak.
    */
   public final void clearGearHeights() {
      if(this.gearBarHeights != null) {
         for(int index = 0; index < this.gearBarHeights.length; ++index) {
            this.gearBarHeights[index] = 0;
         }
      }

      this.playerPeak = 0;
   }

   private void loadImages() {
      try {
         // Order matters: lapBoxPixels must exist before gaugeHeight reads its height. An
         // IOException stops loading at the failing step and leaves every later field null.
         Image fontImage = TextResources.loadImage("/hud_digitalfont.png");
         this.lapBoxPixels = loadPixels("/hud_lapbox.png", 153);
         Image markerImage = TextResources.loadImage("/marker.png");
         // The marker image is recoloured into two copies, both at alpha 204. Pixels of color
         // 16711680 become 1154004 in the highlighted copy and 16773942 in the dim copy.
         this.markerPixels = RaceHud.imageToPixelsKeyed(markerImage, 204, 16711680, 1154004);
         this.markerDimPixels = RaceHud.imageToPixelsKeyed(markerImage, 204, 16711680, 16773942);
         this.nosDialPixels = loadPixels("/hud_nos.png", 153);
         this.revDialPixels = this.loadRevDial();
         this.revCenterImage = TextResources.loadImage("/hud_revcountermiddle.png");
         this.rightArrowPixels = loadPixels("/fe_right.png", 204);
         this.leftArrowPixels = loadPixels("/fe_left.png", 204);
         // Room is reserved for the label, " 888:88" and 6 pixels of padding, so a time string no
         // wider than that sample fits the bar.
         this.labelWidth = TextResources.getTextWidth(new StringBuffer().append(TextResources.getString(TextResources.TXT_TIME)).append(" 888:88").toString()) + 6;
         int secondLabelWidth = TextResources.getTextWidth(new StringBuffer().append(TextResources.getString(TextResources.TXT_TARGET_TIME)).append(" 888:88").toString()) + 6;
         // For example, label widths of 70 and 82 give a labelWidthDiff of 12; a narrower target
         // label gives 0.
         if(this.labelWidth < secondLabelWidth) {
            this.labelWidthDiff = secondLabelWidth - this.labelWidth;
         } else {
            this.labelWidthDiff = 0;
         }

         // One labelWidth×18 block of color 2105755 at alpha 114 is reused for every top bar
         // drawHud paints.
         this.topBarPixels = createSolidPixels(2105755, this.labelWidth, 18, 114);
         this.overlayPixels = createSolidPixels(6908265, this.screenWidth, 1, 204);
         this.gaugeTop = 26;
         // The 8 subtracted is 3 + 5 pixels of spacing above the lap box; for example, a 320-pixel
         // screen and a 40-pixel lap box give 320 - 26 - 40 - 8 = 246.
         this.gaugeHeight = this.screenHeight - this.gaugeTop - getPixelHeight(this.lapBoxPixels) - 3 - 5;
         this.gaugeBarPixels = createSolidPixels(16777215, 3, this.gaugeHeight, 204);
         // Each line must be an integer; Integer.parseInt throws NumberFormatException otherwise,
         // and this method does not catch it.
         String[] positionLines = TextResources.loadLines("/digitalfontpositions.txt");
         this.digitOffsets = new int[positionLines.length];

         for(int index = 0; index < this.digitOffsets.length; ++index) {
            this.digitOffsets[index] = Integer.parseInt(positionLines[index]);
         }

         this.digitChars = TextResources.loadLines("/digitalfontlanguage.txt")[0];
         // N offsets give N - 1 glyphs; for example, offsets 0, 7 and 13 give glyphs 7 and 6
         // pixels wide.
         this.digitGlyphs = new Image[this.digitOffsets.length - 1];
         this.digitHeight = fontImage.getHeight();
         int[] glyphPixels = null;

         // cut the font strip into one image per glyph
         for(int glyph = 0; glyph < this.digitGlyphs.length; ++glyph) {
            int glyphWidth = this.digitOffsets[glyph + 1] - this.digitOffsets[glyph];
            // Each glyph's pixels are copied out of the strip at its x offset with a scanlength
            // equal to the glyph width, and createRGBImage with processAlpha true keeps the font's
            // alpha.
            glyphPixels = new int[this.digitHeight * glyphWidth];
            fontImage.getRGB(glyphPixels, 0, glyphWidth, this.digitOffsets[glyph], 0, glyphWidth, this.digitHeight);
            this.digitGlyphs[glyph] = Image.createRGBImage(glyphPixels, glyphWidth, this.digitHeight, true);
         }

      } catch (IOException e) {
         ;
      }
   }

   /**
    * Wraps around: with 3 items, moving back from 0 lands on 2.
    */
   public final void selectPrevious() {
      if(this.menuItems != null) {
         --this.menuSelection;
         if(this.menuSelection < 0) {
            this.menuSelection = this.menuItems.length - 1;
         }
      }

   }

   /**
    * Wraps around: moving forward past the last item lands on 0.
    */
   public final void selectNext() {
      if(this.menuItems != null) {
         ++this.menuSelection;
         if(this.menuSelection >= this.menuItems.length) {
            this.menuSelection = 0;
         }
      }

   }

   /**
    * Layers are painted in a fixed order, so each later one overlays the earlier ones: top bars,
    * then gauge, dials, lap box, centre text and arrows, and finally the menu overlay, soft keys
    * and menu text.
    */
   public final void drawHud(Graphics g, int position, int racerCount, String timeText, String targetTimeText, int speed, int revFraction, int lap, int lapCount, boolean nosEnabled, int nosFraction, String centerText, int centerTextColor, boolean showLeftArrow, boolean showRightArrow, int ignored, int gear, boolean topBar) {
      // The left bar covers y 2 to 19. Black 2-pixel lines at y 2 and y 18 edge its top and
      // bottom, and the "place/total" text starts at (2, 3).
      int barWidth = getPixelWidth(this.topBarPixels);
      g.drawRGB(this.topBarPixels, 0, barWidth, 0, 2, barWidth, 18, true);
      g.setColor(0);
      g.fillRect(0, 2, this.labelWidth, 2);
      g.fillRect(0, 18, this.labelWidth, 2);
      TextResources.drawText(g, (new StringBuffer()).append(TextResources.getString(TextResources.TXT_POSITION)).append(" ").append(position).append("/").append(racerCount).toString(), 2, 3);
      // The right bar mirrors the left one; the time text uses anchor 24, Graphics.TOP|RIGHT, at
      // screenWidth - 2.
      g.drawRGB(this.topBarPixels, 0, barWidth, this.screenWidth - barWidth, 2, barWidth, 18, true);
      g.setColor(0);
      g.fillRect(this.screenWidth - this.labelWidth, 2, this.labelWidth, 2);
      g.fillRect(this.screenWidth - this.labelWidth, 18, this.labelWidth, 2);
      TextResources.drawText(g, (new StringBuffer()).append(TextResources.getString(TextResources.TXT_TIME)).append(" ").append(timeText).toString(), this.screenWidth - 2, 3, 24);
      // With carState.courseMode equal to 2, a second right-hand bar at y 22 shows the target time.
      if(this.carState.courseMode == 2) {
         // extraWidth is capped at barWidth because the extra strip is cut from a single bar
         // image. For example, barWidth 70 and labelWidthDiff 12 give an 82-pixel bar: the first
         // 12 columns of topBarPixels are drawn just left of the full bar.
         int extraWidth = Math.min(this.labelWidthDiff, barWidth);
         int secondBarWidth = barWidth + extraWidth;
         g.drawRGB(this.topBarPixels, 0, barWidth, this.screenWidth - barWidth, 22, barWidth, 18, true);
         if(this.labelWidthDiff > 0) {
            g.drawRGB(this.topBarPixels, 0, barWidth, this.screenWidth - barWidth - extraWidth, 22, extraWidth, 18, true);
         }

         g.setColor(0);
         // The black edges at y 22 and y 38 span the whole widened bar.
         g.fillRect(this.screenWidth - secondBarWidth, 22, secondBarWidth, 2);
         g.fillRect(this.screenWidth - secondBarWidth, 38, secondBarWidth, 2);
         TextResources.drawText(g, (new StringBuffer()).append(TextResources.getString(TextResources.TXT_TARGET_TIME)).append(" ").append(targetTimeText).toString(), this.screenWidth - 2, 23, 24);
      }

      this.drawGearBars(g, position);
      int revWidth = getPixelWidth(this.revDialPixels);
      int revHeight = getPixelHeight(this.revDialPixels);
      // The rev dial sits 2 pixels in from the right and bottom edges.
      g.drawRGB(this.revDialPixels, 0, revWidth, this.screenWidth - revWidth - 2, this.screenHeight - revHeight - 2, revWidth, revHeight, true);
      // Anchor 17 has neither bit 4 nor bit 8, so drawDigitString centres the speed on the dial's
      // middle; bit 16 makes y the top, 43 pixels below the dial's top.
      this.drawDigitString(g, Integer.toString(speed), this.screenWidth - 2 - revWidth / 2, this.screenHeight - 2 - revHeight + 43, 17);
      // A gear of -1 hides the gear text; otherwise it is drawn with anchor 40,
      // Graphics.BOTTOM|RIGHT, just above the dial.
      if(gear != -1) {
         TextResources.drawText(g, (new StringBuffer()).append(TextResources.getString(TextResources.TXT_GEAR)).append(gear).toString(), this.screenWidth - 3, this.screenHeight - revHeight - 4, 40);
      }

      // These are the needle-end offsets from the dial's centre. pointY is subtracted when drawing
      // because screen y grows downward, so a positive sine moves the end upward.
      int pointX = FixedMath.toInt(FixedMath.mul(REV_NEEDLE_LENGTH, FixedMath.cos(REV_START_ANGLE + FixedMath.mul(revFraction, REV_SWEEP_ANGLE), true)));
      int pointY = FixedMath.toInt(FixedMath.mul(REV_NEEDLE_LENGTH, FixedMath.sin(REV_START_ANGLE + FixedMath.mul(revFraction, REV_SWEEP_ANGLE), true)));
      g.setColor(16711680);
      g.drawLine(this.screenWidth - 2 - revWidth / 2, this.screenHeight - 2 - revHeight / 2, this.screenWidth - 2 - revWidth / 2 + pointX, this.screenHeight - 2 - revHeight / 2 - pointY);
      // The hub is drawn after the line with anchor 3, HCENTER|VCENTER, centred on the pivot, so
      // it covers the needle's base.
      g.drawImage(this.revCenterImage, this.screenWidth - 2 - revWidth / 2, this.screenHeight - 2 - revHeight / 2, 3);
      // The NOS dial's right edge sits at screenWidth - revWidth and its bottom 2 pixels above the
      // screen bottom; it reuses revCenterImage as its hub.
      int nosOffset = revWidth;
      if(nosEnabled) {
         int nosWidth = getPixelWidth(this.nosDialPixels);
         int nosHeight = getPixelHeight(this.nosDialPixels);
         g.drawRGB(this.nosDialPixels, 0, nosWidth, this.screenWidth - nosWidth - nosOffset, this.screenHeight - nosHeight - 2, nosWidth, nosHeight, true);
         // Uses the same angle formula as the rev needle, with start 225 and sweep 270.
         pointX = FixedMath.toInt(FixedMath.mul(NOS_NEEDLE_LENGTH, FixedMath.cos(NOS_START_ANGLE + FixedMath.mul(nosFraction, NOS_SWEEP_ANGLE), true)));
         pointY = FixedMath.toInt(FixedMath.mul(NOS_NEEDLE_LENGTH, FixedMath.sin(NOS_START_ANGLE + FixedMath.mul(nosFraction, NOS_SWEEP_ANGLE), true)));
         g.setColor(16711680);
         g.drawLine(this.screenWidth - nosOffset - nosWidth / 2, this.screenHeight - 2 - nosHeight / 2, this.screenWidth - nosOffset - nosWidth / 2 + pointX, this.screenHeight - 2 - nosHeight / 2 - pointY);
         g.drawImage(this.revCenterImage, this.screenWidth - nosOffset - nosWidth / 2, this.screenHeight - 2 - nosHeight / 2, 3);
      }

      int lapBoxWidth = getPixelWidth(this.lapBoxPixels);
      int lapBoxHeight = getPixelHeight(this.lapBoxPixels);
      g.drawRGB(this.lapBoxPixels, 0, lapBoxWidth, 2, this.screenHeight - lapBoxHeight - 2, lapBoxWidth, lapBoxHeight, true);
      // A label wider than the box is left-aligned at x 2 with anchor 36 (BOTTOM|LEFT); otherwise
      // it is centred on the box with anchor 33 (BOTTOM|HCENTER).
      if(TextResources.getTextWidth(this.lapLabel) > lapBoxWidth) {
         TextResources.drawText(g, this.lapLabel, 2, this.screenHeight - 2, 36);
      } else {
         TextResources.drawText(g, this.lapLabel, 2 + lapBoxWidth / 2, this.screenHeight - 2, 33);
      }

      // The "lap/lapCount" digits are centred 6 pixels below the box top. The slash shows only if
      // it appears in digitChars; otherwise it leaves a 1-pixel gap.
      this.drawDigitString(g, (new StringBuffer()).append(lap).append("/").append(lapCount).toString(), 2 + lapBoxWidth / 2, this.screenHeight - 2 - lapBoxHeight + 6, 17);
      // The centre text sits at y 60, moved down to 70 in course mode 2, where the second time bar
      // is drawn.
      int centerY = 60;
      if(this.carState.courseMode == 2) {
         centerY += 10;
      }

      if(centerText != null && centerText.length() > 0) {
         TextResources.drawText(g, centerText, this.screenWidth / 2, centerY, 1, centerTextColor, true, 0, 17);
      }

      // Both arrows take the left arrow's size and the same position: centred horizontally, bottom
      // edge 2 pixels above centerY.
      int arrowWidth = getPixelWidth(this.leftArrowPixels);
      int arrowHeight = getPixelHeight(this.leftArrowPixels);
      if(showLeftArrow) {
         g.drawRGB(this.leftArrowPixels, 0, arrowWidth, this.screenWidth / 2 - arrowWidth / 2, centerY - 2 - arrowHeight, arrowWidth, arrowHeight, true);
      }

      if(showRightArrow) {
         g.drawRGB(this.rightArrowPixels, 0, arrowWidth, this.screenWidth / 2 - arrowWidth / 2, centerY - 2 - arrowHeight, arrowWidth, arrowHeight, true);
      }

      // The menu background is painted one overlay row at a time for menuHeight rows and then
      // outlined in white. pointX and pointY are reused from here on as the menu's centre x and
      // top y.
      if(this.hasMenu()) {
         int menuLeft = this.screenWidth / 2 - this.menuWidth / 2;
         pointY = this.screenHeight / 2 - this.menuHeight / 2;

         for(int row = 0; row < this.menuHeight; ++row) {
            g.drawRGB(this.overlayPixels, 0, this.menuWidth, menuLeft, pointY + row, this.menuWidth, 1, true);
         }

         g.setColor(16777215);
         g.drawRect(menuLeft, pointY, this.menuWidth, this.menuHeight);
         pointX = this.screenWidth / 2;
         this.drawBars(g, topBar);
      }

      // When no menu is shown, menuTitle, messageLines and menuItems are all null, so the needle
      // values left in pointX and pointY never position any text.
      int blockHeight = 0;
      if(this.messageLines != null) {
         blockHeight += this.messageLines.length * TextResources.getFontHeight();
         if(this.menuItems != null) {
            blockHeight += 6 + TextResources.getFontHeight();
         }
      }

      if(this.menuItems != null) {
         blockHeight += this.menuItems.length * (3 + TextResources.getFontHeight());
      }

      // Centres the text block in the menu. For example, 2 message lines and 2 items at font
      // height 12 give 24 + 18 + 30 = 72, so in a 240-pixel menu the first line starts 84 pixels
      // below the top.
      int lineY = pointY + (this.menuHeight - blockHeight) / 2;
      if(this.menuTitle != null) {
         // The title is always 3 pixels below the menu top in color 16711680, regardless of where
         // the centred block falls.
         int titleY = this.screenHeight / 2 - this.menuHeight / 2 + 3;
         TextResources.drawText(g, this.menuTitle, pointX, titleY, 1, 16711680, true, 0, 17);
      }

      if(this.messageLines != null) {
         for(int line = 0; line < this.messageLines.length; ++line) {
            TextResources.drawText(g, this.messageLines[line], pointX, lineY, 1, 16777215, true, 0, 17);
            lineY += TextResources.getFontHeight();
         }

         // Adds the same 6-plus-font-height gap that blockHeight counted between messages and
         // items.
         lineY += 6 + TextResources.getFontHeight();
      }

      // Ids 5, 6, 11 and 13 are choices, drawn with a highlight box and color 16744192 for the
      // selected item; ids 7, 8, 12 and 14 draw every line in white.
      switch(this.menuId) {
      case 5:
      case 6:
      case 11:
      case 13:
         if(this.menuItems != null) {
            for(int item = 0; item < this.menuItems.length; ++item) {
               if(item == this.menuSelection) {
                  g.setColor(16769297);
                  // The highlight is menuMaxWidth wide and font height plus 2 tall, centred on
                  // pointX at the item's top.
                  g.fillRect(pointX - this.menuMaxWidth / 2, lineY, this.menuMaxWidth, TextResources.getFontHeight() + 2);
               }

               TextResources.drawText(g, this.menuItems[item], pointX, lineY, 1, item == this.menuSelection?16744192:16777215, true, 0, 17);
               lineY += 3 + TextResources.getFontHeight();
            }
         }
         break;
      case 7:
      case 8:
      case 12:
      case 14:
         if(this.menuItems != null) {
            for(int item = 0; item < this.menuItems.length; ++item) {
               TextResources.drawText(g, this.menuItems[item], pointX, lineY, 1, 16777215, true, 0, 17);
               lineY += 3 + TextResources.getFontHeight();
            }
         }
         break;
      default:
         break;
      }

   }

   // Pixel arrays carry the image width and height in their last two entries.
   public static final int[] loadPixels(String path, int alpha) throws IOException {
      // Any pixel whose RGB equals 16711935 becomes 0, fully transparent; every other pixel keeps
      // its RGB under the given alpha. For example, alpha 153 puts 0x99 in the top byte. The two
      // extra slots store width and then height.
      Image image = TextResources.loadImage(path);
      int[] pixels = new int[image.getWidth() * image.getHeight() + 2];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      for(int index = 0; index < pixels.length - 2; ++index) {
         if((pixels[index] & 16777215) == 16711935) {
            pixels[index] = 0;
         } else {
            pixels[index] = alpha << 24 | pixels[index] & 16777215;
         }
      }

      pixels[pixels.length - 2] = image.getWidth();
      pixels[pixels.length - 1] = image.getHeight();
      System.gc();
      return pixels;
   }

   /**
    * The color swap happens before the transparency key and alpha step, so swapped pixels get the
    * same alpha as all the others.
    */
   public static final int[] imageToPixelsKeyed(Image image, int alpha, int fromColor, int toColor) throws IOException {
      int[] pixels = new int[image.getWidth() * image.getHeight() + 2];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      for(int index = 0; index < pixels.length - 2; ++index) {
         if((pixels[index] & 16777215) == fromColor) {
            pixels[index] = toColor;
         }

         if((pixels[index] & 16777215) == 16711935) {
            pixels[index] = 0;
         } else {
            pixels[index] = alpha << 24 | pixels[index] & 16777215;
         }
      }

      pixels[pixels.length - 2] = image.getWidth();
      pixels[pixels.length - 1] = image.getHeight();
      System.gc();
      return pixels;
   }

   /**
    * For example, the 3×246 gauge bar needs 738 color cells plus 2 size entries.
    */
   public static final int[] createSolidPixels(int color, int width, int height, int alpha) {
      int[] pixels = new int[width * height + 2];

      for(int index = 0; index < pixels.length - 2; ++index) {
         pixels[index] = alpha << 24 | color & 16777215;
      }

      pixels[pixels.length - 2] = width;
      pixels[pixels.length - 1] = height;
      return pixels;
   }

   /**
    * Reads the trailing size entries, so it only works on arrays built by this class's pixel
    * helpers.
    */
   public static final int getPixelWidth(int[] pixels) {
      return pixels[pixels.length - 2];
   }

   public static final int getPixelHeight(int[] pixels) {
      return pixels[pixels.length - 1];
   }

   /**
    * Bit 4 of the anchor means left, bit 8 means right, and neither means centred. Bit 16 means
    * top, bit 32 means bottom, and neither centres on digitHeight. Each character advances by its
    * glyph width plus 1.
    */
   public final void drawDigitString(Graphics g, String text, int x, int y, int anchor) {
      int drawX;
      if((anchor & 4) > 0) {
         drawX = x;
      } else if((anchor & 8) > 0) {
         drawX = x - this.getStringWidth(text);
      } else {
         drawX = x - this.getStringWidth(text) / 2;
      }

      int drawY;
      if((anchor & 16) > 0) {
         drawY = y;
      } else if((anchor & 32) > 0) {
         drawY = y - this.digitHeight;
      } else {
         drawY = y - this.digitHeight / 2;
      }

      for(int index = 0; index < text.length(); ++index) {
         char ch = text.charAt(index);
         int glyphWidth = this.getGlyphWidth(ch);
         int glyph;
         // An unknown character draws nothing but still advances 1 pixel, because its width is 0.
         if((glyph = this.digitChars.indexOf(ch)) != -1) {
            g.drawImage(this.digitGlyphs[glyph], drawX, drawY, 20);
         }

         drawX += glyphWidth + 1;
      }

   }

   private int getGlyphWidth(char ch) {
      int glyph;
      // The width comes from adjacent offsets; for example, offsets 7 and 13 around a glyph give
      // 6.
      return (glyph = this.digitChars.indexOf(ch)) == -1?0:(short)(this.digitOffsets[glyph + 1] - this.digitOffsets[glyph]);
   }

   /**
    * Adds each glyph width plus 1, including after the last character; for example, widths 7 and 6
    * give 15. This matches drawDigitString's advance, so right and centre anchors line up.
    */
   private int getStringWidth(String text) {
      int width = 0;

      for(int index = 0; index < text.length(); ++index) {
         width += this.getGlyphWidth(text.charAt(index)) + 1;
      }

      return width;
   }

   /**
    * There is no null check, so this needs a shown menu with items. menuSelection stays in range
    * because showMenu resets it to 0 and the select methods wrap it.
    */
   public final String getSelectedItem() {
      return this.menuItems[this.menuSelection];
   }

   /**
    * Codes 1, 2, 4 and 9 have their own texts; every other code, 3 and 5 to 8 included, gets the
    * default text.
    */
   private String getResultLabel(int resultCode) {
      String label;
      switch(resultCode) {
      case 1:
         label = TextResources.getString(TextResources.TXT_RESULT_1);
         break;
      case 2:
         label = TextResources.getString(TextResources.TXT_RESULT_2);
         break;
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
      default:
         label = TextResources.getString(TextResources.TXT_RESULT_DEFAULT);
         break;
      case 4:
         label = TextResources.getString(TextResources.TXT_RESULT_4);
         break;
      case 9:
         label = TextResources.getString(TextResources.TXT_RESULT_9);
      }

      return label;
   }

   /**
    * Drawing after this call would dereference the nulled arrays and carState, so the HUD must not
    * be drawn or used again afterwards.
    */
   public final void release() {
      this.midlet = null;
      this.carState = null;
      this.digitChars = null;
      this.revCenterImage = null;
      this.digitGlyphs = null;
      this.menuItems = null;
      this.menuTitle = null;
      this.messageLines = null;
      this.digitOffsets = null;
      this.revDialPixels = null;
      this.nosDialPixels = null;
      this.topBarPixels = null;
      this.lapBoxPixels = null;
      this.overlayPixels = null;
      this.rightArrowPixels = null;
      this.leftArrowPixels = null;
      this.gearBarHeights = null;
      this.gaugeBarPixels = null;
      this.markerPixels = null;
      this.markerDimPixels = null;
      System.gc();
   }

   private boolean hasMenu() {
      boolean visible = false;
      if(this.menuId == 5 || this.menuId == 6 || this.menuId == 12 || this.menuId == 13 || this.menuId == 8 || this.menuId == 7 || this.menuId == 14 || this.menuId == 11) {
         visible = true;
      }

      return visible;
   }

   /**
    * The bottom soft-key strip is font height plus 1 rows tall, with a white line above it; with
    * topBar set, a matching strip at the top gets a white line below it.
    */
   private void drawBars(Graphics g, boolean topBar) {
      int barTop = this.screenHeight - TextResources.getFontHeight() - 1;

      for(int row = 0; row < TextResources.getFontHeight() + 1; ++row) {
         // Width is screenWidth for one row, exactly the overlay array's length.
         g.drawRGB(this.overlayPixels, 0, this.menuWidth, 0, barTop + row, this.screenWidth, 1, true);
      }

      g.setColor(16777215);
      g.drawLine(0, barTop - 1, this.screenWidth, barTop - 1);
      if(topBar) {
         for(int row = 0; row < TextResources.getFontHeight() + 1; ++row) {
            g.drawRGB(this.overlayPixels, 0, this.menuWidth, 0, row, this.screenWidth, 1, true);
         }

         g.setColor(16777215);
         g.drawLine(0, TextResources.getFontHeight() + 1, this.screenWidth, TextResources.getFontHeight() + 1);
      }

      String leftLabel = null;
      String rightLabel = null;
      // Id 5 shows Select and Back; ids 6, 11, 12 and 13 show Select; id 14 shows Continue; the
      // others show no labels.
      switch(this.menuId) {
      case 5:
         leftLabel = TextResources.getString(TextResources.TXT_SELECT);
         rightLabel = TextResources.getString(TextResources.TXT_BACK);
         break;
      case 6:
      case 11:
      case 12:
      case 13:
         leftLabel = TextResources.getString(TextResources.TXT_SELECT);
         break;
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         break;
      case 14:
         leftLabel = TextResources.getString(TextResources.TXT_CONTINUE);
      }

      // With topBar set, the left label goes top-left (anchor 20) and the right label bottom-left
      // (anchor 36); otherwise they go bottom-left and bottom-right (anchor 40).
      if(topBar) {
         if(leftLabel != null) {
            TextResources.drawText(g, leftLabel, 2, 1, 20);
         }

         if(rightLabel != null) {
            TextResources.drawText(g, rightLabel, 2, this.screenHeight - 1, 36);
         }
      } else {
         if(leftLabel != null) {
            TextResources.drawText(g, leftLabel, 2, this.screenHeight - 1, 36);
         }

         if(rightLabel != null) {
            TextResources.drawText(g, rightLabel, this.screenWidth - 2, this.screenHeight - 1, 40);
         }
      }

   }

   /**
    * position is the player's 1-based place and must lie between 1 and rivalCount + 1, since slot
    * position - 1 is written directly. The gauge bar is drawn at x 4.
    */
   private void drawGearBars(Graphics g, int position) {
      int rivalCount = this.carState.rivalCount;
      int barWidth = getPixelWidth(this.gaugeBarPixels);
      int barHeight = this.gaugeHeight;
      g.drawRGB(this.gaugeBarPixels, 0, barWidth, 4, this.gaugeTop, barWidth, barHeight, true);
      int goalY = this.carState.getGoalY();
      int racerTotal = rivalCount + 1;
      int previous = 0;
      int segment = this.carState.currentSegment;
      int playerY;
      // the player marker never moves back below its highest point so far
      if((playerY = this.carState.getPlayerScreenY()) < this.playerPeak) {
         playerY = this.playerPeak;
      } else if(playerY > this.playerPeak) {
         this.playerPeak = playerY;
      }

      // playerPeak keeps the player's highest value so far until clearGearHeights resets it to 0.
      this.gearBarHeights[position - 1] = playerY;

      int index;
      int ratio;
      // Racers ahead are stacked above the player, each SPEED_LIMIT higher than the one behind it.
      for(index = position - 2; index >= 0; --index) {
         int height;
         // segment names one rival by its 0-based rival number. Once the player's slot is skipped,
         // that rival sits at slot segment when ahead and at slot segment + 1 when behind, which
         // is why the loop below tests index - 1. For example, with 4 racers, position 2, segment
         // 2 and playerY 100, slot 0 gets 100 + SPEED_LIMIT, slot 2 gets 100 - OVERLAP_GAP, and
         // slot 3 gets getRivalScreenY().
         if(index == segment) {
            height = this.carState.getRivalScreenY();
         } else if(index == position - 2) {
            height = playerY + RaceScreen.SPEED_LIMIT;
         } else {
            height = previous + RaceScreen.SPEED_LIMIT;
         }

         this.gearBarHeights[index] = height;
         previous = height;
      }

      // Racers behind step down by OVERLAP_GAP each, continuing from the slot just filled.
      for(index = position; index < racerTotal; ++index) {
         int height;
         if(index - 1 == segment) {
            height = this.carState.getRivalScreenY();
         } else if(index == position) {
            height = playerY - RaceScreen.OVERLAP_GAP;
         } else {
            height = previous - RaceScreen.OVERLAP_GAP;
         }

         this.gearBarHeights[index] = height;
         previous = height;
      }

      // Rival markers are drawn first in the dim copy, and the player's highlighted marker last so
      // it lies on top.
      for(index = 0; index < racerTotal; ++index) {
         if(index != position - 1) {
            ratio = FixedMath.div(this.gearBarHeights[index], goalY);
            this.drawNeedle(g, false, this.gaugeTop, this.gaugeHeight, 1, ratio);
         }
      }

      ratio = FixedMath.div(this.gearBarHeights[position - 1], goalY);
      this.drawNeedle(g, true, this.gaugeTop, this.gaugeHeight, 1, ratio);
   }

   private void drawNeedle(Graphics g, boolean highlighted, int top, int height, int x, int ratio) {
      // The ratio is clamped to 0 to 4096. At 0 the marker's centre sits at top + height, the
      // gauge bottom, and a larger ratio raises it by height scaled through FixedMath.mul.
      if(ratio > 4096) {
         ratio = 4096;
      } else if(ratio < 0) {
         ratio = 0;
      }

      int markerWidth = getPixelWidth(this.markerPixels);
      int markerHeight = getPixelHeight(this.markerPixels);
      // The marker is drawn at x 1, just left of the gauge bar at x 4.
      int markerY = top + height - markerHeight / 2 - FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(height), ratio));
      if(highlighted) {
         g.drawRGB(this.markerPixels, 0, markerWidth, x, markerY, markerWidth, markerHeight, true);
      } else {
         g.drawRGB(this.markerDimPixels, 0, markerWidth, x, markerY, markerWidth, markerHeight, true);
      }

   }

   /**
    * The plain path is loadPixels at alpha 153. The combined path applies the same transparency
    * key with 0x99000000, which equals 153 << 24, so the dial has the same alpha either way.
    */
   private int[] loadRevDial() throws IOException {
      int[] pixels;
      // With carState.courseMode equal to 1 or 7, the optimum band is drawn onto the dial at (27, 3)
      // before the pixels are read out.
      if(this.carState.courseMode != 7 && this.carState.courseMode != 1) {
         pixels = loadPixels("/hud_rev.png", 153);
      } else {
         Image baseImage = TextResources.loadImage("/hud_rev.png");
         // A mutable image is created because only a mutable Image provides Graphics to draw the
         // optimum band onto the base dial.
         Image combined = Image.createImage(baseImage.getWidth(), baseImage.getHeight());
         Graphics canvas = combined.getGraphics();
         canvas.drawImage(baseImage, 0, 0, 20);
         canvas.drawImage(TextResources.loadImage("/hud_rev_optimum.png"), 27, 3, 20);
         pixels = new int[combined.getWidth() * combined.getHeight() + 2];
         combined.getRGB(pixels, 0, combined.getWidth(), 0, 0, combined.getWidth(), combined.getHeight());

         for(int index = 0; index < pixels.length - 2; ++index) {
            if((pixels[index] & 16777215) == 16711935) {
               pixels[index] = 0;
            } else {
               pixels[index] = 0x99000000 | pixels[index] & 16777215;
            }
         }

         pixels[pixels.length - 2] = combined.getWidth();
         pixels[pixels.length - 1] = combined.getHeight();
         System.gc();
      }

      return pixels;
   }
}
